/*
 * Compiles one vertex shader, shared by every look, with a fragment shader chosen by ShaderType,
 * and looks up its attribute and uniform locations once. createTexture makes a texture of the
 * matching target, and draw binds it, uploads both matrices and the relief settings, and draws a
 * triangle strip. All of this issues GL calls, so construction, drawing and release must run on
 * the thread whose context is current, and textures drawn must match the type: 2D for TEXTURE_2D,
 * external OES for every other type.
 */
package render;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import app.render.GlUtils;

/**
 * One GL program for one look: plain 2D sampling (the logo), plain camera (OES) sampling, and the
 * five camera effects. Needs a current GL context.
 */
public class ShaderProgram {
    /**
     * TEXTURE_EXT has no case of its own; it reaches the plain camera shader through the switch's
     * default.
     */
    public enum ShaderType {
        TEXTURE_2D, TEXTURE_EXT, TEXTURE_EXT_GREEN, TEXTURE_EXT_PURPLE, TEXTURE_EXT_DEPTH, TEXTURE_EXT_HEAT, TEXTURE_EXT_INVERT
    }

    /**
     * Positions are multiplied by the MVP matrix and texture coordinates by the texture matrix,
     * keeping only x and y for the fragment shader.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    /**
     * Shared by every external shader, so each one declares the relief uniforms even when its main
     * never reads them.
     */
    private static final String EXT_HEADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "uniform vec2 uTexelSize;\n" +
            "uniform float uKernel[9];\n" +
            "uniform float uColorAdjust;\n" +
            "const vec3 LUMA = vec3(0.299, 0.587, 0.114);\n";

    /**
     * Uses sampler2D, so it needs neither the extension line nor the effect uniforms.
     */
    private static final String FRAGMENT_2D =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private static final String FRAGMENT_EXT = EXT_HEADER +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /** Night vision: brightness boosted and shown in green. */
    private static final String FRAGMENT_EXT_GREEN = EXT_HEADER +
            "void main() {\n" +
            "    float l = dot(texture2D(sTexture, vTextureCoord).rgb, LUMA);\n" +
            "    l = clamp(l * 1.6, 0.0, 1.0);\n" +
            "    gl_FragColor = vec4(l * 0.25, l, l * 0.25, 1.0);\n" +
            "}\n";

    /** Brightness shown in violet. */
    private static final String FRAGMENT_EXT_PURPLE = EXT_HEADER +
            "void main() {\n" +
            "    float l = dot(texture2D(sTexture, vTextureCoord).rgb, LUMA);\n" +
            "    gl_FragColor = vec4(l * 0.8, l * 0.3, l, 1.0);\n" +
            "}\n";

    /** Relief: a 3x3 kernel (emboss unless setFilterParams gives another) over the brightness. */
    private static final String FRAGMENT_EXT_DEPTH = EXT_HEADER +
            "void main() {\n" +
            "    float sum = 0.0;\n" +
            "    for (int i = 0; i < 9; i++) {\n" +
            "        vec2 d = vec2(float(i - (i / 3) * 3 - 1), float(i / 3 - 1)) * uTexelSize;\n" +
            "        sum += uKernel[i] * dot(texture2D(sTexture, vTextureCoord + d).rgb, LUMA);\n" +
            "    }\n" +
            "    float l = clamp(sum + uColorAdjust, 0.0, 1.0);\n" +
            "    gl_FragColor = vec4(l, l, l, 1.0);\n" +
            "}\n";

    /** Thermal false colour: dark blue, through red, to yellow and white. */
    private static final String FRAGMENT_EXT_HEAT = EXT_HEADER +
            "void main() {\n" +
            "    float l = dot(texture2D(sTexture, vTextureCoord).rgb, LUMA);\n" +
            "    vec3 c = mix(vec3(0.0, 0.0, 0.5), vec3(0.9, 0.0, 0.6), smoothstep(0.0, 0.35, l));\n" +
            "    c = mix(c, vec3(1.0, 0.2, 0.0), smoothstep(0.3, 0.6, l));\n" +
            "    c = mix(c, vec3(1.0, 1.0, 0.0), smoothstep(0.55, 0.85, l));\n" +
            "    c = mix(c, vec3(1.0), smoothstep(0.85, 1.0, l));\n" +
            "    gl_FragColor = vec4(c, 1.0);\n" +
            "}\n";

    /**
     * The colour is flipped and alpha forced to 1: a texel of (0.2, 0.7, 1.0) becomes (0.8, 0.3,
     * 0.0).
     */
    private static final String FRAGMENT_EXT_INVERT = EXT_HEADER +
            "void main() {\n" +
            "    vec4 c = texture2D(sTexture, vTextureCoord);\n" +
            "    gl_FragColor = vec4(1.0 - c.rgb, 1.0);\n" +
            "}\n";

    /**
     * Index i maps to the texel offset (i mod 3 - 1, i / 3 - 1), so this is 2 times the texel at
     * (-1, -1) minus the centre and the one at (1, 1). On a flat area of brightness 0.4 that gives
     * 0.8 - 0.4 - 0.4 = 0, plus the default 0.5 for a mid grey.
     */
    private static final float[] EMBOSS = {2f, 0f, 0f, 0f, -1f, 0f, 0f, 0f, -1f};

