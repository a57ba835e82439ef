package ui;

import com.tortetor.seer.R;

public abstract class DrawableRes {
	public static int layoutDefault = R.drawable.layoutDefault;
	public static int layoutTiktok = R.drawable.layoutTiktok;
	public static int layoutInstaReels = R.drawable.layoutInstaReels;
}
