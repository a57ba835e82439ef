package app.resource.ids;

import com.tortetor.seer.R;

public abstract class DrawableIds {
	public static int watermarkLogo = R.drawable.watermarkLogo;
}
