package seerres;

import com.tortetor.seer.R;

public abstract class ActivityLayoutRes {
	public static int activityArSettings = R.layout.activityArSettings;
	public static int activityGanzfeldPromo = R.layout.activityGanzfeldPromo;
}
