package com.allafen.app.Home;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.allafen.app.R;

/**
 * The home screen: the five tabs (calls, chats, contacts, coming soon, discovery) in a pager that
 * keeps all five made, so a tap opens any tab (a page made on the tap is shown before its view).
 * The flags tell a tab that another one changed what it shows.
 */
public class MainActivity extends AppCompatActivity
{
    public boolean contactToUpdate = false;
    public boolean callToUpdate = false;
    public boolean contactRefreshChat = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager(), 5));
        viewPager.setOffscreenPageLimit(4);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }
}
