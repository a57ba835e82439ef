package app.resource.ids;

import com.tortetor.seer.R;

public abstract class AnimRes {
	public static int enter = R.anim.enter;
	public static int exit = R.anim.exit;
	public static int pulse = R.anim.pulse;
	public static int closeEnter = R.anim.closeEnter;
	public static int closeExit = R.anim.closeExit;
	public static int transition = R.anim.transition;
}
