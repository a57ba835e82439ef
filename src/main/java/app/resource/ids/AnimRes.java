package app.resource.ids;

import com.tortetor.seer.R;

public abstract class AnimRes {
	public static int closeEnter = R.anim.closeEnter;
	public static int closeExit = R.anim.closeExit;
	public static int transition = R.anim.transition;
}
