package C1;

import com.tortetor.seer.R;

public abstract class ColorIds {
	public static int colorBlack = R.color.colorBlack;
}
