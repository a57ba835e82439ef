package appres;

import com.tortetor.seer.R;

public abstract class RawIds {
	public static int alertSound = R.raw.alertSound;
}
