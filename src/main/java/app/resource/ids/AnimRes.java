package app.resource.ids;

import com.tortetor.seer.R;

/** Animation resource ids under the names the code uses. */
public abstract class AnimRes {
	public static int transition = R.anim.transition;
}
