/*
 * Turns an installed app's icon into PNG bytes together with its final size, and builds JSON
 * objects whose keys all map to JSON null. getAppIcon fetches the drawable from the
 * PackageManager, rasterises it through toBitmap, rescales it when a positive target size differs
 * from the bitmap's, then compresses it into IconData.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class IconUtils
{
  public static final Bitmap.CompressFormat ICON_FORMAT = Bitmap.CompressFormat.PNG;

  /**
   * A BitmapDrawable yields its own bitmap unchanged; any other drawable is drawn onto a new
   * ARGB_8888 bitmap at its intrinsic size, with the default used for each dimension that is zero
   * or negative, e.g. intrinsic -1x-1 with defaults 48x48 gives a 48x48 bitmap.
   */
  private static Bitmap toBitmap(Drawable drawable, int defaultWidth, int defaultHeight) {
    Bitmap bitmap = null;
    if ((drawable instanceof BitmapDrawable)) {
      bitmap = ((BitmapDrawable)drawable).getBitmap();
    }
    else {
      int width = drawable.getIntrinsicWidth();
      width = width > 0 ? width : defaultWidth;
      int height = drawable.getIntrinsicHeight();
      height = height > 0 ? height : defaultHeight;
      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
      drawable.draw(canvas);
    }

    return bitmap;
  }

  public static final IconUtils.IconData getAppIcon(PackageManager packageManager, String packageName, int width, int height)
  {
    try
    {
      Drawable drawable = packageManager.getApplicationIcon(packageName);
      Bitmap bitmap = toBitmap(drawable, width, height);
      // Scaling happens only when both targets are positive; passing 0 keeps the icon's own size,
      // and then width and height in IconData come from the bitmap.
      if ((width > 0) && (height > 0) && 
        ((bitmap.getWidth() != width) || (bitmap.getHeight() != height))) {
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
      }

      ByteArrayOutputStream bitmapOut = new ByteArrayOutputStream();
      // PNG is lossless, so the quality value 40 does not change the output.
      bitmap.compress(ICON_FORMAT, 40, bitmapOut);
      return new IconUtils.IconData(bitmap.getWidth(), bitmap.getHeight(), bitmapOut.toByteArray());
    }
    catch (PackageManager.NameNotFoundException e) {}

    // Reached only when the package is not installed; callers get null instead of an exception.
    return null;
  }

  /**
   * Each key is set to JSONObject.NULL; a repeated key just overwrites the same entry.
   */
  public static final JSONObject createNullObject(List<String> keys)
    throws JSONException
  {
    JSONObject json = new JSONObject();
    for (String key : keys) {
      json.put(key, JSONObject.NULL);
    }
    return json;
  }

  public static final class IconData
  {
    public final int width;
    public final int height;
    public final byte[] data;

    public IconData(int w, int h, byte[] data)
    {
      this.width = w;
      this.height = h;
      this.data = data;
    }
  }
}
