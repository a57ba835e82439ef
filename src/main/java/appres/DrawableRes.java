package appres;

import com.tortetor.seer.R;

public abstract class DrawableRes {
	public static int splash_variant1_night = R.drawable.splash_variant1_night;
	public static int splash_variant1_landscape = R.drawable.splash_variant1_landscape;
	public static int splash_variant1_portrait = R.drawable.splash_variant1_portrait;
	public static int splash_variant2_night = R.drawable.splash_variant2_night;
	public static int splash_variant2_landscape = R.drawable.splash_variant2_landscape;
	public static int splash_variant2_portrait = R.drawable.splash_variant2_portrait;
	public static int splash_default_night = R.drawable.splash_default_night;
	public static int splash_default_landscape = R.drawable.splash_default_landscape;
	public static int splash_default_portrait = R.drawable.splash_default_portrait;
}
