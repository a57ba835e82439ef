package K1;

import com.tortetor.seer.R;

public abstract class ActivityLayoutRes {
	public static int activity_layout = R.layout.activity_layout;
	public static int set_photo_layout = R.layout.set_photo_layout;
}
