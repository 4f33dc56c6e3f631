package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The supporter's input, through the capture method's injector, reaches the views of the app's activity. */
@RunWith(RobolectricTestRunner.class)
public class InputInjectionTest {

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void injectedTapClicksAndTextIsTyped() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContextHelper.setContext(activity.getApplication());
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final int[] clicks = {0};
        Button button = new Button(activity);
        button.setOnClickListener(v -> clicks[0]++);
        EditText text = new EditText(activity);
        layout.addView(button);
        layout.addView(text);
        activity.setContentView(layout);
        shadowOf(Looper.getMainLooper()).idle();

        RemoteControlScreenShare method = new RemoteControlScreenShare(activity.getApplication(),
                new ApplicationLifecycleHandlerImpl(activity));
        method.initialize();
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        int x = at[0] + button.getWidth() / 2, y = at[1] + button.getHeight() / 2;
        method.addPointerAction2(0, TouchAction.Down, x, y);
        method.addPointerAction2(0, TouchAction.Up, x, y);
        await(() -> clicks[0] > 0);
        assertEquals(1, clicks[0]);

        text.requestFocus();
        method.injectUnicode2('h');
        method.injectUnicode2('i');
        method.injectVirtualKeyCode2(KeyInput.fromVirtualKey(0x08), KeyAction.Down); // VK_BACK
        method.injectVirtualKeyCode2(KeyInput.fromVirtualKey(0x08), KeyAction.Up);
        method.injectUnicode2('!');
        await(() -> text.getText().toString().equals("h!"));
        assertEquals("h!", text.getText().toString());
        method.shutdown();
    }
}
