/*
 * Shows the country names in a list and returns the tapped country's name and dialing code to the
 * calling activity. The two string arrays are read in step, and one tap ends the screen.
 */
package com.allafen.app.Signup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.allafen.app.R;

/**
 * Lists the countries; the picked one goes back as MESSAGE (its name) and CODE (its dialing code).
 */
public class ChooseCountry extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_country);
        setTitle(R.string.start_choose_country);

        // The arrays are matched by index, so row 3 returns country[3] with code[3]; reordering
        // one array without the other pairs names with the wrong codes.
        final String[] country = getResources().getStringArray(R.array.country_list);
        final String[] code = getResources().getStringArray(R.array.country_code);
        ListView list = (ListView) findViewById(R.id.countryList);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, country));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("MESSAGE", country[position]);
                intent.putExtra("CODE", code[position]);
                // Leaving with Back instead sets no result here, so the caller gets
                // RESULT_CANCELED and no extras.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
