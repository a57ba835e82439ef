package app.render;

public final class MatrixUtils {
    /** The 4x4 identity; callers read it and must not write it. */
    public static final float[] identity = {1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f};

    private MatrixUtils() {
    }
}
