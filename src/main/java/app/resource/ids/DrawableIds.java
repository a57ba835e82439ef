package app.resource.ids;

import com.tortetor.seer.R;

public abstract class DrawableIds {
	public static int iconStop = R.drawable.icon_stop;
	public static int iconRecord = R.drawable.icon_record;
	public static int idpHelper = R.drawable.idp_helper;
	public static int lensScreenDistanceHelper = R.drawable.lens_screen_distance_helper;
	public static int lensVerticalAlignmentHelper = R.drawable.lens_vertical_alignment_helper;
	public static int lensDistortionHelper = R.drawable.lens_distortion_helper;
}
