package seerres;

import com.tortetor.seer.R;

public abstract class ActivityLayoutRes {
	public static int activityArSettings = R.layout.activity_ar_settings;
	public static int activityGanzfeldPromo = R.layout.activity_ganzfeld_promo;
}
