package appres;

import com.tortetor.seer.R;

public abstract class ViewIds {
	public static int aspectLayout = R.id.aspectLayout;
	public static int bannerContainer = R.id.bannerContainer;
	public static int bannerImage = R.id.bannerImage;
	public static int bannerText = R.id.bannerText;
	public static int controlsLayout = R.id.controlsLayout;
	public static int countdownLabel = R.id.countdownLabel;
	public static int errorLayout = R.id.errorLayout;
	public static int errorText = R.id.errorText;
	public static int glSurface = R.id.glSurface;
	public static int idleControls = R.id.idleControls;
	public static int logoButton = R.id.logoButton;
	public static int menu = R.id.menu;
	public static int menuButton = R.id.menuButton;
	public static int micIndicator = R.id.micIndicator;
	public static int overlayLayout = R.id.overlayLayout;
	public static int permissionsButton = R.id.permissionsButton;
	public static int recordButton = R.id.recordButton;
	public static int savingProgress = R.id.savingProgress;
	public static int seerView = R.id.seerView;
	public static int sensorDebugText = R.id.sensorDebugText;
	public static int settingsItem = R.id.settingsItem;
	public static int switchCameraButton = R.id.switchCameraButton;
	public static int videoOffView = R.id.videoOffView;
}
