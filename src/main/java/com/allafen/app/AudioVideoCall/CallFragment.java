package com.allafen.app.AudioVideoCall;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allafen.app.SocketChat.AppController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Tab 0 of the home screen: the call log, newest first; each row calls back (CallAdapter).
 */
public class CallFragment extends Fragment {

    private RecyclerView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new RecyclerView(getActivity());
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        return list;
    }

    /**
     * Read again on every return, e.g. from the call screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppController app = AppController.getInstance();
        List<CallModel> calls = new ArrayList<>();
        for (Map<String, Object> call : app.getDbController().getAllCalls(app.getCallDocId())) {
            calls.add(0, new CallModel(call));
        }
        list.setAdapter(new CallAdapter(getActivity(), calls));
    }
}
