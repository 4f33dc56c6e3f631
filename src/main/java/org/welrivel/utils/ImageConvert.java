/*
 * Converts a packed YUYV camera frame into an int array holding one 0–255 value per red, green and
 * blue channel, pixel after pixel, in the input's order.
 */
package org.welrivel.utils;

public class ImageConvert {

    // YUYV (4:2:2) to RGB888, two pixels per four input bytes
    public static final int[] YUV2RGB(byte[] yuyv_image, int width, int height) {

        // Three ints per pixel; the input must hold at least width*height*2 bytes, two per pixel,
        // or indexing runs past its end.
        int[] rgb_image = new int[width * height * 3];

        int i = 0;
        int j = 0;

        // Each pass reads one four-byte group Y0 U Y1 V and emits two pixels, so i advances by 6
        // and j by 4.
        while (i < (width * height * 3)) {
            int y = yuyv_image[j] & 0xff;

            int cb = yuyv_image[j + 1] & 0xff;
            int cr = yuyv_image[j + 3] & 0xff;

            // Example: y=200, cr=228 gives r = 200 + 1.4065*100 = 340.65, clamped below to 255;
            // y=cb=cr=128 gives grey 128,128,128.
            double r = y + 1.4065 * (cr - 128);
            double g = y - 0.3455 * (cb - 128) - (0.7169 * (cr - 128));
            double b = y + 1.779 * (cb - 128);

            if (r < 0) {
                r = 0;
            } else if (r > 255) {
                r = 255;
            }

            if (g < 0) {
                g = 0;
            } else if (g > 255) {
                g = 255;
            }

            if (b < 0) {
                b = 0;
            } else if (b > 255) {
                b = 255;
            }

            // The cast truncates toward zero, so 140.65 becomes 140, not 141.
            rgb_image[i] = (int) r;
            rgb_image[i + 1] = (int) g;
            rgb_image[i + 2] = (int) b;

            y = yuyv_image[j + 2] & 0xff;

            // The second pixel reuses the first one's chroma pair; only its luma comes from byte
            // j+2.
            cb = yuyv_image[j + 1] & 0xff;
            cr = yuyv_image[j + 3] & 0xff;

            r = y + 1.4065 * (cr - 128);
            g = y - 0.3455 * (cb - 128) - (0.7169 * (cr - 128));
            b = y + 1.779 * (cb - 128);

            if (r < 0) {
                r = 0;
            } else if (r > 255) {
                r = 255;
            }

            if (g < 0) {
                g = 0;
            } else if (g > 255) {
                g = 255;
            }

            if (b < 0) {
                b = 0;
            } else if (b > 255) {
                b = 255;
            }

            rgb_image[i + 3] = (int) r;
            rgb_image[i + 4] = (int) g;
            rgb_image[i + 5] = (int) b;
            i += 6;
            j += 4;

        }

        return rgb_image;
    }

}