    private final ShaderType shaderType;
    private int program;
    private final int textureTarget;
    /**
     * Fetched once here and reused by every draw.
     */
    private final int mvpHandle, texMatrixHandle, positionHandle, textureCoordHandle, texelSizeHandle, kernelHandle, colorAdjustHandle;
    private final float[] kernel = new float[9];
    private float colorAdjust;
    private final float[] texelSize = new float[2];

    public ShaderProgram(ShaderType shaderType) {
        this.shaderType = shaderType;
        String fragment;
        switch (shaderType) {
            case TEXTURE_2D: fragment = FRAGMENT_2D; break;
            case TEXTURE_EXT_GREEN: fragment = FRAGMENT_EXT_GREEN; break;
            case TEXTURE_EXT_PURPLE: fragment = FRAGMENT_EXT_PURPLE; break;
            case TEXTURE_EXT_DEPTH: fragment = FRAGMENT_EXT_DEPTH; break;
            case TEXTURE_EXT_HEAT: fragment = FRAGMENT_EXT_HEAT; break;
            case TEXTURE_EXT_INVERT: fragment = FRAGMENT_EXT_INVERT; break;
            default: fragment = FRAGMENT_EXT; break;
        }
        // Sampling a camera frame needs the external OES target; only the logo look samples a
        // regular 2D texture.
        textureTarget = shaderType == ShaderType.TEXTURE_2D ? GLES20.GL_TEXTURE_2D : GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        // A returned id of 0 is treated as a failed compile or link and ends construction with an
        // exception.
        program = GlUtils.createProgram(VERTEX_SHADER, fragment);
        if (program == 0) throw new RuntimeException("Unable to create program " + shaderType);
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        GlUtils.checkLocation(positionHandle, "aPosition");
        textureCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
        GlUtils.checkLocation(textureCoordHandle, "aTextureCoord");
        mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        GlUtils.checkLocation(mvpHandle, "uMVPMatrix");
        texMatrixHandle = GLES20.glGetUniformLocation(program, "uTexMatrix");
        GlUtils.checkLocation(texMatrixHandle, "uTexMatrix");
        // Only the relief program uses these; in the others the compiler drops them (-1).
        texelSizeHandle = GLES20.glGetUniformLocation(program, "uTexelSize");
        kernelHandle = GLES20.glGetUniformLocation(program, "uKernel");
        colorAdjustHandle = GLES20.glGetUniformLocation(program, "uColorAdjust");
        // Defaults until set: the emboss kernel, 0.5 added, and the texel size of a 1280x720
        // image.
        System.arraycopy(EMBOSS, 0, kernel, 0, 9);
        colorAdjust = 0.5f;
        setTextureSize(1280, 720);
    }

    public ShaderType getShaderType() {
        return shaderType;
    }

    /**
     * The size of the camera image in pixels, for effects that sample neighbouring texels.
     */
    public void setTextureSize(int width, int height) {
        // Zero or negative sizes count as 1, so there is no division by zero; 1280 gives a step of
        // 0.00078125.
        texelSize[0] = 1f / Math.max(width, 1);
        texelSize[1] = 1f / Math.max(height, 1);
    }

    /**
     * Replaces the relief kernel (9 values) and the value added to its result.
     */
    public void setFilterParams(float[] kernel, float colorAdjust) {
        // Exactly nine values are copied, so a shorter array throws and extra values are ignored;
        // later changes to the caller's array have no effect until this is called again.
        System.arraycopy(kernel, 0, this.kernel, 0, 9);
        this.colorAdjust = colorAdjust;
    }

    int createTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(textureTarget, textures[0]);
        // External OES textures accept only linear or nearest filtering and clamp-to-edge
        // wrapping, so these settings suit both targets.
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtils.checkGlError("createTexture");
        return textures[0];
    }

    /**
     * Draws a triangle strip of 2D vertices with their texture coordinates.
     */
    void draw(float[] mvpMatrix, FloatBuffer vertices, FloatBuffer texCoords, int vertexCount, float[] texMatrix, int textureId) {
        // Everything set here applies to texture unit 0, which the sampler uniform reads by
        // default.
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);
        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixHandle, 1, false, texMatrix, 0);
        // glVertexAttribPointer reads from the buffer's current position, so both buffers are
        // rewound first; the stride of 8 bytes is two floats per vertex.
        vertices.position(0);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, vertices);
        texCoords.position(0);
        GLES20.glEnableVertexAttribArray(textureCoordHandle);
        GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 8, texCoords);
        // Skipped when the look has no such uniform, that is, for every program but the relief
        // one.
        if (texelSizeHandle >= 0) GLES20.glUniform2fv(texelSizeHandle, 1, texelSize, 0);
        if (kernelHandle >= 0) GLES20.glUniform1fv(kernelHandle, 9, kernel, 0);
        if (colorAdjustHandle >= 0) GLES20.glUniform1f(colorAdjustHandle, colorAdjust);
        // Four vertices in a strip form two triangles, which cover the whole quad that
        // EffectFilter passes.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        GlUtils.checkGlError("glDrawArrays");
        // Leaves no arrays enabled, texture bound or program in use for other drawing on this
        // context.
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(textureCoordHandle);
        GLES20.glBindTexture(textureTarget, 0);
        GLES20.glUseProgram(0);
    }

    public void release() {
        // Needs the context that created the program to be current; the id is replaced by -1
        // afterwards.
        GLES20.glDeleteProgram(program);
        program = -1;
    }
}
