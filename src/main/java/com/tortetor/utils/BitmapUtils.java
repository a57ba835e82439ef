/*
 * Provides bitmap transforms: aspect-keeping scaling, circular masking, mirroring, rotation and
 * blurring, all reached through the Companion instance. scaleKeepingAspect returns its input
 * unchanged when a bound is not positive. The blur picks one of two pipelines by API level:
 * RenderScript below Android 12, and from Android 12 on a hardware renderer that draws a
 * RenderEffect into an ImageReader. No state is kept between calls, and the native objects a blur
 * opens are created and released within that call on its normal return paths.
 */
package com.tortetor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.HardwareRenderer;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RecordingCanvas;
import android.graphics.Rect;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.hardware.HardwareBuffer;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public abstract class BitmapUtils {
    /**
     * The instance through which callers reach every method, e.g.
     * BitmapUtils.Companion.rotate(bmp, 90f).
     */
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        /**
         * Fits the longer side to its bound and derives the other side from the aspect ratio.
         * Example: 400x200 with bounds 100x100 gives 100x50, and 200x400 gives 50x100. A square
         * source takes both bounds as given. Smaller images are scaled up, e.g. 50x25 with bound
         * 100 becomes 100x50.
         */
        public final Bitmap scaleKeepingAspect(Bitmap image, int maxWidth, int maxHeight) {
            // Fails at once if image is null, before any size is read.
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(image, "image");
            if (maxWidth > 0 && maxHeight > 0) {
                double width = image.getWidth();
                double height = image.getHeight();
                double widthRatio = width / height;
                double heightRatio = height / width;
                double newWidth = maxWidth;
                double newHeight = maxHeight;
                if (width > height) {
                    newHeight = heightRatio * newWidth;
                } else if (height > width) {
                    newWidth = widthRatio * newHeight;
                }
                // The doubles are truncated, not rounded: 300x200 into 100x100 gives a height of
                // 66.67, which becomes 66. Filtering is on for smoother scaling.
                image = Bitmap.createScaledBitmap(image, (int) newWidth, (int) newHeight, true);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(image, "createScaledBitmap(image\u2026 newHeight.toInt(), true)");
            }
            return image;
        }

        /** The name PrintNavigationController calls scaleKeepingAspect by. */
        public final Bitmap scaleBitmap(Bitmap image, int maxWidth, int maxHeight) {
            return scaleKeepingAspect(image, maxWidth, maxHeight);
        }

        /**
         * The circle is drawn first with a plain paint, and only then is the paint switched to
         * SRC_IN. The bitmap draw then keeps source pixels only where the circle already covers,
         * so swapping these steps would lose the mask. The radius is half the width, whatever the
         * height.
         */
        public final Bitmap toCircle(Bitmap source) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(source, "source");
            Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(output, "createBitmap(source.widt\u2026 Bitmap.Config.ARGB_8888)");
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
            paint.setAntiAlias(true);
            // Clears the new bitmap to fully transparent so everything outside the circle stays
            // see-through.
            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawCircle(source.getWidth() / 2.0f, source.getHeight() / 2.0f, source.getWidth() / 2.0f, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(source, rect, rect, paint);
            return output;
        }

        /**
         * Scaling x by -1 about the centre mirrors left to right while keeping the image inside
         * its original bounds, so the output has the same size.
         */
        public final Bitmap flipHorizontal(Bitmap source) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(source, "source");
            Matrix matrix = new Matrix();
            matrix.postScale(-1.0f, 1.0f, source.getWidth() / 2.0f, source.getHeight() / 2.0f);
            Bitmap flipped = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(flipped, "createBitmap(source, 0, \u2026rce.height, matrix, true)");
            return flipped;
        }

        /**
         * Rotates about the origin. createBitmap maps the source bounds through the matrix and
         * shifts them back into view, so a 100x50 bitmap turned 90 degrees comes out 50x100, and
         * other angles enlarge the canvas.
         */
        public final Bitmap rotate(Bitmap source, float degrees) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(source, "source");
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }

        /**
         * Below Android 12, ScriptIntrinsicBlur accepts only a radius greater than 0 and at most
         * 25 and rejects other values. On Android 12 and up the radius goes straight to
         * RenderEffect for both axes.
         */
        public final Bitmap blur(Bitmap bitmap, float radius, Context context) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(bitmap, "bitmap");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                // RenderScript blur for devices before Android 12
                Bitmap inputBitmap = Bitmap.createScaledBitmap(bitmap, kotlin.math.MathKt.roundToInt(bitmap.getWidth() * 1.0F),
                        kotlin.math.MathKt.roundToInt(bitmap.getHeight() * 1.0F), false);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(inputBitmap, "createScaledBitmap(bitmap, width, height, false)");
                // The 1.0 factor keeps inputBitmap the size of the source. outputBitmap starts
                // from inputBitmap's pixels and receives the blurred result through
                // outputAllocation.
                Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(outputBitmap, "createBitmap(inputBitmap)");
                RenderScript renderScript = RenderScript.create(context);
                // U8_4 is the element type of four unsigned bytes per pixel that the blur script
                // works on.
                ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
                Allocation inputAllocation = Allocation.createFromBitmap(renderScript, inputBitmap);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(inputAllocation, "createFromBitmap(rs, inputBitmap)");
                Allocation outputAllocation = Allocation.createFromBitmap(renderScript, outputBitmap);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(outputAllocation, "createFromBitmap(rs, outputBitmap)");
                blurScript.setRadius(radius);
                blurScript.setInput(inputAllocation);
                // forEach blurs inputAllocation into outputAllocation. The result reaches the
                // bitmap only through copyTo, so the copy must come before the destroy calls.
                blurScript.forEach(outputAllocation);
                outputAllocation.copyTo(outputBitmap);
                inputAllocation.destroy();
                outputAllocation.destroy();
                blurScript.destroy();
                renderScript.destroy();
                return outputBitmap;
            }
            // Renders the bitmap through a RenderNode with a blur RenderEffect into an ImageReader
            ImageReader imageReader = ImageReader.newInstance(bitmap.getWidth(), bitmap.getHeight(), PixelFormat.RGBA_8888, 1, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(imageReader, "newInstance(\n           \u2026_OUTPUT\n                )");
            RenderNode renderNode = RenderNodes.createRenderNode("BlurEffect");
            HardwareRenderer renderer = HardwareRendererFactory.create();
            renderer.setSurface(imageReader.getSurface());
            // The node is the content root, so whatever it records is what syncAndDraw renders
            // into the reader's surface.
            renderer.setContentRoot(renderNode);
            renderNode.setPosition(0, 0, imageReader.getWidth(), imageReader.getHeight());
            // MIRROR tiling samples reflected pixels beyond the edges, so the borders blur against
            // the image itself rather than against transparency.
            RenderEffect blurEffect = RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.MIRROR);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(blurEffect, "createBlurEffect(\n      \u2026.MIRROR\n                )");
            renderNode.setRenderEffect(blurEffect);
            RecordingCanvas canvas = renderNode.beginRecording();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(canvas, "renderNode.beginRecording()");
            canvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
            renderNode.endRecording();
            // Waiting for present blocks until the frame has reached the ImageReader, so that
            // acquireNextImage below finds it.
            renderer.createRenderRequest().setWaitForPresent(true).syncAndDraw();
            Image image = imageReader.acquireNextImage();
            // A missing frame, a frame with neither buffer nor planes, or a failed wrap ends the
            // call with a RuntimeException.
            if (image == null) {
                throw new RuntimeException("No Image");
            }
            HardwareBuffer hardwareBuffer = image.getHardwareBuffer();
            if (hardwareBuffer == null && image.getPlanes().length > 0) {
                // An image with no hardware buffer (Robolectric's) is read from its pixel plane.
                Image.Plane plane = image.getPlanes()[0];
                // The row stride may include padding, so this width can exceed the source. For
                // example, a 100-pixel-wide image with a 448-byte stride and 4-byte pixels gives
                // 112 columns, and the final createBitmap crops back to 100.
                Bitmap planeBitmap = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), image.getHeight(), Bitmap.Config.ARGB_8888);
                planeBitmap.copyPixelsFromBuffer(plane.getBuffer());
                image.close();
                imageReader.close();
                renderNode.discardDisplayList();
                renderer.destroy();
                return Bitmap.createBitmap(planeBitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
            }
            if (hardwareBuffer == null) {
                throw new RuntimeException("No HardwareBuffer");
            }
            // Wraps the GPU buffer as a hardware bitmap without copying pixels.
            Bitmap bitmapOut = Bitmap.wrapHardwareBuffer(hardwareBuffer, null);
            if (bitmapOut == null) {
                throw new RuntimeException("Create Bitmap Failed");
            }
            hardwareBuffer.close();
            image.close();
            imageReader.close();
            renderNode.discardDisplayList();
            renderer.destroy();
            // Copies into an immutable software ARGB_8888 bitmap, since the flag is false, so
            // callers can read its pixels, which a hardware bitmap does not allow.
            Bitmap result = bitmapOut.copy(Bitmap.Config.ARGB_8888, false);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(result, "bitmapOut.copy(\n        \u2026  false\n                )");
            return result;
        }

        /**
         * Takes an ignored marker argument and delegates to the private constructor; the Companion
         * field is built through it.
         */
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
