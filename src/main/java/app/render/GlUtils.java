package app.render;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

public abstract class GlUtils implements GLSurfaceView.Renderer {

    /**
     * Returns the shader name, or 0 if compilation fails. 0 is never a valid shader, so callers
     * can test for it.
     */
    public static int compileShader(int type, String shaderCode) {

        // create a vertex shader type (GLES20.GL_VERTEX_SHADER)
        // or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
        int shader = GLES20.glCreateShader(type);

        // add the source code to the shader and compile it
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);

        // Get the compilation status.
        final int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

        // If the compilation failed, delete the shader and return 0.
        if (compileStatus[0] == 0) {
            GLES20.glDeleteShader(shader);
            return 0;
        } else {

            return shader;
        }

    }

    /** Compiles both shaders and links them into a new program; returns the program's name. */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        return program;
    }

    public static void checkGlError(String glOperation) {
        int error;
        // Throws on the first pending error, so any further queued errors stay pending until the
        // next check.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e("MyGLRenderer", glOperation + ": glError " + error);
            throw new RuntimeException(glOperation + ": glError " + error);
        }
    }

    /**
     * A location is -1 when the name is absent from the linked program; this turns that into an
     * exception.
     */
    public static void checkLocation(int location, String label) {
        if (location < 0) {
            throw new RuntimeException("Unable to locate '" + label + "' in program: " + location);
        }
    }

}
