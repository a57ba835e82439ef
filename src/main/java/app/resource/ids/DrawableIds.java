package app.resource.ids;

import com.tortetor.seer.R;

public abstract class DrawableIds {
	public static int iconStop = R.drawable.iconStop;
	public static int iconRecord = R.drawable.iconRecord;
	public static int idpHelper = R.drawable.idpHelper;
	public static int lensScreenDistanceHelper = R.drawable.lensScreenDistanceHelper;
	public static int lensVerticalAlignmentHelper = R.drawable.lensVerticalAlignmentHelper;
	public static int lensDistortionHelper = R.drawable.lensDistortionHelper;
}
