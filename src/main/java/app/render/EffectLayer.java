package app.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws one drawable on the -1..1 quad, multiplied by a colour, alpha blended. Effect 0 shows it
 * steadily; any other effect makes its alpha pulse between half and full once a second. Needs a
 * current GL context on the calling thread.
 */
public class EffectLayer {
    private final float[] mvpMatrix = new float[16];
    /** View × model kept apart, since multiplyMM's result must not overlap an operand. */
    private final float[] viewModelMatrix = new float[16];
    /** Interleaved x, y, u, v; t is 0 at the top, where texImage2D puts the bitmap's first row. */
    private final FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private final int program;
    private final int positionHandle, texCoordHandle, mvpHandle, colorHandle;
    private final int[] textureIds = new int[1];
    private int effectType = 0;
    private GlConstants color = GlConstants.DEFAULT_COLOR;

    public EffectLayer(int drawableRes, Context context) {
        vertexBuffer.put(new float[]{-1f, 1f, 0f, 0f, 1f, 1f, 1f, 0f, -1f, -1f, 0f, 1f, 1f, -1f, 1f, 1f}).position(0);
        program = GlUtils.createProgram("uniform mat4 uMVPMatrix;\nattribute vec4 aPosition;\nattribute vec2 aTexCoord;\nvarying vec2 vTexCoord;\nvoid main() {\n    vTexCoord = aTexCoord;\n    gl_Position = uMVPMatrix * aPosition;\n}\n",
                "precision mediump float;\nvarying vec2 vTexCoord;\nuniform sampler2D sTexture;\nuniform vec4 uColor;\nvoid main() {\n    gl_FragColor = texture2D(sTexture, vTexCoord) * uColor;\n}\n");
        GlUtils.checkGlError("glLinkProgram");
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        GlUtils.checkLocation(positionHandle, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
        GlUtils.checkLocation(texCoordHandle, "aTexCoord");
        mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        GlUtils.checkLocation(mvpHandle, "uMVPMatrix");
        colorHandle = GLES20.glGetUniformLocation(program, "uColor");

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableRes);
        GLES20.glGenTextures(1, textureIds, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        // Linear filtering without mipmaps and clamp-to-edge, as ES2 needs for any bitmap size.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GlUtils.checkGlError("texImage2D");
        bitmap.recycle();
    }

    public void setEffect(int effectType, GlConstants color) {
        this.effectType = effectType;
        this.color = color;
    }

    /**
     * Places the quad by projection × view × model; the caller's arrays are not written.
     */
    public void draw(float[] modelMatrix, float[] viewMatrix, float[] projectionMatrix) {
        Matrix.multiplyMM(viewModelMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewModelMatrix, 0);
        float[] rgba = color.toArray();
        if (effectType != 0) {
            rgba[3] *= 0.75f + 0.25f * (float) Math.sin(SystemClock.uptimeMillis() * 2.0 * Math.PI / 1000.0);
        }
        GLES20.glUseProgram(program);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        vertexBuffer.position(2);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
        GLES20.glUniform4fv(colorHandle, 1, rgba, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtils.checkGlError("glDrawArrays");
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }
}
