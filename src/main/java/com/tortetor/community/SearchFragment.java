/*
 * Loads place names from plots.txt each time the view is created and filters them as the user
 * types. Matches show in a list, and a tap opens the place's page through
 * LocationListFragment.openPage. The adapter is built over found itself, so each keystroke clears
 * and refills that list and then notifies the adapter.
 */
package com.tortetor.community;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.tortetor.seer.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import pages.LocationListFragment;

/** Finds places of the map (assets/plots.txt) by a part of their name; a tap opens the page. */
public class SearchFragment extends Fragment {
    /**
     * Unique names in file order. The list lives in the fragment, so a recreated view reads the
     * file again and the contains check stops duplicates.
     */
    private final ArrayList<String> places = new ArrayList<>();
    private final ArrayList<String> found = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.search, container, false);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(requireContext().getAssets().open("plots.txt")))) {
            for (String line; (line = in.readLine()) != null; ) {
                // Only lines of exactly three |-separated fields count, and the first field is the
                // name. For example, a|b|c adds a, while a|b| is skipped because split drops the
                // trailing empty field and leaves two parts.
                String[] parts = line.split("\\|");
                if (parts.length == 3 && !places.contains(parts[0])) places.add(parts[0]);
            }
        } catch (IOException e) {
            // no places to search
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, found);
        ListView list = root.findViewById(R.id.searchResults);
        list.setAdapter(adapter);
        // position indexes found, the list backing the adapter.
        list.setOnItemClickListener((parent, view, position, id) -> LocationListFragment.openPage(this, found.get(position)));
        ((EditText) root.findViewById(R.id.searchInput)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Case-insensitive substring match under Locale.ROOT. For example, "  MILL "
                // becomes "mill" and matches "Old Mill". A blank query finds nothing rather than
                // everything.
                String query = s.toString().trim().toLowerCase(Locale.ROOT);
                found.clear();
                for (String place : places) {
                    if (!query.equals("") && place.toLowerCase(Locale.ROOT).contains(query)) found.add(place);
                }
                adapter.notifyDataSetChanged();
            }
        });
        return root;
    }
}
