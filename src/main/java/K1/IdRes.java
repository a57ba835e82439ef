package K1;

import com.tortetor.seer.R;

public abstract class IdRes {
	public static int CloseCloseButton = R.id.CloseCloseButton;
	public static int FragmentPrintDesign = R.id.FragmentPrintDesign;
	public static int FragmentEditPhotoScreen = R.id.FragmentEditPhotoScreen;
}
