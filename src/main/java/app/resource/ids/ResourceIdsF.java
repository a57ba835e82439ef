package app.resource.ids;

import com.tortetor.seer.R;

/**
 * Layout ids of the floating menu, named as the resources (stands for the generated R).
 */
public abstract class ResourceIdsF {

	public static int gtMenu = R.layout.gtMenu;
	public static int appListItem = R.layout.appListItem;
	public static int menuItem = R.layout.menuItem;
	public static int menuToggleItem = R.layout.menuToggleItem;
}
