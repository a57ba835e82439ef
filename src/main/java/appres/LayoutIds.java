package appres;

import com.tortetor.seer.R;

/**
 * Layout ids of the app, named as the resources (stands for the generated R).
 */
public abstract class LayoutIds {

	public static int activityMain = R.layout.activityMain;
}
