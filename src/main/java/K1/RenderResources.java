package K1;

import com.tortetor.seer.R;

public abstract class RenderResources {
	public static int IMAGE_RECTANGLE = R.drawable.IMAGE_RECTANGLE;
}
