/*
 * Draws a gaze-activated target and decides when a steady gaze on it counts as a selection.
 * updateGaze tests whether the view ray hits a sphere placed at the model's translation. It sets
 * or clears the engaged flag and restarts engageStartTime on each change. draw turns the time
 * since that restart into fade and engage progress, then draws the layers, reusing mvpMatrix for
 * each one. updateGaze reads the engageProgress that draw has written, so it can only report a
 * completed gaze if draw keeps running while the target is engaged.
 */
package app.render;

import android.graphics.Typeface;
import android.opengl.Matrix;

import com.tortetor.seer.R;
import com.tortetor.utils.TorteTor;

public class SeerRenderer {
    public final boolean enabled = false;
    final GlowLayer glowLayer;
    final GlowLayer pulseLayer;
    final TextLayer textLayer;
    final EffectLayer effectLayer;
    /**
     * Layer-specific model transforms, built once in the constructor and multiplied onto the
     * caller's model matrix in draw.
     */
    final float[] baseTransform;
    final float[] offsetTransform;
    final float[] scaleTransform;
    /**
     * Starts as identity; draw overwrites it with model × layer transform before each layer, so
     * its contents after draw belong to the last layer drawn.
     */
    public final float[] mvpMatrix = {1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f};
    public boolean engaged = false;
    /**
     * Set whenever engaged changes. Both progress values in draw are measured from this time.
     */
    long engageStartTime = 0;
    float engageProgress = 0.0f;
    float fadeProgress = 0.0f;
    GlConstants color = GlConstants.DEFAULT_COLOR;
    public boolean disabled = false;

    public SeerRenderer() {
        this.glowLayer = new GlowLayer(true, 0.1f);
        this.pulseLayer = new GlowLayer(false, 0.0f);
        this.textLayer = new TextLayer("SEER SESSION", Typeface.SANS_SERIF, 20, 50.0f, -1, "word", 0, 0, true, 1);
        this.effectLayer = new EffectLayer(R.drawable.seerOverlay, TorteTor.getInstance().getApplicationContext());
        this.baseTransform = new float[16];
        this.offsetTransform = new float[16];
        this.scaleTransform = new float[16];
        Matrix.setIdentityM(this.baseTransform, 0);
        Matrix.setIdentityM(this.offsetTransform, 0);
        Matrix.setIdentityM(this.scaleTransform, 0);
        // Turns the glow and pulse layers a quarter turn about the z axis. The translation that
        // follows is by zero and leaves the matrix unchanged.
        Matrix.rotateM(this.baseTransform, 0, 90.0f, 0.0f, 0.0f, 1.0f);
        Matrix.translateM(this.baseTransform, 0, 0.0f, 0.0f, 0.0f);
        // The z scale of 0 flattens the effect layer onto the z = 0 plane while halving its width
        // and height.
        Matrix.scaleM(this.scaleTransform, 0, 0.5f, 0.5f, 0.0f);
        // Because translateM runs before scaleM, the matrix is T·S: points are scaled by 0.4 first
        // and then moved 1.7 down, so (1, 0, 0) ends at (0.4, -1.7, 0).
        Matrix.translateM(this.offsetTransform, 0, 0.0f, -1.7f, 0.0f);
        Matrix.scaleM(this.offsetTransform, 0, 0.4f, 0.4f, 1.0f);
    }

    /**
     * Normalizes the first three components in place or into another array. The magnitude is
     * computed before any write, so result may be the same array as vector.
     */
    public static void normalizeVector(float[] result, int resultOffset, float[] vector, int vectorOffset) {
        float magnitude = Matrix.length(vector[vectorOffset], vector[vectorOffset + 1], vector[vectorOffset + 2]);
        // A zero-length vector leaves result untouched rather than dividing by zero.
        if (magnitude > 0.0f) {
            result[resultOffset] = vector[vectorOffset] / magnitude;
            result[resultOffset + 1] = vector[vectorOffset + 1] / magnitude;
            result[resultOffset + 2] = vector[vectorOffset + 2] / magnitude;
        }
    }

    /**
     * Sums size pairwise products starting at each offset; size 0 returns 0.
     */
    public static float dotProduct(int size, float[] array1, int offset1, float[] array2, int offset2) {
        float sum = 0.0f;
        for (int i = 0; i < size; i++) {
            sum += array1[offset1 + i] * array2[offset2 + i];
        }
        return sum;
    }

