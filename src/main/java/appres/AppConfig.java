package appres;

import com.tortetor.seer.R;

/**
 * The app's primary and secondary colours, handed to TorteTor at start-up.
 */
public abstract class AppConfig {

	public static int primary = R.color.primary;
	public static int secondary = R.color.secondary;
}
