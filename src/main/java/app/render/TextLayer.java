package app.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws text on a quad 2 units wide (its height follows the text's aspect), alpha blended. The
 * text is rendered into a bitmap with lines of at most maxLineLength characters, broken between
 * words when wrapMode is "word" and anywhere otherwise, on backgroundColor with padding pixels
 * around. setText only renders the bitmap; the next draw uploads it, so it may be called off the
 * GL thread. Constructor and draw need a current GL context on the calling thread.
 */
public class TextLayer {
    private final Typeface typeface;
    private final int maxLineLength;
    private final float textSize;
    private final int textColor;
    private final String wrapMode;
    private final int backgroundColor;
    private final int padding;
    private final boolean centered;

    private final float[] mvpMatrix = new float[16];
    /** Partial products kept apart, since multiplyMM's result must not overlap an operand. */
    private final float[] modelScaleMatrix = new float[16], viewModelMatrix = new float[16];
    private final float[] scaleMatrix = new float[16];
    /** Interleaved x, y, u, v; t is 0 at the top, where texImage2D puts the bitmap's first row. */
    private final FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private final int program;
    private final int positionHandle, texCoordHandle, mvpHandle, alphaHandle;
    private final int[] textureIds = new int[1];
    private volatile Bitmap pendingBitmap;

    public TextLayer(String text, Typeface typeface, int maxLineLength, float textSize, int textColor, String wrapMode, int backgroundColor, int padding, boolean centered, int style) {
        this.typeface = typeface;
        this.maxLineLength = maxLineLength;
        this.textSize = textSize;
        this.textColor = textColor;
        this.wrapMode = wrapMode;
        this.backgroundColor = backgroundColor;
        this.padding = padding;
        this.centered = centered;
        vertexBuffer.put(new float[]{-1f, 1f, 0f, 0f, 1f, 1f, 1f, 0f, -1f, -1f, 0f, 1f, 1f, -1f, 1f, 1f}).position(0);
        Matrix.setIdentityM(scaleMatrix, 0);
        program = GlUtils.createProgram("uniform mat4 uMVPMatrix;\nattribute vec4 aPosition;\nattribute vec2 aTexCoord;\nvarying vec2 vTexCoord;\nvoid main() {\n    vTexCoord = aTexCoord;\n    gl_Position = uMVPMatrix * aPosition;\n}\n",
                "precision mediump float;\nvarying vec2 vTexCoord;\nuniform sampler2D sTexture;\nuniform float uAlpha;\nvoid main() {\n    gl_FragColor = texture2D(sTexture, vTexCoord);\n    gl_FragColor.a *= uAlpha;\n}\n");
        GlUtils.checkGlError("glLinkProgram");
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        GlUtils.checkLocation(positionHandle, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
        GlUtils.checkLocation(texCoordHandle, "aTexCoord");
        mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        GlUtils.checkLocation(mvpHandle, "uMVPMatrix");
        alphaHandle = GLES20.glGetUniformLocation(program, "uAlpha");
        GLES20.glGenTextures(1, textureIds, 0);
        setText(text, style);
    }

    /**
     * style is a Typeface style (Typeface.BOLD, ITALIC ...) applied to the layer's typeface.
     */
    public void setText(String text, int style) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create(typeface, style));
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(centered ? Paint.Align.CENTER : Paint.Align.LEFT);
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String word : "word".equals(wrapMode) ? text.split(" ") : new String[]{text}) {
            String joined = line.isEmpty() ? word : line + " " + word;
            if (joined.length() > maxLineLength && !line.isEmpty()) {
                lines.add(line);
                joined = word;
            }
            // A word longer than a line, or any text when not wrapping by word, is cut into
            // maxLineLength pieces.
            while (joined.length() > maxLineLength) {
                lines.add(joined.substring(0, maxLineLength));
                joined = joined.substring(maxLineLength);
            }
            line = joined;
        }
        lines.add(line);
        float textWidth = 0f;
        for (String l : lines) {
            textWidth = Math.max(textWidth, paint.measureText(l));
        }
        float lineHeight = paint.getFontSpacing();
        int width = Math.max(1, (int) Math.ceil(textWidth) + 2 * padding);
        int height = Math.max(1, (int) Math.ceil(lineHeight * lines.size()) + 2 * padding);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backgroundColor);
        float x = centered ? width / 2f : padding;
        for (int i = 0; i < lines.size(); i++) {
            canvas.drawText(lines.get(i), x, padding + i * lineHeight - paint.ascent(), paint);
        }
        pendingBitmap = bitmap;
    }

    /**
     * Places the quad by projection × view × model; the caller's arrays are not written.
     */
    public void draw(float[] modelMatrix, float[] viewMatrix, float[] projectionMatrix, float alpha) {
        Bitmap bitmap = pendingBitmap;
        if (bitmap != null) {
            pendingBitmap = null;
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            GlUtils.checkGlError("texImage2D");
            // The quad keeps the bitmap's aspect: 2 units wide, height scaled to match.
            Matrix.setIdentityM(scaleMatrix, 0);
            Matrix.scaleM(scaleMatrix, 0, 1f, (float) bitmap.getHeight() / bitmap.getWidth(), 1f);
            bitmap.recycle();
        }
        Matrix.multiplyMM(modelScaleMatrix, 0, modelMatrix, 0, scaleMatrix, 0);
        Matrix.multiplyMM(viewModelMatrix, 0, viewMatrix, 0, modelScaleMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewModelMatrix, 0);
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
        GLES20.glUniform1f(alphaHandle, alpha);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtils.checkGlError("glDrawArrays");
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }
}
