/*
 * Draws a laid-out view into an ARGB bitmap and blurs it in place. boxBlur runs twice: first along
 * rows (step 1), then along columns (step w). getResizeBlurImage then crops the right-hand slice
 * of the blurred bitmap. The constructor ignores its context and the class keeps no state.
 */
package kr.co.mimetor.happynewyear.core.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Blurs what a view shows, for the image behind the side drawer.
 */
public class BlurView {

    public BlurView(Context context) {
    }

    public Bitmap fastblur(View view, int radius) {
        // The view must already be laid out: a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        boxBlur(pixels, w, h, 1, w, radius);
        // For columns, length is h and lines is w: pixels one row apart are w apart in the array,
        // and each next column starts one further on.
        boxBlur(pixels, h, w, w, 1, radius);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** The right part of the blurred image that the drawer covers at this slide offset. */
    public Bitmap getResizeBlurImage(Bitmap bitmap, float offset) {
        // For example, a 1080-wide bitmap at offset 0.25 gives width 270, cropped from x 810 to
        // the right edge. Math.max keeps the width at least 1 at offset 0, because createBitmap
        // rejects a zero width.
        int width = Math.max(1, Math.round(bitmap.getWidth() * offset));
        return Bitmap.createBitmap(bitmap, bitmap.getWidth() - width, 0, width, bitmap.getHeight());
    }

    /** Averages each pixel with `radius` neighbours on both sides, along `lines` lines of `length` pixels. */
    private static void boxBlur(int[] pixels, int length, int lines, int step, int lineStep, int radius) {
        // The line is copied because the pixels are overwritten in place while the window still
        // has to subtract the original values on its left.
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            int start = l * lineStep;
            for (int i = 0; i < length; i++) line[i] = pixels[start + i * step];
            int[] sum = new int[4];
            // Preloads pixels 0 to radius-1; the loop then adds pixel i+radius before writing
            // pixel i. With radius 2, at i=0 the window holds pixels 0, 1 and 2.
            for (int i = 0; i < Math.min(radius, length); i++) add(sum, line[i], 1);
            for (int i = 0; i < length; i++) {
                if (i + radius < length) add(sum, line[i + radius], 1);
                if (i - radius - 1 >= 0) add(sum, line[i - radius - 1], -1);
                // The number of pixels really in the window once it is clipped at the edges: with
                // radius 2 and length 10, i=0 gives 3 and i=5 gives 5.
                int count = Math.min(length - 1, i + radius) - Math.max(0, i - radius) + 1;
                pixels[start + i * step] = (sum[0] / count) << 24 | (sum[1] / count) << 16
                        | (sum[2] / count) << 8 | sum[3] / count;
            }
        }
    }

    private static void add(int[] sum, int color, int sign) {
        // Unpacks the channels in A, R, G, B order into sum[0..3]; a sign of -1 removes the pixel
        // that leaves the window.
        for (int c = 0; c < 4; c++) sum[c] += sign * (color >>> (24 - 8 * c) & 0xFF);
    }
}
