package resources;

import com.tortetor.seer.R;

public abstract class IdRes {
	public static int backButton = R.id.backButton;
	public static int menuButton = R.id.menuButton;
	public static int reportButton = R.id.reportButton;
	public static int printButton = R.id.printButton;
	public static int imageView = R.id.imageView;
	public static int definitionControl = R.id.definitionControl;
	public static int dataLimitToggle = R.id.dataLimitToggle;
	public static int dataLimitReasonCard = R.id.dataLimitReasonCard;
	public static int dataUsageContainer = R.id.dataUsageContainer;
	public static int dataLimitText = R.id.dataLimitText;
	public static int dataLimitSlider = R.id.dataLimitSlider;
	public static int usageLabel = R.id.usageLabel;
	public static int videoQualityDescription = R.id.videoQualityDescription;
	public static int o540PButton = R.id.o540PButton;
	public static int hd720PButton = R.id.hd720PButton;
	public static int hd1080PButton = R.id.hd1080PButton;
}
