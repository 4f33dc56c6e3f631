package com.ixnevan.sdk.screensharing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutInflationTest {

    /** Every layout of the SDK inflates, with its ids, styles, drawables and custom views resolved. */
    @Test
    public void everyLayoutInflates() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StringBuilder failures = new StringBuilder();
        // Every int field of R.layout is a layout id, so layouts added later are covered without
        // changing the test.
        for (Field field : R.layout.class.getFields()) {
            if (field.getType() != int.class) {
                continue; // Robolectric's own field on instrumented classes
            }
            try {
                // The parent with attachToRoot false lets the root's layout params resolve;
                // measure(0, 0) asks for unspecified size, so custom views run their measuring
                // code too.
                View view = LayoutInflater.from(context).inflate(field.getInt(null), new FrameLayout(context), false);
                assertNotNull(view);
                view.measure(0, 0);
            } catch (Exception | Error e) {
                failures.append(field.getName()).append(": ").append(e).append('\n');
            }
        }
        if (failures.length() > 0) {
            fail(failures.toString());
        }
    }
}
