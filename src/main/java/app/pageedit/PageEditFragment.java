/*
 * Shows one community page as editable rows and sends each edit or admin action to the server.
 * onCreateView builds a row per CommunityPage.TEXT_FIELDS entry and tags its input with the field
 * name, so Presenter.updateView can refill the inputs by tag. Presenter holds the page; reload
 * shows the stored copy, then fetches, saves and redraws the server's page. Each action sends a
 * request under /page/{id} with a callback holding the fragment, and those callbacks change
 * presenter.page and call updateView. Every action reads presenter.page.id, so the page must be
 * loaded first.
 */
package app.pageedit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.tortetor.seer.R;
import com.tortetor.utils.HttpRequest;
import com.tortetor.utils.TorteTor;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
/**
 * A community page: shows its fields and banner and sends each edit to the server, whose answer
 * goes to that action's callback (field updates, banner, publish, activate, draft, contribution).
 * Publish, activate and discarding the draft are for admins and moderators.
 */
public class PageEditFragment extends Fragment {
    /** The page to show, by name (the map, the place lists) or else by id (a community card). */
    public String pageName;
    public int pageId;
    /**
     * The presenter lives as long as the fragment, so the page it holds outlives a destroyed view
     * and onCreateView can redraw it without a new request.
     */
    final Presenter presenter = new Presenter();
    private View root;
    /**
     * Registered as a field initializer, because registerForActivityResult must be called before
     * the fragment is created.
     */
    private final ActivityResultLauncher<String> bannerPicker =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::uploadBanner);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.page_edit, container, false);
        LinearLayout fields = root.findViewById(R.id.pageFields);
        for (String field : CommunityPage.TEXT_FIELDS) {
            View row = inflater.inflate(R.layout.page_field, fields, false);
            ((TextView) row.findViewById(R.id.fieldLabel)).setText(field);
            EditText input = row.findViewById(R.id.fieldInput);
            // The tag is the field name, which updateView passes to findViewWithTag; the label
            // shows the same raw name.
            input.setTag(field);
            // The text is read at click time, so the row sends whatever is typed when its save
            // button is pressed.
            row.findViewById(R.id.fieldSave).setOnClickListener(v -> editField(field, input.getText().toString()));
            fields.addView(row);
        }
        root.findViewById(R.id.uploadBannerButton).setOnClickListener(v -> bannerPicker.launch("image/*"));
        // Toggles: an unpublished page is published and a published one is unpublished.
        root.findViewById(R.id.publishButton).setOnClickListener(v -> publish(!presenter.page.published));
        root.findViewById(R.id.activateButton).setOnClickListener(v ->
                TorteTor.sendPost(pagePath() + "/activate", null, null, getContext(), new ActivateCallback(this)));
        root.findViewById(R.id.clearDraftButton).setOnClickListener(v ->
                TorteTor.sendDelete(pagePath() + "/draft", null, getContext(), new ClearCallback(this)));
        root.findViewById(R.id.contributeButton).setOnClickListener(new ContributeAction(this));
        // A view built again after onDestroyView only redraws the page already held.
        if (presenter.page == null) presenter.reload();
        else presenter.updateView();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With root null, updateView returns at once, so callbacks that answer after the view is
        // gone draw nothing.
        root = null;
    }

    private String pagePath() {
        // Always the numeric id, even when the fragment was opened by name.
        return "/page/" + presenter.page.id;
    }

    /**
     * Each field gets its own callback; a name matching no case falls to GroupUpdateCallback. For
     * example editField("note", "Hi") sends PATCH /page/7 with {"note":"Hi"} and answers to
     * NoteUpdateCallback.
     */
    void editField(String field, String value) {
        HttpRequest.ResponseListener callback;
        switch (field) {
            case "title": callback = new TitleUpdateCallback(this, value); break;
            case "subtitle": callback = new SubtitleUpdateCallback(this, value); break;
            case "heading": callback = new HeadingUpdateCallback(this, value); break;
            case "caption": callback = new CaptionUpdateCallback(this, value); break;
            case "note": callback = new NoteUpdateCallback(this, value); break;
            case "footer": callback = new FooterUpdateCallback(this, value); break;
            case "link": callback = new LinkUpdateCallback(this, value); break;
            case "key": callback = new KeyUpdateCallback(this, value); break;
            case "meta": callback = new MetaUpdateCallback(this, value); break;
            default: callback = new GroupUpdateCallback(this, value);
        }
        try {
            // Only the changed field goes in the body.
            TorteTor.sendPatch(pagePath(), new JSONObject().put(field, value), null, getContext(), callback);
        } catch (JSONException e) {
            // a String value always goes in
        }
    }

    private void publish(boolean publish) {
        if (publish) TorteTor.sendPost(pagePath() + "/publish", null, null, getContext(), new PublishCallback(this));
        else TorteTor.sendDelete(pagePath() + "/publish", null, getContext(), new UnpublishCallback(this));
    }

    /** Sends the picked image as a JPEG file; nothing happens when the picker was cancelled. */
    private void uploadBanner(Uri uri) {
        if (uri == null) return;
        try (InputStream in = requireContext().getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // An image that cannot be decoded is dropped without a message.
            if (bitmap == null) return;
            // A fixed name in the cache directory, so each upload overwrites the previous file.
            File file = new File(requireContext().getCacheDir(), "banner.jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The decoded bitmap goes to the callback along with the fragment.
            TorteTor.sendPost(pagePath() + "/banner", null, new String[] {file.getAbsolutePath()}, getContext(), new BannerUploadCallback(this, bitmap));
        } catch (IOException e) {
            // A failure opening, reading or writing shows a generic error and sends no request.
            TorteTor.showMessage(getContext(), "ThereWasAnError");
        }
    }

    /** Holds the page and puts it on screen. */
    class Presenter {
        CommunityPage page;

        /** Shows the stored copy at once, if any, then the server's page. */
        void reload() {
            // The name wins; pageId is used only when pageName is null, for example pageId 42
            // gives the key "42".
            String key = pageName != null ? pageName : String.valueOf(pageId);
            // The stored copy is read only when nothing is held, so a newer page in memory is not
            // replaced by an older saved one.
            if (page == null) {
                page = CommunityPage.load(key);
                updateView();
            }
            // The key is URI-encoded, since a page name may hold characters not allowed in a path.
            String path = "/page/" + Uri.encode(key);
            // The cached answer for this path is dropped before the request is sent.
            TorteTor.getInstance().requestCache.invalidate(path);
            TorteTor.getRequest(path, null, false, getContext(), new HttpRequest.ResponseListener() {
                @Override
                public void onSuccess(int status, JSONObject result) {
                    CommunityPage loaded = CommunityPage.parse(result.toString());
                    // An answer that does not parse as a page keeps the page already shown.
                    if (loaded == null) return;
                    page = loaded;
                    // Saved under both id and name, so a later load by either key finds it.
                    page.save();
                    updateView();
                }

                @Override
                public void onError(String error, int status, JSONObject result) {
                    // The context is null once the fragment is detached, so no message is shown
                    // then.
                    if (getContext() != null) TorteTor.showMessage(getContext(), "ThereWasAnError");
                }
            });
        }

        void updateView() {
            // The screen stays hidden until a page is held.
            if (root == null || page == null) return;
            root.findViewById(R.id.pageContent).setVisibility(View.VISIBLE);
            ((TextView) root.findViewById(R.id.pageName)).setText(page.name);
            for (String field : CommunityPage.TEXT_FIELDS) {
                EditText input = root.findViewWithTag(field);
                input.setText(page.get(field));
            }
            // Publish, activate and discard-draft sit in this group, which admins and moderators
            // see and other users do not.
            boolean staff = TorteTor.isAdmin() || TorteTor.isModerator();
            root.findViewById(R.id.adminActions).setVisibility(staff ? View.VISIBLE : View.GONE);
            ((Button) root.findViewById(R.id.publishButton)).setText(TorteTor.getLocalizedString(getContext(), page.published ? "Unpublish" : "Publish"));
            root.findViewById(R.id.activateButton).setVisibility(page.activated ? View.GONE : View.VISIBLE);
            root.findViewById(R.id.clearDraftButton).setVisibility(page.hasDraft ? View.VISIBLE : View.GONE);
            ImageView banner = root.findViewById(R.id.pageBanner);
            String bannerPath = "/page/" + page.id + "/banner";
            // A null cache entry clears the previous image before any download starts.
            Bitmap cached = TorteTor.getInstance().imageCache.getBitmap(bannerPath);
            banner.setImageBitmap(cached);
            // The download runs only for a page that has a banner missing from the cache; its
            // result goes into the banner view captured here.
            if (cached == null && page.hasBanner) TorteTor.loadImage(bannerPath, new TorteTor.ImageCallback() {
                @Override
                public void onFailure(int statusCode) {}

                @Override
                public void onStarted() {}

                @Override
                public void onLoaded(Bitmap result) {
                    banner.setImageBitmap(result);
                }
            });
            banner.setVisibility(page.hasBanner ? View.VISIBLE : View.GONE);
        }
    }

    /** Sends the text typed under "Contribute" for the page's owner to review. */
    static class ContributeAction implements View.OnClickListener {
        final PageEditFragment fragment;

        ContributeAction(PageEditFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            // Reads the input through the fragment's root, so this needs the view to exist.
            EditText input = fragment.root.findViewById(R.id.contributionInput);
            try {
                JSONObject data = new JSONObject().put("text", input.getText().toString());
                TorteTor.sendPost(fragment.pagePath() + "/contribution", data, null, fragment.getContext(), new ContributionCallback(this));
            } catch (JSONException e) {
                // a String value always goes in
            }
            // The input is cleared when the request is sent, without waiting for the answer.
            input.setText("");
        }
    }
}
