package app.resource.ids;

import com.tortetor.seer.R;

public abstract class DrawableIds {
	public static int iconArabic = R.drawable.iconArabic;
	public static int iconChinese = R.drawable.iconChinese;
	public static int iconCroatian = R.drawable.iconCroatian;
	public static int iconCzech = R.drawable.iconCzech;
	public static int iconDanish = R.drawable.iconDanish;
	public static int iconDutch = R.drawable.iconDutch;
	public static int iconEnglish = R.drawable.iconEnglish;
	public static int iconEnglishAustralia = R.drawable.iconEnglishAustralia;
	public static int iconEnglishUs = R.drawable.iconEnglishUs;
	public static int iconFinnish = R.drawable.iconFinnish;
	public static int iconFrench = R.drawable.iconFrench;
	public static int iconGerman = R.drawable.iconGerman;
	public static int iconGreek = R.drawable.iconGreek;
	public static int iconHebrew = R.drawable.iconHebrew;
	public static int iconHindi = R.drawable.iconHindi;
	public static int iconHungarian = R.drawable.iconHungarian;
	public static int iconIndonesian = R.drawable.iconIndonesian;
	public static int iconItalian = R.drawable.iconItalian;
	public static int iconJapanese = R.drawable.iconJapanese;
	public static int iconKorean = R.drawable.iconKorean;
	public static int iconLocked = R.drawable.iconLocked;
	public static int iconMalaysian = R.drawable.iconMalaysian;
	public static int iconNorwegian = R.drawable.iconNorwegian;
	public static int iconPersian = R.drawable.iconPersian;
	public static int iconPolish = R.drawable.iconPolish;
	public static int iconPortuguese = R.drawable.iconPortuguese;
	public static int iconRomanian = R.drawable.iconRomanian;
	public static int iconRussian = R.drawable.iconRussian;
	public static int iconSelected = R.drawable.iconSelected;
	public static int iconSpanish = R.drawable.iconSpanish;
	public static int iconSwedish = R.drawable.iconSwedish;
	public static int iconTagalog = R.drawable.iconTagalog;
	public static int iconThai = R.drawable.iconThai;
	public static int iconTurkish = R.drawable.iconTurkish;
	public static int iconVietnamese = R.drawable.iconVietnamese;
	public static int checkboxChecked = R.drawable.checkboxChecked;
	public static int checkboxUnchecked = R.drawable.checkboxUnchecked;
	public static int plotDefault = R.drawable.plotDefault;
	public static int plotStarred = R.drawable.plotStarred;
	public static int plotSelected = R.drawable.plotSelected;
}
