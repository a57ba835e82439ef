package app.resource.ids;

import com.tortetor.seer.R;

public abstract class ResourceIdsF {
	public static int halloweenScreen = R.layout.halloweenScreen;
}