    public void draw(float[] modelMatrix, float[] viewMatrix, float[] projectionMatrix, GlConstants color) {
        if (this.disabled) {
            return;
        }
        if (this.engaged) {
            // Fade progress reaches 1 after 100 ms of engagement, e.g. 50 ms gives 0.5. Once
            // disengaged, it counts back down to 0 over the next 100 ms.
            setFadeProgress(((float) (System.currentTimeMillis() - this.engageStartTime)) / 100.0f);
        } else {
            setFadeProgress(1.0f - (((float) (System.currentTimeMillis() - this.engageStartTime)) / 100.0f));
        }
        // Engage progress stays 0 for the first 500 ms and then rises over 2000 ms, so 1500 ms
        // gives (1500 − 500) / 2000 = 0.5, and it is clamped to 1 from 2500 ms.
        if (!this.engaged || System.currentTimeMillis() - this.engageStartTime <= 500.0f) {
            setEngageProgress(0.0f);
        } else {
            setEngageProgress(((System.currentTimeMillis() - this.engageStartTime) - 500.0f) / 2000.0f);
        }
        Matrix.multiplyMM(this.mvpMatrix, 0, modelMatrix, 0, this.baseTransform, 0);
        // The pulse layer is drawn at half alpha in the caller's color, with the current engage
        // progress as its last argument, only once that progress has started.
        if (this.engaged && this.engageProgress > 0.0f) {
            this.pulseLayer.draw(this.mvpMatrix, viewMatrix, projectionMatrix, new GlConstants(color.red, color.green, color.blue, 0.5f), this.engageProgress);
        }
        this.glowLayer.draw(this.mvpMatrix, viewMatrix, projectionMatrix, color, 1.0f);
        // The effect layer and the text layer each replace mvpMatrix with their own model product,
        // so this order must be kept if layers are added.
        Matrix.multiplyMM(this.mvpMatrix, 0, modelMatrix, 0, this.scaleTransform, 0);
        this.effectLayer.draw(this.mvpMatrix, viewMatrix, projectionMatrix);
        if (this.engaged) {
            Matrix.multiplyMM(this.mvpMatrix, 0, modelMatrix, 0, this.offsetTransform, 0);
            this.textLayer.draw(this.mvpMatrix, viewMatrix, projectionMatrix, 1.0f);
        }
    }

    /**
     * Returns true once per completed gaze and then disengages. A later hit re-engages the target
     * and restarts the 2500 ms count.
     */
    public boolean updateGaze(float screenWidth, float screenHeight, float[] modelMatrix, float[] viewMatrix, float[] projectionMatrix, float sphereRadius, float pitchDegrees, float yawDegrees, float unused) {
        if (this.disabled) {
            return false;
        }
        float[] screenCenter = {screenWidth / 2.0f, screenHeight / 2.0f};
        // The screen center always maps to normalized coordinates (0, 0), e.g. width 1080 gives
        // 540 × 2 / 1080 − 1 = 0, so the result does not depend on the screen size.
        float[] ndc = {((screenCenter[0] * 2.0f) / screenWidth) - 1.0f, 1.0f - ((screenCenter[1] * 2.0f) / screenHeight), 1.0f};
        float[] clipSpace = {ndc[0], ndc[1], -0.1f, 1.0f};
        float[] worldSpace = new float[4];
        // The clip-space point is multiplied by projectionMatrix as given. Setting w to 0
        // afterwards treats the product as a direction before it is normalized.
        Matrix.multiplyMV(worldSpace, 0, projectionMatrix, 0, clipSpace, 0);
        worldSpace[3] = 0.0f;
        float[] worldDirection = {worldSpace[0], worldSpace[1], worldSpace[2]};
        normalizeVector(worldDirection, 0, worldDirection, 0);
        float yawRad = (float) Math.toRadians(-yawDegrees);
        // Yaw and pitch in radians become the x and y of a direction with z = 1, with the pitch
        // angle doubled, and the result is normalized to a unit cursor direction.
        float pitchRad = (float) Math.toRadians((-pitchDegrees) * 2.0f);
        float[] cursorDirection = {yawRad, pitchRad, 1.0f};
        normalizeVector(cursorDirection, 0, cursorDirection, 0);
        // Indices 12–14 hold the translation of a column-major OpenGL matrix, which is used as the
        // sphere's center.
        float[] sphereCenter = {modelMatrix[12], modelMatrix[13], modelMatrix[14]};
        float[] difference = {worldDirection[0] - sphereCenter[0], worldDirection[1] - sphereCenter[1], worldDirection[2] - sphereCenter[2]};
        // Ray-sphere intersection test
        float dotProduct = dotProduct(3, cursorDirection, 0, difference, 0);
        double distanceSquared = dotProduct(3, difference, 0, difference, 0) - Math.pow(sphereRadius, 2.0d);
        // This is b² − (|d|² − r²) for a unit direction: a negative value means the ray misses the
        // sphere, zero means it touches, and a positive value means it crosses.
        double discriminant = (dotProduct * dotProduct) - distanceSquared;
        if (discriminant >= 0.0d) {
            if (!this.engaged) {
                this.engaged = true;
                this.engageStartTime = System.currentTimeMillis();
            }
        } else if (this.engaged) {
            this.engaged = false;
            this.engageStartTime = System.currentTimeMillis();
            this.engageProgress = 0.0f;
        }
        // engageProgress is written only by draw, so this fires on the first updateGaze call after
        // draw has measured 2500 ms of engagement.
        if (this.engaged && this.engageProgress >= 1.0d) {
            this.engaged = false;
            this.engageStartTime = System.currentTimeMillis();
            this.engageProgress = 0.0f;
            return true;
        }
        return false;
    }

    /**
     * Clamps progress to the range [0, 1], the same clamping setFadeProgress uses for fade
     * progress.
     */
    public void setEngageProgress(float progress) {
        if (progress < 0.0f) {
            this.engageProgress = 0.0f;
        } else if (progress > 1.0f) {
            this.engageProgress = 1.0f;
        } else {
            this.engageProgress = progress;
        }
    }

    public void setFadeProgress(float progress) {
        if (progress < 0.0f) {
            this.fadeProgress = 0.0f;
        } else if (progress > 1.0f) {
            this.fadeProgress = 1.0f;
        } else {
            this.fadeProgress = progress;
        }
    }

    public void drawEffect(int effectType, GlConstants color) {
        this.effectLayer.setEffect(effectType, color);
    }

    public void drawText(String text, int style) {
        this.textLayer.setText(text, style);
    }
}
