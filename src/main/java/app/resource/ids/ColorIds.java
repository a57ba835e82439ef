package app.resource.ids;

import com.tortetor.seer.R;

public abstract class ColorIds {
	public static int navigationBar = R.color.navigationBar;
}
