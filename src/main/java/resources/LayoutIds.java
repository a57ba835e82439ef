package resources;

import com.tortetor.seer.R;

/** Layout resource ids under the names the code uses. */
public abstract class LayoutIds {
	public static int fragmentLibrary = R.layout.fragmentLibrary;
	public static int mapLayout = R.layout.mapLayout;
}
