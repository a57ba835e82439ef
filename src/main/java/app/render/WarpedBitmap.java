/*
 * Draws one bitmap as a textured quad covering clip space through a custom GLES 2.0 program whose
 * fragment shader pixelates, vignettes, tints and fades the image according to animOffset.
 * Construction compiles and links the program, looks up attribute and uniform locations, generates
 * one texture name and uploads a drawable's bitmap into it, so it must run on a thread with a
 * current GL context, as must every draw. Callers set animOffset and timeOffset through the
 * setters and call draw each frame, which combines the passed matrices with scaleMatrix and issues
 * a four-vertex triangle strip. GL errors after most calls surface as a RuntimeException from
 * GlUtils.checkGlError.
 */
package app.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;

import com.tortetor.utils.TorteTor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WarpedBitmap {

    /**
     * Corners of a square spanning -1..1 in x and y at z = 0, ordered top-left, top-right,
     * bottom-left, bottom-right, so GL_TRIANGLE_STRIP turns them into two triangles covering the
     * square.
     */
    private final static float[] VERTICES = {
            -1.0f, 1.0f, 0.0f,
            1.0f, 1.0f, 0.0f,
            -1.0f, -1.0f, 0.0f,
            1.0f, -1.0f, 0.0f,
    };

    /**
     * Paired with VERTICES by index; v = 0 sits at the top vertex, matching a bitmap uploaded by
     * GLUtils.texImage2D with its first row at v = 0, so the image appears upright.
     */
    private static final float TEX_COORDS[] = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * textureId stays -1 until setupProgram generates a name, and drawFrame returns without
     * drawing while it is negative.
     */
    private int[] textureIds = null;
    private int textureId = -1;

    /**
     * glVertexAttribPointer needs direct, native-order buffers; 4 bytes per float, and rewind
     * leaves the position at the first vertex.
     */
    private final Buffer vertexBuffer = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(VERTICES).rewind();
    private final Buffer texCoordBuffer = ByteBuffer.allocateDirect(TEX_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(TEX_COORDS).rewind();

    /**
     * Filled by setupProgram; a location of -1 means the linked program has no active variable of
     * that name, and drawFrame skips the optional uniforms in that case.
     */
    int program = -1;
    int positionHandle = -1;
    int texCoordHandle = -1;
    int mvpMatrixHandle = -1;
    int samplerHandle = -1;
    int colorHandle = -1;
    int alphaHandle = -1;
    int tintHandle = -1;
    int textureWidthHandle = -1;
    int textureHeightHandle = -1;
    int timeOffsetHandle = -1;
    int animOffsetHandle = -1;
    int scaleHandle = -1;

    /**
     * Pixel size of the last uploaded bitmap; the shader divides by both, so they must be set
     * before drawing.
     */
    int bitmapWidth = 0;
    int bitmapHeight = 0;
    final float[] scaleMatrix = new float[16];

    /**
     * Holds the last combined matrix; drawFrame replaces this reference on each call.
     */
    float[] mvpMatrix = new float[16];

    /**
     * Both start at 0, so draw does nothing until both setters have been given nonzero values.
     */
    float animOffset = 0;
    float timeOffset = 0;

    /**
     * Multiplied into each fragment's color at draw time.
     */
    GlConstants tint = GlConstants.DEFAULT_COLOR;

    /**
     * Both constructors issue GL calls immediately, so they need a current GL context.
     */
    public WarpedBitmap(int drawableRes, Context context){
        setupProgram();
        loadDrawable(drawableRes);
    }

    public WarpedBitmap(int drawableRes, GlConstants tint){
        setupProgram();
        loadDrawableTinted(drawableRes, tint);
    }

    /**
     * A fresh instance draws nothing: with animOffset 0.5 but timeOffset still 0 the call returns
     * without drawing.
     */
    public void draw(float[] mvpMatrix, float[] viewMatrix, float[] projectionMatrix) {
        if (animOffset != 0 && timeOffset != 0) {
            drawFrame(mvpMatrix, viewMatrix, projectionMatrix, animOffset, timeOffset);
        }
    }

    /**
     * The parameters shadow the fields, so the uniforms get these passed values, not the ones
     * stored by the setters.
     */
    public void drawFrame(float[] mvpMatrix, float[] viewMatrix, float[] projectionMatrix, float animOffset, float timeOffset) {
        if(textureId < 0){
            return;
        }

        // Builds projection × view × mvp × scale in this.mvpMatrix, in that order, each product in
        // its own array since multiplyMM's result must not overlap an operand; the caller's arrays
        // are not written.
        this.mvpMatrix = mvpMatrix.clone();
        float[] modelScale = new float[16], viewModelScale = new float[16];
        Matrix.multiplyMM(modelScale, 0, mvpMatrix, 0, scaleMatrix, 0);
        Matrix.multiplyMM(viewModelScale, 0, viewMatrix, 0, modelScale, 0);
        Matrix.multiplyMM(this.mvpMatrix, 0, projectionMatrix, 0, viewModelScale, 0);

        // Throws if an error is already pending from earlier GL work, before this method changes
        // any GL state.
        GlUtils.checkGlError("onDrawFrame start");

        GLES20.glUseProgram(program); // Add program to OpenGL environment
        // Blending by source alpha lets the shader's alphaAnimated factor fade the quad over
        // whatever is already drawn.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Activate and bind the texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Unit 0 matches sampler sTexture, whose value is left at its default of 0.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        // Pass the projection and view transformation to the shader
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, this.mvpMatrix, 0);
        GlUtils.checkGlError("glUniformMatrix4fv");

        // Prepare the vertex position data
        GLES20.glEnableVertexAttribArray(positionHandle);
        GlUtils.checkGlError("glEnableVertexAttribArray positionHandle");
        // glVertexAttribPointer reads from the buffer's current position, so it is reset first.
        vertexBuffer.position(0);
        // Three floats per vertex, giving a 12-byte stride.
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer);

        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GlUtils.checkGlError("glEnableVertexAttribArray textureCoordHandle");
        // Prepare the texturecoordinates
        texCoordBuffer.position(0);
        // Two floats per vertex, giving an 8-byte stride.
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, texCoordBuffer);
        GlUtils.checkGlError("glVertexAttribPointer positionHandle");

        GLES20.glUniform4f(colorHandle, tint.red, tint.green, tint.blue, tint.alpha);
        if(alphaHandle >= 0){
            GLES20.glUniform1f(alphaHandle, 1.0f);
            GlUtils.checkGlError("glUniform1f");
        }
        if(tintHandle >= 0){
            GLES20.glUniform4fv(tintHandle, 1, tint.toArray(), 0);
            GlUtils.checkGlError("glUniform4fv");
        }
        // Sent only when both exist, since the shader computes pixel steps from width and height
        // together.
        if(textureWidthHandle >= 0 && textureHeightHandle >= 0){
            GLES20.glUniform1f(textureWidthHandle, bitmapWidth);
            GlUtils.checkGlError("glUniform1f");
            GLES20.glUniform1f(textureHeightHandle, bitmapHeight);
            GlUtils.checkGlError("glUniform1f");
        }

        if(animOffsetHandle >= 0){
            GLES20.glUniform1f(animOffsetHandle, animOffset);
            GlUtils.checkGlError("glUniform1f");
        }

        if(scaleHandle >= 0){
            // scale receives timeOffset divided by 45; for example timeOffset 90 gives 2.0.
            GLES20.glUniform1f(scaleHandle, timeOffset / 45.0f);
            GlUtils.checkGlError("glUniform1f");
        }

        if(timeOffsetHandle >= 0){
            GLES20.glUniform1f(timeOffsetHandle, timeOffset);
            GlUtils.checkGlError("glUniform1f");
        }

        // Four vertices in a strip form the two triangles of the square.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtils.checkGlError("glDrawArrays");

        // Disabling the arrays and unbinding the texture and program returns those bindings to
        // their defaults, so later draws by other code don't inherit them.
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);


    }

    /**
     * Must run once before any upload or draw, since it creates the program, the locations and the
     * texture name that the other methods use.
     */
    public void setupProgram(){

        // Passes texture coordinates through unchanged and places each vertex with uMVPMatrix.
        int vertexShader = GlUtils.compileShader(GLES20.GL_VERTEX_SHADER, "uniform mat4 uMVPMatrix;\n" + //
                "attribute vec4 aPosition;\n" + //
                "attribute vec4 aTextureCoord;\n" + //
                "varying vec2 vTextureCoord;\n" + //
                "void main() {\n" + //
                "    gl_Position = uMVPMatrix * aPosition;\n" + //
                "    vTextureCoord = aTextureCoord.xy;\n" + //
                "}\n");
        // strength = max(6 * (0.6 - animOffset), 1): at animOffset 0 it is 3.6, snapping samples
        // to blocks of about 3.6 texels, and from about 0.433 upward it is 1. Texture alpha is
        // replaced by 1.0. The vignette is 30 * uv.x(1-uv.y) * uv.y(1-uv.x), which is 1.875 at the
        // center and 0 at the edges. Alpha is then scaled by 0.99 * min(animOffset / 0.7, 1) +
        // 0.01, rising from 0.01 at 0 to 1.0 at 0.7.
        String fragmentShaderCode = "" +  //
                "precision mediump float;\n" +  //
                "varying vec2 vTextureCoord;\n" +  //
                "uniform sampler2D sTexture;\n" +  //
                "uniform vec4 tint; \n" + //
                "uniform float alpha;\n" + //
                "uniform float textureWidth;\n" + //
                "uniform float textureHeight;\n" + //
                "uniform float animOffset;\n" + //
                "uniform float timeOffset;\n" + //
                "uniform float scale;\n" + //
                "" +  //
                "const float PI = 3.1415926535897932;\n" +  //
                "const float angle = 7.0; \n" +  //
                "const int steps = 8; \n" +  //
                "const float speed_x = 0.1; \n" +  //
                "const float speed_y = 0.1; \n" +  //
                "const float frequency = 6.0; \n" +  //
                "const float emboss = 0.5; \n" +  //
                "const float delta = 60.0; \n" + //
                "void main() {\n" +  //
                "    vec2 offset = vTextureCoord;\n" +  //
                "    vec2 textureSize = vec2(textureWidth,textureHeight);\n" +  //
                "    float resolution = textureWidth/textureHeight;\n" +  //
                "    float xPixel = (1.0 / textureWidth)*3.0;\n" +  //
                "    float yPixel = (1.0 / textureHeight)*2.0;\n" +  //
                "    float max_strength = 6.0;\n" +  //
                "    float strength = max(max_strength*(0.6-animOffset),1.0);\n" + //
                "    float coord_x = floor(((offset.x)*textureWidth/strength))/textureWidth*strength;\n" +  //
                "    float coord_y = floor(((offset.y)*textureHeight/strength))/textureHeight*strength;\n" +  //
                "    vec2 distortedPosition = vec2(coord_x, coord_y);\n" +  //
                "    gl_FragColor = vec4(texture2D(sTexture, distortedPosition).xyz,1.0);" +  //
                "    vec2 uv = offset;\n" +  //
                "    uv *=  1.0 - uv.yx;\n" +  //
                "    float vig = uv.x*uv.y * 30.0; \n" +  //
                "    vig = pow(vig, 0.99); \n" + //
                "    gl_FragColor = gl_FragColor*vig*tint;\n" +  //
                "    float alphaAnimated = (1.0-0.01)*(min(animOffset/0.7,1.0))+0.01;\n" +  //
                "    gl_FragColor.a *= alphaAnimated;\n" +  //
                "}\n";
        // A shader that fails to compile comes back as 0, and attaching 0 raises a GL error that
        // checkGlError turns into an exception.
        int fragmentShader = GlUtils.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
        program = GLES20.glCreateProgram();
        GlUtils.checkGlError("glCreateProgram");
        GLES20.glAttachShader(program, vertexShader);
        GlUtils.checkGlError("glAttachShader");
        GLES20.glAttachShader(program, fragmentShader);
        GlUtils.checkGlError("glAttachShader");
        GLES20.glLinkProgram(program);
        GlUtils.checkGlError("glLinkProgram");
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        GlUtils.checkGlError("glGetProgramiv");
        // GL_FALSE (0) means linking failed.
        if (linkStatus[0] <= 0) {
            throw new RuntimeException("Error linking program for GLESText");
        }
        // Attribute locations are used without a range check, so both attributes must stay in the
        // vertex shader.
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        GlUtils.checkGlError("glGetAttribLocation aPosition");

        texCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
        GlUtils.checkGlError("glGetAttribLocation aTextureCoord");

        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        GlUtils.checkGlError("glGetUniformLocation uMVPMatrix");

        samplerHandle = GLES20.glGetUniformLocation(program, "sTexture");
        GlUtils.checkGlError("glGetUniformLocation sTexture");

        colorHandle = GLES20.glGetUniformLocation(program, "colorIn");
        GlUtils.checkGlError("glGetAttribLocation maskColorHandle");

        // Optional uniforms are not checked here; any that are absent yield -1, which drawFrame
        // tests before setting them.
        tintHandle = GLES20.glGetUniformLocation(program, "tint");
        textureWidthHandle = GLES20.glGetUniformLocation(program, "textureWidth");
        textureHeightHandle = GLES20.glGetUniformLocation(program, "textureHeight");
        timeOffsetHandle = GLES20.glGetUniformLocation(program, "timeOffset");
        animOffsetHandle = GLES20.glGetUniformLocation(program, "animOffset");
        scaleHandle = GLES20.glGetUniformLocation(program, "scale");
        alphaHandle = GLES20.glGetUniformLocation(program, "alpha");


        // Create our texture.
        textureIds = new int[1];
        // Only the name is created; uploadBitmap allocates its storage.
        GLES20.glGenTextures(1, textureIds, 0);
        GlUtils.checkGlError("glGenTextures");
        textureId = textureIds[0];

    }

    public void setAnimOffset(float animOffset){
        this.animOffset = animOffset;
    }

    public void setTimeOffset(float timeOffset){
        this.timeOffset = timeOffset;
    }

    /**
     * Replaces the texture's contents and size; the bitmap's width and height feed the
     * textureWidth and textureHeight uniforms.
     */
    public void uploadBitmap(Bitmap bitmap) {
        GLES20.glUseProgram(program);
        GlUtils.checkGlError("glUseProgram");

        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GlUtils.checkGlError("glBindTexture");
        // Linear filtering with no mipmap mode means the texture is complete with only level 0.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

        // Clamp texture to edge
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtils.checkGlError("glTexParameterf");

        // Level 0, no border; GLUtils picks format and type from the bitmap.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GlUtils.checkGlError("texImage2D");

        // Leaves scaleMatrix as identity, since the scale factors are all 1.
        Matrix.setIdentityM(scaleMatrix, 0);
        Matrix.scaleM(scaleMatrix, 0, 1.0f, 1.0f, 1.0f);
        Log.e("GLESWarpedBitmap", "New bitmap set, size: "+ bitmapWidth +"x"+ bitmapHeight);
    }


    /**
     * Uses a BitmapDrawable's own bitmap directly; any other drawable is rasterized at its
     * intrinsic size into a new ARGB_8888 bitmap, which requires that size to be positive.
     */
    public void loadDrawable(int id){
        Drawable drawable = AppCompatResources.getDrawable(TorteTor.getInstance().getApplicationContext(), id);
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmap = bitmapDrawable.getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        uploadBitmap(bitmap);
    }

    /**
     * Stores the tint before uploading; it takes effect at the next draw.
     */
    public void loadDrawableTinted(int id, GlConstants color){
        tint = color;
        loadDrawable(id);
    }

}
