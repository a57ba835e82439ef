package res;

import com.tortetor.seer.R;

public abstract class IdRes {
	public static int GalleryImage = R.id.GalleryImage;
	public static int lockIcon = R.id.lockIcon;
	public static int dateLabel = R.id.dateLabel;
	public static int deleteButton = R.id.deleteButton;
}
