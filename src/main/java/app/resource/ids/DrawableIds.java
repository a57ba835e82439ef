package app.resource.ids;

import com.tortetor.seer.R;

/** Drawable resource ids under the names the code uses. */
public abstract class DrawableIds {
	public static int checkboxChecked = R.drawable.checkboxChecked;
	public static int checkboxUnchecked = R.drawable.checkboxUnchecked;
	public static int plotDefault = R.drawable.plotDefault;
	public static int plotStarred = R.drawable.plotStarred;
	public static int plotSelected = R.drawable.plotSelected;
}
