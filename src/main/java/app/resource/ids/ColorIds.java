package app.resource.ids;

import com.tortetor.seer.R;

public abstract class ColorIds {
	public static int navigationBar = R.color.navigationBar;
	public static int navigation_bar = R.color.navigation_bar;
	public static int settingsBackground = R.color.settingsBackground;
}
