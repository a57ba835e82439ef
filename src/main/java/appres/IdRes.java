package appres;

import com.tortetor.seer.R;

public abstract class IdRes {
    public static int openFolderButton = R.id.openFolderButton;
    public static int menuButton = R.id.menuButton;
    public static int myImagesLabel = R.id.myImagesLabel;
    public static int select_button = R.id.select_button;
    public static int selection_indicator = R.id.selection_indicator;
    public static int closeGalleryButton = R.id.closeGalleryButton;
    public static int galleryEmptyNotice = R.id.galleryEmptyNotice;
    public static int photo_grid = R.id.photo_grid;
    public static int galleryLoadingIndicator = R.id.galleryLoadingIndicator;
    public static int action_AugmentedRealityFragment_to_PrintPositioningFragment = R.id.action_AugmentedRealityFragment_to_PrintPositioningFragment;
}
