package com.ixnevan.sdk.screensharing.internal;

import android.graphics.Bitmap;

import com.ixnevan.sdk.screensharing.R;

/**
 * The ButtonBarFactoryImpl is the default ButtonBar Factory providing a back and menu button
 */
public class ButtonBarFactoryImpl implements ButtonBarFactory.Factory{

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public VirtualButtonBar createBar(int width, int height, Bitmap.Config config) {
        // An anonymous subclass adds the back and menu buttons in its initializer, in that order.
        return new VirtualButtonBar(width, height, config){{
            addButton(R.drawable.tv_button_back, HardwareKey.ButtonBack); // adds back button
            addButton(R.drawable.tv_button_menu, HardwareKey.ButtonMenu); // adds menu button
        }};
    }
}
