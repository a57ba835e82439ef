package app.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a circular gauge on the -1..1 quad: a ring (ring = true) or a filled disc, swept clockwise
 * from the quad's +x axis through progress of a full turn (1 draws the whole circle), with a soft
 * edge of glow quad units fading to transparent (0 gives a hard edge). Alpha blended; needs a
 * current GL context on the calling thread.
 */
public class GlowLayer {
    /** Width of the ring band in quad units. */
    private static final float RING_WIDTH = 0.1f;

    private final float[] mvpMatrix = new float[16];
    /** View × model kept apart, since multiplyMM's result must not overlap an operand. */
    private final float[] viewModelMatrix = new float[16];
    private final FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private final float innerRadius, outerRadius, glow;
    private final int program;
    private final int positionHandle, mvpHandle, colorHandle, progressHandle, innerHandle, outerHandle, glowHandle;

    public GlowLayer(boolean ring, float glow) {
        this.glow = glow;
        // The soft edge must fit inside the quad, so the shape ends glow short of radius 1.
        this.outerRadius = 1.0f - glow;
        this.innerRadius = ring ? this.outerRadius - RING_WIDTH : 0.0f;
        vertexBuffer.put(new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f}).position(0);
        // d is how far a point lies outside the band inner..outer; the swept fraction is the
        // clockwise angle from +x as a share of a full turn.
        program = GlUtils.createProgram("uniform mat4 uMVPMatrix;\nattribute vec4 aPosition;\nvarying vec2 vPos;\nvoid main() {\n    vPos = aPosition.xy;\n    gl_Position = uMVPMatrix * aPosition;\n}\n",
                "precision mediump float;\nvarying vec2 vPos;\nuniform vec4 uColor;\nuniform float uProgress;\nuniform float uInner;\nuniform float uOuter;\nuniform float uGlow;\nvoid main() {\n    float r = length(vPos);\n    float d = max(uInner - r, r - uOuter);\n    float a = d <= 0.0 ? 1.0 : clamp(1.0 - d / max(uGlow, 0.0001), 0.0, 1.0);\n    float turn = fract(-atan(vPos.y, vPos.x) / 6.2831853);\n    if (turn > uProgress) {\n        a = 0.0;\n    }\n    gl_FragColor = vec4(uColor.rgb, uColor.a * a);\n}\n");
        GlUtils.checkGlError("glLinkProgram");
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        GlUtils.checkLocation(positionHandle, "aPosition");
        mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        GlUtils.checkLocation(mvpHandle, "uMVPMatrix");
        colorHandle = GLES20.glGetUniformLocation(program, "uColor");
        progressHandle = GLES20.glGetUniformLocation(program, "uProgress");
        innerHandle = GLES20.glGetUniformLocation(program, "uInner");
        outerHandle = GLES20.glGetUniformLocation(program, "uOuter");
        glowHandle = GLES20.glGetUniformLocation(program, "uGlow");
    }

    /**
     * Places the quad by projection × view × model; the caller's arrays are not written.
     */
    public void draw(float[] modelMatrix, float[] viewMatrix, float[] projectionMatrix, GlConstants color, float progress) {
        Matrix.multiplyMM(viewModelMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewModelMatrix, 0);
        GLES20.glUseProgram(program);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
        GLES20.glUniform4fv(colorHandle, 1, color.toArray(), 0);
        GLES20.glUniform1f(progressHandle, progress);
        GLES20.glUniform1f(innerHandle, innerRadius);
        GLES20.glUniform1f(outerHandle, outerRadius);
        GLES20.glUniform1f(glowHandle, glow);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtils.checkGlError("glDrawArrays");
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glUseProgram(0);
    }
}
