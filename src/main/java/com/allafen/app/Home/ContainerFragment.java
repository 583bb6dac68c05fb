package com.allafen.app.Home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allafen.app.Discovery.DiscoveryFragment;
import com.allafen.app.R;

/**
 * The discovery tab: holds R.id.container_frame, where DiscoveryFragment and the customer-service
 * screens it opens replace each other on this fragment's child back stack.
 */
public class ContainerFragment extends Fragment {

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_container, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.container_frame, new DiscoveryFragment())
                    .commit();
        }
    }
}
