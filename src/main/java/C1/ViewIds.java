package C1;

import com.tortetor.seer.R;

public abstract class ViewIds {
	public static int AddSelectedImageButton = R.id.AddSelectedImageButton;
}
