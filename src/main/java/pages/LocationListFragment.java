package pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.tortetor.billing.PurchasePopupActivity;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import java.util.ArrayList;

import app.pageedit.PageEditFragment;

/** A list of places (the ones on the map, or the starred ones); a tap opens the place's page. */
public class LocationListFragment extends Fragment {
    private String[] names = new String[0];

    public void setLocationNames(String[] names) {
        this.names = names;
    }

    /** The places the user starred (the shared "starred_locations" list, names joined by "|"). */
    public void showStarredLocations() {
        ArrayList<String> starred = new ArrayList<>();
        for (String name : TorteTor.getRemoteString("starred_locations", "").split("\\|")) {
            if (!name.equals("")) starred.add(name);
        }
        names = starred.toArray(new String[0]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(requireContext());
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> openPage(this, names[position]));
        return list;
    }

    /**
     * Opens the place's page. For users without a subscription every third place is locked, as on
     * the map (the two digits before the name's last character): they are offered the subscription.
     */
    public static void openPage(Fragment from, String name) {
        int number = Integer.parseInt(name.substring(name.length() - 3, name.length() - 1));
        if (number % 3 == 0 && !TorteTor.isSubscribed()) {
            TorteTor.showMessageWithCallback(from.requireActivity(), "MapUnsubscribed", () -> {
                Intent intent = new Intent(from.getActivity(), PurchasePopupActivity.class);
                intent.putExtra("isDark", true);
                from.startActivity(intent);
            });
            return;
        }
        PageEditFragment page = new PageEditFragment();
        page.pageName = name;
        ((BottomNavigationActivity) from.requireActivity()).pushFragment(page, true, "", true);
    }
}
