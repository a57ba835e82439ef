package app.render;

/**
 * An RGBA colour for GL uniforms, each component 0..1. The int constructor takes 0..255 values.
 */
public class GlConstants {
    public static final GlConstants DEFAULT_COLOR = new GlConstants(1f, 1f, 1f, 1f);
    public static final GlConstants TINT_COLOR = new GlConstants(1f, 1f, 1f, 1f);
    public static final GlConstants NOISE_COLOR = new GlConstants(1f, 1f, 1f, 1f);
    /**
     * Red is 0, so VignetteRenderer's shader keeps all three channels (a red above 0 keeps only red).
     */
    public static final GlConstants DEFAULT_TINT = new GlConstants(0f, 0f, 0f, 0f);

    public float red, green, blue, alpha;

    public GlConstants(float red, float green, float blue, float alpha) {
        set(red, green, blue, alpha);
    }

    public GlConstants(int red, int green, int blue, int alpha) {
        this(red / 255f, green / 255f, blue / 255f, alpha / 255f);
    }

    public void set(float red, float green, float blue, float alpha) {
        this.red = red; this.green = green; this.blue = blue; this.alpha = alpha;
    }

    public float[] toArray() {
        return new float[]{red, green, blue, alpha};
    }
}
