package appres;

import com.tortetor.seer.R;

public abstract class ActivityLayoutRes {
    public static int activity_seer_gallery = R.layout.activity_seer_gallery;
    public static int fragment_seer_gallery = R.layout.fragment_seer_gallery;
	public static int activity_lens_instructions = R.layout.activity_lens_instructions;
	public static int activity_lens_mode = R.layout.activity_lens_mode;
	public static int activity_lens_splash = R.layout.activity_lens_splash;
	public static int activity_lens_warning = R.layout.activity_lens_warning;
}
