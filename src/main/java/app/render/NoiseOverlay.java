package app.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws animated random grain over a full quad, tinted by a colour and scaled by brightness, alpha
 * blended over what is already drawn. Needs a current GL context on the calling thread.
 */
public class NoiseOverlay {
    /** Strength of the grain: 0 draws nothing visible, 1 draws full-strength grain. */
    public float brightness = 0.1f;

    private final float[] mvpMatrix = new float[16];
    private final FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private final int program;
    private final int positionHandle, mvpHandle, colorHandle, timeHandle, grainHandle, brightnessHandle;
    private float time = 0f;

    public NoiseOverlay() {
        vertexBuffer.put(new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f}).position(0);
        Matrix.setIdentityM(mvpMatrix, 0);
        // One random value per grain cell (grain pixels wide), reseeded by time on every draw.
        program = GlUtils.createProgram("uniform mat4 uMVPMatrix;\nattribute vec4 aPosition;\nvoid main() {\n    gl_Position = uMVPMatrix * aPosition;\n}\n",
                "precision mediump float;\nuniform vec4 uColor;\nuniform float uTime;\nuniform float uGrain;\nuniform float uBrightness;\nfloat rand(vec2 co) {\n    return fract(sin(dot(co, vec2(12.9898, 78.233))) * 43758.5453);\n}\nvoid main() {\n    vec2 cell = floor(gl_FragCoord.xy / max(uGrain, 1.0));\n    float n = rand(cell * 0.0137 + vec2(fract(uTime) * 97.0, fract(uTime * 3.1) * 53.0));\n    gl_FragColor = vec4(uColor.rgb * n, uColor.a * n * uBrightness);\n}\n");
        GlUtils.checkGlError("glLinkProgram");
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        GlUtils.checkLocation(positionHandle, "aPosition");
        mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        GlUtils.checkLocation(mvpHandle, "uMVPMatrix");
        colorHandle = GLES20.glGetUniformLocation(program, "uColor");
        timeHandle = GLES20.glGetUniformLocation(program, "uTime");
        grainHandle = GLES20.glGetUniformLocation(program, "uGrain");
        brightnessHandle = GLES20.glGetUniformLocation(program, "uBrightness");
    }

    /**
     * The quad is placed by projection × view, like VignetteRenderer.setMatrices.
     */
    public void setMatrices(float[] view, float[] projection) {
        Matrix.multiplyMM(mvpMatrix, 0, projection, 0, view, 0);
    }

    /**
     * grain is the cell size in pixels; speed is how far the random seed moves per draw.
     */
    public void draw(float grain, float speed, GlConstants color) {
        time += speed;
        GLES20.glUseProgram(program);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
        GLES20.glUniform4fv(colorHandle, 1, color.toArray(), 0);
        GLES20.glUniform1f(timeHandle, time);
        GLES20.glUniform1f(grainHandle, grain);
        GLES20.glUniform1f(brightnessHandle, brightness);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtils.checkGlError("glDrawArrays");
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glUseProgram(0);
    }
}
