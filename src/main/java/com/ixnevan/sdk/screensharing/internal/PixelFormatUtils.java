package com.ixnevan.sdk.screensharing.internal;

import android.graphics.PixelFormat;

import com.ixnevan.corelib.logging.Logging;

/**
 * Maps an android.graphics.PixelFormat to the pixel format code of the screenshot pipeline
 * (JNIScreenshotProcessor): 1 and 2 are 32 bit RGBA/RGBX, 4 is RGB 565, 0 is unsupported.
 */
public class PixelFormatUtils {

    public static int getPixelFormat(int androidPixelFormat) {
        switch (androidPixelFormat) {
            case PixelFormat.RGBA_8888:
            case PixelFormat.RGBX_8888:
            case PixelFormat.RGB_565:
                return androidPixelFormat;
            default:
                Logging.error("PixelFormatUtils", "unsupported pixel format " + androidPixelFormat);
                return 0;
        }
    }
}
