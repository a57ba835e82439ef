package resources;

import com.tortetor.seer.R;

public abstract class DrawableRes {
	public static int watermark = R.drawable.watermark;
}
