package render;

import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole viewport (a -1..1 quad with identity MVP) through a
 * ShaderProgram.
 */
public class EffectFilter {
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    private static final float[] TEX_COORDS_MIRRORED = {1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f};

    private final FloatBuffer vertices = floatBuffer(VERTICES);
    private final FloatBuffer texCoords = floatBuffer(TEX_COORDS);
    private final FloatBuffer texCoordsMirrored = floatBuffer(TEX_COORDS_MIRRORED);
    private final float[] identity = new float[16];
    private ShaderProgram program;
    private boolean mirrored;

    public EffectFilter(ShaderProgram program) {
        this.program = program;
        Matrix.setIdentityM(identity, 0);
    }

    static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public ShaderProgram getProgram() {
        return program;
    }

    /**
     * Releases the current program and draws with the new one from now on.
     */
    public void changeProgram(ShaderProgram newProgram) {
        program.release();
        program = newProgram;
    }

    /**
     * Mirrored draws the texture flipped left to right.
     */
    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    /**
     * A texture of the kind the program samples (external OES for the camera).
     */
    public int createTexture() {
        return program.createTexture();
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        program.draw(identity, vertices, mirrored ? texCoordsMirrored : texCoords, 4, texMatrix, textureId);
    }

    /**
     * doGlCleanup deletes the program, which needs its context current; without it the program
     * is only dropped (its context is going away).
     */
    public void release(boolean doGlCleanup) {
        if (program != null) {
            if (doGlCleanup) program.release();
            program = null;
        }
    }
}
