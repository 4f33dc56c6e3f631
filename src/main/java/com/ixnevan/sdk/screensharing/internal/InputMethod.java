/*
 * Parses an input-method string into Mouse or Touch, accepting either the localized option label
 * or the enum name.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.content.res.Resources;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;

public enum InputMethod {
    Mouse,
    Touch;

    public final static InputMethod fromString( String str )
    {
        InputMethod value;

        Resources r = ContextHelper.getResources();

        // str must be non-null. An empty string quietly gives Mouse, and any other unknown text
        // also gives Mouse, but only after a logged warning.
        if ( str.equals(r.getString(R.string.tv_options_InputMethodMouse)) ||
                str.equals(Mouse.name()))  {
            value = Mouse;
        } else if (str.equals(r.getString(R.string.tv_options_InputMethodTouch)) ||
                str.equals(Touch.name()))  {
            value = Touch;
        } else if (str.equals("")) {
            // return default value
            value = Mouse;
        } else {
            Logging.warning("EInputMethod", "Unknown string!! " + str);
            value = Mouse;	// default
        }

        return value;
    }
}
