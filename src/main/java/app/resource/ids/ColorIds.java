package app.resource.ids;

import com.tortetor.seer.R;

/**
 * Colour ids, named as the resources (stands for the generated R).
 */
public abstract class ColorIds {

	public static int navigationBar = R.color.navigationBar;
}
