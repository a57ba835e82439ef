package appres;

import com.tortetor.seer.R;

/**
 * Raw resource ids of the app, named as the resources (stands for the generated R).
 */
public abstract class RawIds {

	public static int alertSound = R.raw.alertSound;
}
