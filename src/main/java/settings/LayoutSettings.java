package settings;

/**
 * The layouts a recording can take: stored by name as the "videoLayout" setting.
 */
public final class LayoutSettings {
    public enum VideoLayout {
        DEFAULT, TIKTOK, INSTA_REELS
    }

    private LayoutSettings() {
    }
}
