package seerres;

import com.tortetor.seer.R;

public abstract class IdRes {
	public static int idpSeekBar = R.id.idpSeekBar;
	public static int lensDistanceSeekBar = R.id.lensDistanceSeekBar;
	public static int lensVerticalSeekBar = R.id.lensVerticalSeekBar;
	public static int k1SeekBar = R.id.k1SeekBar;
	public static int k2SeekBar = R.id.k2SeekBar;
	public static int idpField = R.id.idpField;
	public static int lensDistanceField = R.id.lensDistanceField;
	public static int lensVerticalField = R.id.lensVerticalField;
	public static int k1Field = R.id.k1Field;
	public static int k2Field = R.id.k2Field;
	public static int helperPanel = R.id.helperPanel;
	public static int helperTitle = R.id.helperTitle;
	public static int helperDescription = R.id.helperDescription;
	public static int helperImage = R.id.helperImage;
	public static int idpHelpButton = R.id.idpHelpButton;
	public static int lensScreenDistanceHelpButton = R.id.lensScreenDistanceHelpButton;
	public static int lensVerticalAlignmentHelpButton = R.id.lensVerticalAlignmentHelpButton;
	public static int k1HelpButton = R.id.k1HelpButton;
	public static int k2HelpButton = R.id.k2HelpButton;
	public static int buyButton = R.id.buyButton;
	public static int closeButton = R.id.closeButton;
}
