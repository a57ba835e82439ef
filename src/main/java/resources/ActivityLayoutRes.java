package resources;

import com.tortetor.seer.R;

public abstract class ActivityLayoutRes {
	public static int seerImageViewer = R.layout.seerImageViewer;
	public static int activity_settings = R.layout.activity_settings;
}
