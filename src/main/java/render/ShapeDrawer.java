/*
 * Draws a Shape with a model matrix built from the position, rotation and scale held in its
 * fields, which can be set in any order before each draw. draw multiplies the caller's projection
 * by that model matrix and hands the product, with the shape's vertex and texture buffers, vertex
 * count, an identity matrix and the texture id, to ShaderProgram.draw. The unit shape spans -0.5
 * to 0.5, so the scale equals the drawn size: setScale(200, 100) at position (50, 40) covers x -50
 * to 150 and y -10 to 90.
 */
package render;

import android.opengl.Matrix;

/**
 * Draws a textured Shape scaled, rotated and placed in the units of the projection (pixels for the
 * recorder's logo): model = translate × rotate × scale.
 */
public class ShapeDrawer {
    private final Shape shape;
    private final float[] modelMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    /**
     * Built once in the constructor and passed on every draw as the matrix argument after the
     * vertex count.
     */
    private final float[] identity = new float[16];
    private int textureId = -1;
    private float scaleX = 1f, scaleY = 1f, angle, posX, posY;

    public ShapeDrawer(Shape shape) {
        this.shape = shape;
        Matrix.setIdentityM(identity, 0);
    }

    public void setTexture(int textureId) {
        this.textureId = textureId;
    }

    public void setScale(float width, float height) {
        scaleX = width;
        scaleY = height;
    }

    /**
     * Degrees, counter-clockwise.
     */
    public void setRotation(float angle) {
        this.angle = angle;
    }

    /**
     * The centre of the shape.
     */
    public void setPosition(float x, float y) {
        posX = x;
        posY = y;
    }

    /**
     * The array is reused, so the next call overwrites a matrix returned earlier. Its calls
     * post-multiply, so a vertex is scaled first, then rotated, then translated, keeping the
     * rotation about the shape's centre.
     */
    float[] getModelMatrix() {
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, posX, posY, 0f);
        if (angle != 0f) Matrix.rotateM(modelMatrix, 0, angle, 0f, 0f, 1f);
        Matrix.scaleM(modelMatrix, 0, scaleX, scaleY, 1f);
        return modelMatrix;
    }

    public void draw(ShaderProgram program, float[] projectionMatrix) {
        // projection × model applies the model matrix to each vertex before the projection.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, getModelMatrix(), 0);
        program.draw(mvpMatrix, shape.vertices, shape.texCoords, shape.vertexCount, identity, textureId);
    }
}
