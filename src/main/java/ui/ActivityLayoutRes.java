package ui;

import com.tortetor.seer.R;

public abstract class ActivityLayoutRes {
	public static int activityStereoscopicViewer = R.layout.activityStereoscopicViewer;
}
