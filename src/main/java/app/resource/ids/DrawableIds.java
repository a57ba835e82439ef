package app.resource.ids;

import com.tortetor.seer.R;

public abstract class DrawableIds {
	public static int icDebug = R.drawable.icDebug;
	public static int icVolumeWarning = R.drawable.icVolumeWarning;
	public static int icNotification = R.drawable.icNotification;
	public static int icCommunity = R.drawable.icCommunity;
	public static int icDataWarning = R.drawable.icDataWarning;
	public static int icVideo = R.drawable.icVideo;
	public static int icLink = R.drawable.icLink;
	public static int icGlobal = R.drawable.icGlobal;
	public static int icSaved = R.drawable.icSaved;
	public static int icMaxVolume = R.drawable.icMaxVolume;
	public static int icSwipe = R.drawable.icSwipe;
	public static int recordButtonRecording = R.drawable.recordButtonRecording;
	public static int recordButtonDebug = R.drawable.recordButtonDebug;
	public static int recordButtonDefault = R.drawable.recordButtonDefault;
	public static int recordButtonTiktok = R.drawable.recordButtonTiktok;
	public static int recordButtonReels = R.drawable.recordButtonReels;
	public static int recordButtonLocked = R.drawable.recordButtonLocked;
	public static int icCamera = R.drawable.icCamera;
	public static int icCameraSelected = R.drawable.icCameraSelected;
	public static int icMute = R.drawable.icMute;
	public static int icMuteSelected = R.drawable.icMuteSelected;
	public static int icFlash = R.drawable.icFlash;
	public static int icFlashSelected = R.drawable.icFlashSelected;
	public static int icGallery = R.drawable.icGallery;
	public static int icLayout = R.drawable.icLayout;
	public static int icPrint = R.drawable.icPrint;
	public static int icLens = R.drawable.icLens;
	public static int icMerch = R.drawable.icMerch;
	public static int icSettings = R.drawable.icSettings;
	public static int icAbout = R.drawable.icAbout;
	public static int defaultCardIcon = R.drawable.defaultCardIcon;
	public static int debugCardBackground = R.drawable.debugCardBackground;
	public static int menuBackground = R.drawable.menuBackground;
	public static int menuOpenIcon = R.drawable.menuOpenIcon;
	public static int menuClosedIcon = R.drawable.menuClosedIcon;
	public static int originalIcon = R.drawable.originalIcon;
	public static int slsIcon = R.drawable.slsIcon;
	public static int voxIcon = R.drawable.voxIcon;
	public static int seerIcon = R.drawable.seerIcon;
}
