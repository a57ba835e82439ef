package app.resource.ids;

import com.tortetor.seer.R;

public abstract class ResourceIdsF {
	public static int halloweenScreen = R.layout.halloweenScreen;
	public static int gtMenu = R.layout.gtMenu;
	public static int appListItem = R.layout.appListItem;
	public static int menuItem = R.layout.menuItem;
	public static int menuToggleItem = R.layout.menuToggleItem;
}
