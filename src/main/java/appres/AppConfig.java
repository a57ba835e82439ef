package appres;

import com.tortetor.seer.R;

public abstract class AppConfig {
	public static int primary = R.color.primary;
	public static int secondary = R.color.secondary;
}
