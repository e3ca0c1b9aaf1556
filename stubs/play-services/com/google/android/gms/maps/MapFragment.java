/*
 * Stand-in for the Maps API's MapFragment: a fragment with a blank view and one GoogleMap made
 * from its GoogleMapOptions.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private GoogleMapOptions options = new GoogleMapOptions();
    private GoogleMap map;

    public static MapFragment newInstance(GoogleMapOptions options) {
        MapFragment fragment = new MapFragment();
        fragment.options = options;
        return fragment;
    }

    public synchronized GoogleMap getMap() {
        // Maps API gives null before the view exists; this stub makes the map on first call.
        if (map == null) {
            map = new GoogleMap(options);
        }
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.setBackgroundColor(Color.rgb(0xE8, 0xEC, 0xE0));
        return view;
    }
}
