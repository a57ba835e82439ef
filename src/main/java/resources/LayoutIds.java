package resources;

import com.tortetor.seer.R;

public abstract class LayoutIds {
	public static int permissionsActivity = R.layout.permissionsActivity;
	public static int activityLanguage = R.layout.activityLanguage;
	public static int fragmentLibrary = R.layout.fragmentLibrary;
	public static int mapLayout = R.layout.mapLayout;
}
