package resource;

import com.tortetor.seer.R;

public abstract class DrawableRes {
	public static int DEFAULT = R.drawable.DEFAULT;
}
