/*
 * Binds a list of stored image files to RecyclerView grid cells, decoding each image off the main
 * thread and styling the cell back on the UI thread. onBindViewHolder hands each position to
 * loadThumbnail, which clears the cell and queues loadThumbnailInBackground. That method decodes
 * the file, reads its time and posts applyThumbnail, which sets the image, date label, delete
 * button and lock overlay. The fragment's selection mode and the subscription flag are read at
 * apply time, so a change to either shows only after a rebind.
 */
package com.tortetor.seer;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortetor.utils.TorteTor;
import com.tortetor.utils.StoredFileInfo;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Raw RecyclerView.Adapter, so onBindViewHolder receives the base holder type and casts it to the
 * inner ViewHolder; the list must hold only StoredFileInfo entries, since getItem and deleteAll
 * cast them.
 */
public final class GalleryAdapter extends RecyclerView.Adapter {
    /**
     * Stored by reference, so the caller and this adapter share every add and remove; getItemCount
     * reads its size directly.
     */
    private final ArrayList data;
    private final LayoutInflater inflater;
    /**
     * Null until setListener is called; ViewHolder.onClick ignores taps while it is null.
     */
    private ItemClickListener listener;
    /**
     * Cast to Activity in loadThumbnail, so the adapter must be built with an Activity context to
     * post results to the UI thread.
     */
    private final Context context;
    private final SeerGalleryFragment fragment;

    public GalleryAdapter(Context context, SeerGalleryFragment fragment, ArrayList data) {
        super();
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        Intrinsics.checkNotNullParameter(data, "data");
        LayoutInflater from = LayoutInflater.from(context);
        Intrinsics.checkNotNullExpressionValue(from, "from(context)");
        this.inflater = from;
        this.data = data;
        this.context = context;
        this.fragment = fragment;
    }

