package settings;

/**
 * Layout of recorded videos, stored by name in the string pref "videoLayout".
 */
public final class LayoutSettings {
    public enum VideoLayout { DEFAULT, TIKTOK, INSTA_REELS }
}
