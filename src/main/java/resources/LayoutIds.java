package resources;

import com.tortetor.seer.R;

public abstract class LayoutIds {
	public static int activityLanguage = R.layout.activityLanguage;
}
