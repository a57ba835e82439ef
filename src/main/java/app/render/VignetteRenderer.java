/*
 * Draws an uploaded RGBA frame as a full-screen textured quad, darkened toward its edges by a
 * vignette and optionally reduced to its red channel by a tint. The constructor compiles and links
 * the shader program, looks up its handles and resets the matrices, so it needs a current GL
 * context. uploadFrame creates the texture on first use and replaces its pixels on each call, and
 * it also sets the alpha that draw uses. alpha starts at 0, so draw does nothing until a frame has
 * been uploaded with a nonzero alpha. The model-view-projection matrix is identity by default and
 * can be replaced with setMatrices or computeMvp.
 */
package app.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class VignetteRenderer {
    float alpha = 0.0f;
    int textureId = -1;
    float[] viewMatrix = new float[16];
    float[] projectionMatrix = new float[16];
    final float[] mvpMatrix = new float[16];
    final float[] projectionViewMatrix = new float[16];
    final float[] stMatrix = new float[16];
    final int[] textureIdBuffer = new int[1];
    boolean textureAllocated = false;
    int frameCount = 0;
    int uMvpMatrixHandle;
    int uStMatrixHandle;
    int aPositionHandle;
    int aTextureCoordHandle;
    int tintHandle;
    int alphaHandle;
    boolean handlesReady = false;
    private final int program;
    /**
     * 80 bytes holds 4 vertices × 5 floats × 4 bytes, which is why draw uses a stride of 20 bytes.
     */
    private final FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(80).order(ByteOrder.nativeOrder()).asFloatBuffer();

    public VignetteRenderer(int width, int height ) {
        // Full-screen triangle strip quad, interleaved as x, y, z, u, v
        this.vertexBuffer.put(new float[]{-1.0f, -1.0f, 0.0f, 0.0f, 0.0f, 1.0f, -1.0f, 0.0f, 1.0f, 0.0f, -1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f});
        this.vertexBuffer.position(0);
        int vertexShader = GlUtils.compileShader(GLES20.GL_VERTEX_SHADER, "uniform mat4 uMVPMatrix;\nuniform mat4 uSTMatrix;\nattribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nvarying vec2 vTextureCoord;\nvoid main() {\n    gl_Position = uMVPMatrix * aPosition;\n    vTextureCoord = (uSTMatrix*aTextureCoord).xy;\n}\n");
        // The shader computes the vignette from u(1 − v) · v(1 − u) · 50 raised to the power 0.7.
        // At the center this is (0.25 · 0.25 · 50)^0.7 ≈ 2.2, and it falls to 0 at the edges.
        // Because alpha is set to 1 and then scaled by this value, edges also become transparent.
        // A tint with red above 0 keeps only the red channel, scaled by that red value.
        int fragmentShader = GlUtils.compileShader(GLES20.GL_FRAGMENT_SHADER, "precision mediump float;\nvarying vec2 vTextureCoord;\nuniform sampler2D sTexture;\nuniform vec4 tint; \nuniform float alpha;\nvoid main() {\n    gl_FragColor = texture2D(sTexture, vTextureCoord);\n   vec2 uv = vTextureCoord;\n   uv *= 1.0 - uv.yx;\n   float vig = uv.x*uv.y * 50.0;\n   vig = pow(vig, 0.70); \n   gl_FragColor = vec4(gl_FragColor.r, gl_FragColor.g, gl_FragColor.b, 1.0);\nif (tint.r > 0.0) { \n    gl_FragColor.r = gl_FragColor.r * tint.r; \n    gl_FragColor.g = 0.0; \n    gl_FragColor.b = 0.0; \n} \n   gl_FragColor = gl_FragColor*vig;\n   gl_FragColor.a = alpha * gl_FragColor.a;\n}\n");
        this.program = GLES20.glCreateProgram();
        GLES20.glAttachShader(this.program, vertexShader);
        GlUtils.checkGlError("glAttachShader");
        GLES20.glAttachShader(this.program, fragmentShader);
        GlUtils.checkGlError("glAttachShader");
        GLES20.glLinkProgram(this.program);
        GlUtils.checkGlError("glLinkProgram");
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(this.program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // The handles are fetched here, so draw only looks them up again if handlesReady is false
        // and the program id is positive.
        fetchHandles();
        resetMatrices();
    }

    private void fetchHandles() {
        this.aPositionHandle = GLES20.glGetAttribLocation(this.program, "aPosition");
        GlUtils.checkLocation(this.aPositionHandle, "aPosition");
        this.aTextureCoordHandle = GLES20.glGetAttribLocation(this.program, "aTextureCoord");
        GlUtils.checkLocation(this.aTextureCoordHandle, "aTextureCoord");
        this.uMvpMatrixHandle = GLES20.glGetUniformLocation(this.program, "uMVPMatrix");
        GlUtils.checkLocation(this.uMvpMatrixHandle, "uMVPMatrix");
        this.uStMatrixHandle = GLES20.glGetUniformLocation(this.program, "uSTMatrix");
        GlUtils.checkLocation(this.uStMatrixHandle, "uSTMatrix");
        this.tintHandle = GLES20.glGetUniformLocation(this.program, "tint");
        GlUtils.checkLocation(this.tintHandle, "tint");
        this.alphaHandle = GLES20.glGetUniformLocation(this.program, "alpha");
        GlUtils.checkLocation(this.alphaHandle, "alpha");
        this.handlesReady = true;
    }

    /**
     * Skips drawing entirely while alpha is 0, which avoids binding a texture that has not been
     * allocated yet.
     */
    public void draw(GlConstants tint) {
        if (this.alpha == 0.0f) {
            return;
        }
        if (!this.handlesReady) {
            if (this.program <= 0) {
                return;
            }
            fetchHandles();
        }
        GlUtils.checkGlError("onDrawFrame start");
        GLES20.glUseProgram(this.program);
        // If checkGlError throws here, the frame is skipped instead of continuing with a program
        // that is not in use.
        try {
            GlUtils.checkGlError("glUseProgram");
        } catch (Exception e) {
            return;
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        // Color and alpha blend the same way, with standard source-over weights based on the
        // source alpha.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
        this.vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(this.aPositionHandle, 3, GLES20.GL_FLOAT, false, 20, this.vertexBuffer);
        GlUtils.checkGlError("glVertexAttribPointer maPosition");
        GLES20.glEnableVertexAttribArray(this.aPositionHandle);
        GlUtils.checkGlError("glEnableVertexAttribArray maPositionHandle");
        // Moving the buffer to float index 3 makes the texture-coordinate attribute start at the
        // u, v pair of the first vertex, using the same 20-byte stride.
        this.vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(this.aTextureCoordHandle, 2, GLES20.GL_FLOAT, false, 20, this.vertexBuffer);
        GlUtils.checkGlError("glVertexAttribPointer maTextureHandle");
        GLES20.glEnableVertexAttribArray(this.aTextureCoordHandle);
        GlUtils.checkGlError("glEnableVertexAttribArray maTextureHandle");
        GLES20.glUniformMatrix4fv(this.uMvpMatrixHandle, 1, false, this.mvpMatrix, 0);
        GlUtils.checkGlError("glUniformMatrix4fv");
        GLES20.glUniformMatrix4fv(this.uStMatrixHandle, 1, false, this.stMatrix, 0);
        GlUtils.checkGlError("glUniformMatrix4fv");
        GLES20.glUniform1f(this.alphaHandle, this.alpha);
        GlUtils.checkGlError("glUniform1f");
        // A null tint falls back to GlConstants.DEFAULT_TINT.
        if (tint != null) {
            GLES20.glUniform4fv(this.tintHandle, 1, tint.toArray(), 0);
        } else {
            GLES20.glUniform4fv(this.tintHandle, 1, GlConstants.DEFAULT_TINT.toArray(), 0);
        }
        GlUtils.checkGlError("glUniform4fv");
        // As a triangle strip, the four vertices form the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtils.checkGlError("glDrawArrays");
        // Unbinding leaves texture unit 0 clear for whatever draws next.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Replaces the current mvpMatrix, so later plain draw calls keep using this model's product
     * until the matrices are set again.
     */
    public void drawWithMatrices(float[] model, float[] view, float[] projection, GlConstants tint) {
        computeMvp(model, view, projection);
        draw(tint);
    }

    /**
     * The caller's arrays are kept by reference, so resetMatrices later writes identity into those
     * same arrays. The resulting mvpMatrix is projection × view with no model matrix.
     */
    public void setMatrices(float[] view, float[] projection) {
        this.viewMatrix = view;
        this.projectionMatrix = projection;
        Matrix.multiplyMM(this.mvpMatrix, 0, this.projectionMatrix, 0, this.viewMatrix, 0);
    }

    /**
     * The result is projection × view × model; projection × view is kept apart first, since
     * multiplyMM's result must not overlap an operand.
     */
    public void computeMvp(float[] model, float[] view, float[] projection) {
        Matrix.multiplyMM(this.projectionViewMatrix, 0, projection, 0, view, 0);
        Matrix.multiplyMM(this.mvpMatrix, 0, this.projectionViewMatrix, 0, model, 0);
    }

    public void resetMatrices() {
        Matrix.setIdentityM(this.projectionMatrix, 0);
        Matrix.setIdentityM(this.viewMatrix, 0);
        Matrix.setIdentityM(this.mvpMatrix, 0);
        Matrix.setIdentityM(this.stMatrix, 0);
        // Flip texture coordinates vertically
        float[] st = this.stMatrix;
        // With st[5] = −1 and st[13] = 1, the matrix maps v to 1 − v, e.g. v = 0 samples the top
        // row. This flips the image vertically.
        st[5] = -st[5];
        st[13] = 1.0f - st[13];
    }

    /**
     * The first call fixes the texture size at width × height through glTexImage2D with no data.
     * Later calls only overwrite pixels from the origin, so later frames must fit within that
     * first size. frame must hold width × height × 4 RGBA bytes.
     */
    public void uploadFrame(ByteBuffer frame, float alpha, int width, int height) {
        if (!this.textureAllocated) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glGenTextures(1, this.textureIdBuffer, 0);
            this.textureId = this.textureIdBuffer[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            this.textureAllocated = true;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
        // Rewinding makes the upload start at byte 0 even if the caller has already read from or
        // written to the buffer.
        frame.rewind();
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, frame);
        // The alpha stored here is what draw checks and passes to the shader, so an upload with
        // alpha 0 hides the quad.
        this.alpha = alpha;
        this.frameCount++;
    }
}
