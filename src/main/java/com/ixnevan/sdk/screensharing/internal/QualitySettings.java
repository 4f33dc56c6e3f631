/*
 * Holds the image-tuning values picked for a quality preset. The constructor maps the preset to a
 * block size and quality number. It also reads the cursor and wallpaper options from shared
 * preferences. parseLevel turns a localized option label back into a preset.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;

public class QualitySettings
{
    /**
     * Each constant's value is its index into BY_VALUE. Values must stay distinct and in
     * 0..COUNT-1, or the static block throws ArrayIndexOutOfBoundsException when the class loads.
     */
    public enum QualityLevel
    {
        Auto(0),
        Quality(1),
        Speed(2),
        Custom(3);

        private static final int COUNT = values().length;
        private static final QualityLevel[] BY_VALUE = new QualityLevel[COUNT];

        static
        {
            for (QualityLevel level : QualityLevel.values())
            {
                BY_VALUE[level.value] = level;
            }
        }

        private final int value;

        QualityLevel(int theValue)
        {
            value = theValue;
        }
    }

    private static final String TAG = "QualitySettings";

    public final int blockSize;
    public final int quality;
    public final boolean allowCompression;
    public final boolean smoothing;
    public final QualityLevel level;
    /**
     * These two options are not final, so callers may change them after construction.
     */
    public boolean showRemoteCursor;
    public boolean removeWallpaper;


    public QualitySettings(QualityLevel qualityLevel)
    {
        level = qualityLevel;

        // Auto, Speed and Custom all get block size 8 and quality 80; only Quality gets 16 and
        // 100. No current constant reaches default, and a null level throws NullPointerException
        // at the switch.
        switch (level)
        {
            case Auto:
                blockSize = 8;
                quality = 80;
                break;

            case Quality:
                blockSize = 16;
                quality = 100;
                break;

            case Speed:
                blockSize = 8;
                quality = 80;
                break;

            case Custom:
                blockSize = 8;
                quality = 80;
                break;

            default:
                Logging.error(TAG, "Unknown quality level: taking defaults");
                blockSize = 32;
                quality = 50;
                break;
        }

        SharedPreferences prefs = PreferenceHolder.getPreferences();
        allowCompression = true;
        smoothing = true;
        // When a key is absent, the cursor stays hidden and the wallpaper is removed.
        showRemoteCursor = prefs.getBoolean("SHOW_REMOTE_CURSOR", false);
        removeWallpaper = prefs.getBoolean("REMOVE_WALLPAPER", true);
    }

    public static QualityLevel parseLevel(String strLevel)
    {
        // A null label, or any label that does not exactly match one of the three localized
        // strings, gives Auto. No label maps to Custom.
        QualityLevel ql = QualityLevel.Auto;
        if (strLevel != null)
        {
            Resources res = ContextHelper.getResources();
            if (strLevel.equals(res.getString(R.string.tv_options_Automatic)))
            {
                ql = QualityLevel.Auto;
            }
            else if (strLevel.equals(res.getString(R.string.tv_options_OptimizeQuality)))
            {
                ql = QualityLevel.Quality;
            }
            else if (strLevel.equals(res.getString(R.string.tv_options_OptimizeSpeed)))
            {
                ql = QualityLevel.Speed;
            }
        }
        return ql;
    }

}
