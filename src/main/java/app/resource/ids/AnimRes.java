package app.resource.ids;

import com.tortetor.seer.R;

public abstract class AnimRes {
	public static int transition = R.anim.transition;
}
