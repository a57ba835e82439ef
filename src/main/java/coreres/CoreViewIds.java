package coreres;

import com.tortetor.seer.R;

public abstract class CoreViewIds {
	public static int topBar = R.id.topBar;
	public static int cameraToggleItem = R.id.cameraToggleItem;
	public static int muteItem = R.id.muteItem;
	public static int flashItem = R.id.flashItem;
	public static int galleryItem = R.id.galleryItem;
	public static int layoutItem = R.id.layoutItem;
	public static int printItem = R.id.printItem;
	public static int lensItem = R.id.lensItem;
	public static int merchItem = R.id.merchItem;
	public static int aboutItem = R.id.aboutItem;
}
