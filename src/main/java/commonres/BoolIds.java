package commonres;

import com.tortetor.seer.R;

public abstract class BoolIds {
	public static int night_mode = R.bool.night_mode;
}