    /**
     * Runs on a background thread, on the item taken at bind time, so a list changed meanwhile
     * does not matter. A decode failure leaves the image null, so the cell shows no picture. The
     * file's creation time is preferred, with lastModified used when attributes cannot be read.
     */
    private static final void loadThumbnailInBackground(GalleryAdapter galleryAdapter, int i, StoredFileInfo item, Activity activity, ViewHolder viewHolder) {
        Bitmap decodedImage = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // ARGB_8888 keeps full colour with alpha at four bytes per pixel; no inSampleSize is
            // set, so the image decodes at full size.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // try-with-resources closes the stream even when decoding throws.
            try (InputStream fileStream = Files.newInputStream(item.file.toPath())) {
                decodedImage = BitmapFactory.decodeStream(fileStream, null, options);
            }
        } catch (Exception ignored) {
        }
        // Copied into a final local so the lambda below can capture it.
        final Bitmap image = decodedImage;
        long now = System.currentTimeMillis();
        long modificationTime = item.file.lastModified();
        try {
            modificationTime = Files.readAttributes(
                    item.file.toPath(), BasicFileAttributes.class)
                            .creationTime().toMillis();
        } catch (Exception ignored) {
        }
        // Age in whole seconds, truncated; a file created 30 hours ago gives 108000, which
        // applyThumbnail shows as Yesterday. A time in the future gives a negative value, which
        // counts as Today.
        long diff = (now - modificationTime) / 1000;
        // Default time zone and locale, so the day and month shown are local.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(modificationTime);
        Intrinsics.checkNotNull(activity);
        // Views may only be touched on the main thread, so every cell update is posted there with
        // the values computed here.
        activity.runOnUiThread(() -> applyThumbnail(galleryAdapter, viewHolder, diff, activity, calendar, image, i));
    }

    /**
     * Sets each visual property of the cell on every call, because holders are recycled and would
     * otherwise keep the previous item's alpha, blur, label or button state.
     */
    private static final void applyThumbnail(GalleryAdapter galleryAdapter, ViewHolder viewHolder, long diff, Activity activity, Calendar calendar, Bitmap image, int index) {
        // A cell bound to another position since this decode began waits for that one's result.
        if (viewHolder.getLayoutPosition() != index) return;
        // The subscription block further down resets alpha when there is no subscription, so this
        // 0.5 survives only for subscribed users.
        if (galleryAdapter.fragment.isSelectionMode()) {
            viewHolder.getThumbnail().setAlpha(0.5f);
        } else {
            viewHolder.getThumbnail().setAlpha(1.0f);
        }

        if (!galleryAdapter.fragment.isSelectionMode()) {
            // diff is in seconds and 86400 is one day, so labels follow elapsed time, not calendar
            // dates: a file from 23 hours ago shows Today even if it was made on the previous
            // date.
            if (diff < 86400) {
                viewHolder.getDateLabel().setText(TorteTor.getLocalizedString(activity,"Today"));
            } else if (diff < 86400 * 2) {
                viewHolder.getDateLabel().setText(TorteTor.getLocalizedString(activity, "Yesterday"));
            } else {
                // Day of month, then the full month name in the default locale; day 7 with
                // Calendar.MONTH 2 gives "7 March" in English, since the month index is zero-based
                // like the getMonths array.
                String format = String.format("%1$s %2$s", Arrays.copyOf(new Object[]{calendar.get(Calendar.DAY_OF_MONTH), new DateFormatSymbols().getMonths()[calendar.get(Calendar.MONTH)]}, 2));
                Intrinsics.checkNotNullExpressionValue(format, "format(...)");
                viewHolder.getDateLabel().setText(format);
            }
        } else {
            viewHolder.getDateLabel().setText("");
        }

        if (galleryAdapter.fragment.isSelectionMode()) {
            viewHolder.getDeleteButton().setVisibility(View.VISIBLE);
            // Captures the index bound now; after a delete, notifyDataSetChanged rebinds every
            // cell, so listeners are re-created with current positions.
            viewHolder.getDeleteButton().setOnClickListener(v -> onDeleteClicked(galleryAdapter, index, v));
        } else {
            viewHolder.getDeleteButton().setVisibility(View.GONE);
        }

        viewHolder.getThumbnail().setImageBitmap(image);

        Boolean isSubscribed = TorteTor.isSubscribed();
        Intrinsics.checkNotNullExpressionValue(isSubscribed, "isSubscribed()");
        // Clears any blur left on this recycled holder before deciding whether to add one;
        // RenderEffect needs API 31 (S).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) viewHolder.getThumbnail().setRenderEffect(null);
        if (isSubscribed) {
            viewHolder.getLockIcon().setVisibility(View.GONE);
        } else if (index >= 3) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                viewHolder.getThumbnail().setRenderEffect(
                        RenderEffect.createBlurEffect(20.0f, 20.0f, Shader.TileMode.DECAL));
            }
            viewHolder.getThumbnail().setAlpha(0.4f);
            viewHolder.getLockIcon().setVisibility(View.VISIBLE);
        } else {
            viewHolder.getThumbnail().setAlpha(1.0f);
            viewHolder.getLockIcon().setVisibility(View.GONE);
        }
        viewHolder.getDateLabel().setVisibility(View.VISIBLE);
        // Uses the same position cutoff to hide the date on locked cells.
        if (!TorteTor.isSubscribed() && index >= 3) {
            viewHolder.getDateLabel().setVisibility(View.GONE);
        }
    }

    /**
     * Target of the delete button's lambda; the view argument is not used.
     */
    private static final void onDeleteClicked(GalleryAdapter galleryAdapter, int index, View v) {
        galleryAdapter.deleteItem(index);
    }

    /**
     * Static accessor for the private listener field.
     */
    public static final ItemClickListener getListener(GalleryAdapter galleryAdapter) {
        return galleryAdapter.listener;
    }

    /**
     * Deletes each file and drops its image cache entry by source key, then clears the list. The
     * boolean from delete is ignored, so an entry leaves the list even if its file remains.
     */
    public final void deleteAll() {
        for (StoredFileInfo file : (ArrayList<StoredFileInfo>) data) {
            file.file.delete();
            TorteTor.getInstance().imageCache.remove(file.source);
        }

        data.clear();

        // Whole-grid refresh, since every position changes.
        notifyDataSetChanged();
    }

    /**
     * Throws IndexOutOfBoundsException for an index past the end, such as one captured before the
     * list shrank. Removing the entry shifts later items down by one, and notifyDataSetChanged
     * rebinds all cells so their captured indices match again.
     */
    public final void deleteItem(int index) {
        ((StoredFileInfo)data.get(index)).file.delete();
        data.remove(index);
        notifyDataSetChanged();
    }

    /**
     * Throws if id is out of range or the entry is null.
     */
    public final StoredFileInfo getItem(int id) {
        Object object = data.get(id);
        Intrinsics.checkNotNullExpressionValue(object, "mData[id]");
        return (StoredFileInfo) object;
    }

    /**
     * Clearing the bitmap first keeps a recycled cell from showing the previous item's image while
     * the new one decodes. The item is read here on the main thread and handed to the task.
     */
    public void loadThumbnail(ViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        holder.getThumbnail().setImageBitmap(null);
        Activity activity = (Activity) context;
        StoredFileInfo item = getItem(position);

        // Queued on AsyncTask's default executor; applyThumbnail later drops the result if the
        // holder has since moved to another position.
        AsyncTask.execute(() -> GalleryAdapter.loadThumbnailInBackground(GalleryAdapter.this, position, item, activity, holder));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false because the parent supplies layout params and RecyclerView
        // attaches the view itself.
        View view = inflater.inflate(R.layout.gallery_item, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        return new ViewHolder(view);
    }

    public final void setListener(ItemClickListener itemClickListener) {
        listener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // Binding only starts the asynchronous load; the cell's label, buttons and overlay change
        // when applyThumbnail runs.
        loadThumbnail((ViewHolder) holder, i);
    }

    /**
     * Receives the tapped cell view and its adapter position.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int i);
    }

    /**
     * An inner, non-static class, so onClick reads the adapter's current listener at tap time.
     */
    public final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView thumbnail;
        private final ImageView lockIcon;
        private final TextView dateLabel;
        private final ImageView deleteButton;

        /**
         * Looks up the four child views once per holder and throws if the layout lacks any of
         * them; the whole cell becomes the click target.
         */
        public ViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "itemView");
            View thumbnailView = view.findViewById(R.id.GalleryImage);
            Intrinsics.checkNotNullExpressionValue(thumbnailView, "itemView.findViewById(R.id.GalleryImage)");
            thumbnail = (ImageView) thumbnailView;
            View lockIconView = view.findViewById(R.id.lockIcon);
            Intrinsics.checkNotNullExpressionValue(lockIconView, "itemView.findViewById(R.id.lockIcon)");
            lockIcon = (ImageView) lockIconView;
            View dateLabelView = view.findViewById(R.id.dateLabel);
            Intrinsics.checkNotNullExpressionValue(dateLabelView, "itemView.findViewById(R.id.dateLabel)");
            dateLabel = (TextView) dateLabelView;
            View deleteButtonView = view.findViewById(R.id.deleteButton);
            Intrinsics.checkNotNullExpressionValue(deleteButtonView, "itemView.findViewById(R.id.deleteButton)");
            deleteButton = (ImageView) deleteButtonView;
            view.setOnClickListener(this);
        }

        public final TextView getDateLabel() {
            return dateLabel;
        }

        public final ImageView getDeleteButton() {
            return deleteButton;
        }

        public final ImageView getThumbnail() {
            return thumbnail;
        }

        public final ImageView getLockIcon() {
            return lockIcon;
        }

        @Override
        public void onClick(View view) {
            Intrinsics.checkNotNullParameter(view, "view");
            if (listener == null) {
                return;
            }
            ItemClickListener itemClickListener = listener;
            Intrinsics.checkNotNull(itemClickListener);
            // getAdapterPosition accounts for pending changes and can be RecyclerView.NO_POSITION
            // (-1) while an update is in progress.
            itemClickListener.onItemClick(view, getAdapterPosition());
        }
    }
}
