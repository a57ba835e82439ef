package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * Stand-in for Google Maps' SupportMapFragment (play-services-maps needs Play services, a key and
 * map tiles, none of which exist here): a Fragment whose view is an empty FrameLayout holding the
 * markers; it hands its GoogleMap to getMapAsync once its view is created (a new map with each new
 * view, as a rebuilt view shows a new map).
 */
public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final ArrayList<OnMapReadyCallback> waiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(requireContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        map = new GoogleMap((FrameLayout) view);
        for (OnMapReadyCallback callback : waiting) callback.onMapReady(map);
        waiting.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map = null;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null) callback.onMapReady(map);
        else waiting.add(callback);
    }
}
