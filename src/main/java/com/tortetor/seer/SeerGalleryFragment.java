/*
 * Photo gallery grid. onViewCreated wires the buttons, then reads the photo list on a background
 * thread and posts it back to the UI thread, where it is bound into a three-column GalleryAdapter.
 * A tap is handled in order: non-subscribers only get the first three positions and are sent
 * toward purchase beyond them; in selection mode the tap just leaves that mode; a
 * PrintNavigationController host gets the image resized and navigates to print positioning;
 * otherwise SeerImageViewerActivity opens. selectionMode is shared by the select button,
 * toggleSelectionMode and isSelectionMode, and while it is on, the indicator offers delete-all.
 * GalleryTrimmer is one static instance that caps the stored photos.
 */
package com.tortetor.seer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortetor.billing.PurchasePopupActivity;
import com.tortetor.seer.printing.PrintNavigationController;
import com.tortetor.utils.TorteTor;
import com.tortetor.utils.StoredFileInfo;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SeerGalleryFragment extends androidx.fragment.app.Fragment implements GalleryAdapter.ItemClickListener {
    private boolean selectionMode;
    private RecyclerView photoGrid;
    private Button closeButton;
    private ProgressBar loadingIndicator;
    private View emptyStateView;
    private ImageView selectButton;
    private ImageView selectionIndicator;
    /**
     * The private constructor means this field holds the only GalleryTrimmer there is.
     */
    public static final GalleryTrimmer trimmer = new GalleryTrimmer();

    /**
     * Runs on the UI thread with the list read by loadPhotos. Each call builds a new adapter,
     * hides the spinner and shows the empty notice only when the adapter holds zero items.
     */
    private static final void populateGrid(SeerGalleryFragment seerGalleryFragment, ArrayList photos) {
        try {

            seerGalleryFragment.photoGrid.setAdapter(new GalleryAdapter(seerGalleryFragment.getContext(), seerGalleryFragment, photos));
            if (seerGalleryFragment.photoGrid.getAdapter() != null) {
                ((GalleryAdapter) seerGalleryFragment.photoGrid.getAdapter()).setListener(seerGalleryFragment);
            }
            seerGalleryFragment.loadingIndicator.setVisibility(View.GONE);
            RecyclerView.Adapter adapter = seerGalleryFragment.photoGrid.getAdapter();
            if (adapter.getItemCount() > 0) {
                seerGalleryFragment.emptyStateView.setVisibility(View.GONE);
            } else {
                seerGalleryFragment.emptyStateView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_seer_gallery, container, false);
    }

    private static final void openPurchase(SeerGalleryFragment seerGalleryFragment) {
        Intent intent;
        intent = new Intent(seerGalleryFragment.getContext(), PurchasePopupActivity.class);
        seerGalleryFragment.startActivity(intent);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Positions 0, 1 and 2 are free, so a non-subscriber tapping position 3 (the fourth photo)
        // gets the premium message, and the purchase popup opens from its callback.
        if (!com.tortetor.utils.TorteTor.isSubscribed() && position >= 3) {
            SeerGalleryFragment fragment = this;
            TorteTor.showMessageWithCallback(getContext(), TorteTor.getLocalizedString(getContext(), "galleryPremium"), () -> openPurchase(fragment));
            return;
        }
        // While selection mode is on, a tap only switches it off and does not open the photo.
        if (this.selectionMode) {
            this.toggleSelectionMode();
            return;
        }
        if (getActivity() instanceof PrintNavigationController) {
            // The tapped item's File is turned into a path and resized by the host. The navigation
            // argument is the host's resized path, read after resizeAndSave.
            Path imagePath = ((GalleryAdapter)photoGrid.getAdapter()).getItem(position).file.toPath();
            ((PrintNavigationController)getActivity()).resizeAndSave(imagePath.toString());
            Bundle bundle = new Bundle();
            bundle.putString("imagePath", String.valueOf(((PrintNavigationController)getActivity()).getResizedPath()));
            NavHostFragment.findNavController(this).navigate(R.id.action_AugmentedRealityFragment_to_PrintPositioningFragment, bundle);
            return;
        }
        Intent intent = new Intent(getContext(), SeerImageViewerActivity.class);
        // The viewer gets the grid position as "imageId", not a file or path.
        intent.putExtra("imageId", position);
        startActivity(intent);
    }

    public static final class GalleryTrimmer {
        private GalleryTrimmer() {}

        // Removes photos from the end of the list while more than 120 remain, at most 10 per call
        public final void trim(Context context) {
            ArrayList photos = TorteTor.getReadablePhotosList(context);
            int removed = 0;
            // With 135 photos, one call removes 10 from the end and leaves 125; the next removes 5
            // and stops at 120.
            while (photos.size() > 120) {
                int last = photos.size() - 1;
                if (((StoredFileInfo) photos.get(last)).file.exists()) {
                    ((StoredFileInfo) photos.get(last)).file.delete();
                }
                photos.remove(last);
                removed++;
                if (removed >= 10) {
                    break;
                }
            }
        }
    }

    private static final void toggleSelectionClick(SeerGalleryFragment seerGalleryFragment, View view) {
        seerGalleryFragment.toggleSelectionMode();
    }

    private static final void confirmDeleteAll(SeerGalleryFragment seerGalleryFragment, View view) {
        // The dialog cannot be cancelled, so only yes or no closes it. "no" has no listener and
        // just dismisses, while "yes" goes on to onDeleteConfirmed.
        new AlertDialog.Builder(seerGalleryFragment.getContext()).setCancelable(false).setTitle(TorteTor.getLocalizedString(seerGalleryFragment.getContext(), "DeleteAllImages?")).setMessage(TorteTor.getLocalizedString(seerGalleryFragment.getContext(), "ActionCannotBeUndone")).setPositiveButton(TorteTor.getLocalizedString(seerGalleryFragment.getContext(), "yes"), (dialog, which) -> onDeleteConfirmed(seerGalleryFragment, dialog, which)).setNegativeButton(TorteTor.getLocalizedString(seerGalleryFragment.getContext(), "no"), null).create().show();
    }

    private static final void onDeleteConfirmed(SeerGalleryFragment seerGalleryFragment, DialogInterface dialogInterface, int i) {
        // Clearing is posted to the UI thread because it changes the adapter the grid is bound to.
        seerGalleryFragment.requireActivity().runOnUiThread(() -> clearAdapter(seerGalleryFragment));
    }

    private static final void clearAdapter(SeerGalleryFragment seerGalleryFragment) {
        GalleryAdapter adapter = (GalleryAdapter) seerGalleryFragment.photoGrid.getAdapter();
        // Before the photos have loaded the grid has no adapter, so a confirmed delete-all at that
        // point does nothing.
        if (adapter != null) {
            adapter.deleteAll();
        }
    }
    
    private static final void closeActivity(SeerGalleryFragment seerGalleryFragment, View view) {
        seerGalleryFragment.requireActivity().finish();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Inside a print host the folder, menu and title views are hidden, leaving the grid for
        // picking an image.
        if (getActivity() instanceof PrintNavigationController) {
            view.findViewById(R.id.openFolderButton).setVisibility(View.GONE);
            view.findViewById(R.id.menuButton).setVisibility(View.GONE);
            view.findViewById(R.id.myImagesLabel).setVisibility(View.GONE);
        }
        selectButton = view.findViewById(R.id.select_button);
        selectionIndicator = view.findViewById(R.id.selection_indicator);
        // The select button shows only for subscribers. The indicator stays hidden until selection
        // mode is turned on.
        selectButton.setVisibility(View.GONE);
        selectionIndicator.setVisibility(View.GONE);
        if (TorteTor.isSubscribed()) {
            selectButton.setVisibility(View.VISIBLE);
        }
        selectButton.setOnClickListener((v) -> toggleSelectionClick(this, v));
        selectionIndicator.setOnClickListener((v) -> confirmDeleteAll(this, v));
        requireActivity().getWindow().setNavigationBarColor(requireContext().getColor(R.color.navigation_bar));
        closeButton = view.findViewById(R.id.closeGalleryButton);
        closeButton.setOnClickListener((v) -> closeActivity(this, v));
        this.emptyStateView = view.findViewById(R.id.galleryEmptyNotice);
        this.photoGrid = view.findViewById(R.id.photo_grid);
        // Three columns mean the three photos free to non-subscribers fill exactly the first row.
        this.photoGrid.setLayoutManager(new GridLayoutManager(this.getContext(), 3));
        this.loadingIndicator = view.findViewById(R.id.galleryLoadingIndicator);
        this.loadingIndicator.animate();
        // The empty notice stays hidden while loading; populateGrid decides it once the count is
        // known.
        this.emptyStateView.setVisibility(View.GONE);

        // Reading the photo list stays off the UI thread, and the result is posted back to it.
        // Each view creation starts a new executor, shut down once its one load has run.
        ExecutorService loader = Executors.newSingleThreadExecutor();
        loader.execute(() -> loadPhotos(this));
        loader.shutdown();
    }

    private static final void loadPhotos(SeerGalleryFragment seerGalleryFragment) {
        // This runs on the loader thread, so it must not touch views; only the posted populateGrid
        // does.
        ArrayList photos = seerGalleryFragment.getPhotoList();
        // A gallery left before the list was read has no activity to show it in.
        Activity activity = seerGalleryFragment.getActivity();
        if (activity != null) activity.runOnUiThread(() -> populateGrid(seerGalleryFragment, photos));
    }

    public final ArrayList getPhotoList() {
        return TorteTor.getReadablePhotosList(this.getContext());
    }

    public final void toggleSelectionMode() {
        // The indicator's visibility always follows the flag, so it shows exactly while selection
        // mode is on.
        this.selectionMode = !this.selectionMode;
        if (selectionMode) {
            selectionIndicator.setVisibility(View.VISIBLE);
        } else {
            selectionIndicator.setVisibility(View.GONE);
        }
        // Before the photos have loaded there is no adapter yet; it binds in the current mode.
        if (photoGrid.getAdapter() != null) photoGrid.getAdapter().notifyDataSetChanged();
    }

    public final boolean isSelectionMode() {
        return this.selectionMode;
    }
}
