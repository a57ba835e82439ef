package ui;

import com.tortetor.seer.R;

public abstract class IdRes {
	public static int backButton = R.id.backButton;
	public static int recordButton = R.id.recordButton;
	public static int leftButton = R.id.leftButton;
	public static int rightButton = R.id.rightButton;
	public static int settingsButton = R.id.settingsButton;
	public static int controlBar = R.id.controlBar;
	public static int overlay = R.id.overlay;
	public static int overlayTopText = R.id.overlayTopText;
	public static int overlayMiddleText = R.id.overlayMiddleText;
	public static int overlayBottomText = R.id.overlayBottomText;
	public static int glSurfaceView = R.id.glSurfaceView;
}
