package appres;

import com.tortetor.seer.R;

public abstract class RawRes {
	public static int lens_instructions_video = R.raw.lens_instructions_video;
}
