package appres;

import com.tortetor.seer.R;

public abstract class ActivityLayoutRes {
    public static int activity_seer_gallery = R.layout.activity_seer_gallery;
    public static int fragment_seer_gallery = R.layout.fragment_seer_gallery;
}
