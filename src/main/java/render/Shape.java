package render;

import java.nio.FloatBuffer;

/**
 * Vertices of a shape centred on the origin, one unit wide and high, with texture coordinates
 * that show a bitmap upright (its first row at the top).
 */
public class Shape {
    public enum ShapeType {
        RECTANGLE
    }

    private static final float[] RECTANGLE_VERTICES = {-0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f};
    private static final float[] RECTANGLE_TEX_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    final FloatBuffer vertices;
    final FloatBuffer texCoords;
    final int vertexCount;

    public Shape(ShapeType type) {
        vertices = EffectFilter.floatBuffer(RECTANGLE_VERTICES);
        texCoords = EffectFilter.floatBuffer(RECTANGLE_TEX_COORDS);
        vertexCount = RECTANGLE_VERTICES.length / 2;
    }
}
