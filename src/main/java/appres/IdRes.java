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
	public static int lensVideoView = R.id.lensVideoView;
	public static int lensVideoView2 = R.id.lensVideoView2;
	public static int seerModeButton = R.id.seerModeButton;
	public static int estesModeButton = R.id.estesModeButton;
	public static int ganzfeldModeButton = R.id.ganzfeldModeButton;
	public static int arSettingsButton = R.id.arSettingsButton;
	public static int closeButton = R.id.closeButton;
	public static int buyButton = R.id.buyButton;
	public static int continueButton = R.id.continueButton;
	public static int settingsButton = R.id.settingsButton;
	public static int notifyButton = R.id.notifyButton;
	public static int splashImage = R.id.splashImage;
	public static int headlineLabel = R.id.headlineLabel;
	public static int descriptionLabel = R.id.descriptionLabel;
	public static int comingSoonLabel = R.id.comingSoonLabel;
}
