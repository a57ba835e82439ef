package res;

import com.tortetor.seer.R;

public abstract class ActivityLayoutRes {
	public static int gallery_item = R.layout.gallery_item;
}
