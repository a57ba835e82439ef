package appres;

import com.tortetor.seer.R;

public abstract class LayoutIds {
	public static int activityMain = R.layout.activityMain;
}
