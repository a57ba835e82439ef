package com.tortetor.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.tortetor.seer.R;
import com.tortetor.utils.HttpRequest;
import com.tortetor.utils.TorteTor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The inbox: the first page of GET /me/notifications/page/0 ({"notifications": [{"title",
 * "text"}]}). Opening it marks the inbox as read (the shared "inbox" counter goes to 0).
 */
public class NotificationsFragment extends Fragment {
    private final ArrayList<String> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.notifications, container, false);
        ListView list = root.findViewById(R.id.notificationList);
        list.setEmptyView(root.findViewById(R.id.notificationsEmpty));
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows);
        list.setAdapter(adapter);
        TorteTor.setIntAll("inbox", 0);
        TorteTor.getInstance().requestCache.invalidate("/me/notifications/page/0");
        TorteTor.getRequest("/me/notifications/page/0", null, true, getContext(), new HttpRequest.ResponseListener() {
            @Override
            public void onSuccess(int status, JSONObject result) {
                JSONArray items = result.optJSONArray("notifications");
                rows.clear();
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    rows.add(item.optString("title") + "\n" + item.optString("text"));
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String error, int status, JSONObject result) {
                if (getContext() != null) TorteTor.showMessage(getContext(), "ThereWasAnError");
            }
        });
        return root;
    }
}
