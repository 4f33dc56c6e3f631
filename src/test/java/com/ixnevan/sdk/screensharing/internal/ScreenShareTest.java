package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Screen sharing: the capture thread sends the screen, the cursor, then only the regions that changed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenShareTest {
    private final BlockingQueue<StreamCommand> sent = new LinkedBlockingQueue<>();
    private ScreenUpdateSender sender;

    /** The next command sent; the capture thread may draw on the main thread and paces itself by the clock. */
    private StreamCommand next() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            StreamCommand command = sent.poll(10, TimeUnit.MILLISECONDS);
            if (command != null) {
                return command;
            }
        }
        return null;
    }

    /** The image updates of the next frame that has any; its frame number is acknowledged as the supporter does. */
    private List<StreamCommand> nextFrame() throws InterruptedException {
        List<StreamCommand> images = new ArrayList<>();
        for (StreamCommand command = next(); command != null; command = next()) {
            if (command.getCommandContext() != CommandContext.TVCmdUpdate) {
                continue;
            }
            IntField number = command.getIntField(CommandContext.ScreenUpdateField.Number);
            if (!number.isPresent()) {
                images.add(command);
            } else {
                sender.setFrameRate(number.value);
                if (!images.isEmpty()) {
                    return images;
                }
            }
        }
        return images;
    }

    private static Rect rectOf(StreamCommand update) {
        ByteBuffer rect = ByteBuffer.wrap(update.getBytesField(CommandContext.ScreenUpdateField.Rect).payload)
                .order(ByteOrder.LITTLE_ENDIAN);
        return new Rect(rect.getInt(), rect.getInt(), rect.getInt(), rect.getInt());
    }

    @Test
    public void fullScreenThenChangedRegionsAndCursor() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContextHelper.setContext(activity.getApplication());
        FrameLayout content = new FrameLayout(activity);
        content.setBackgroundColor(Color.WHITE);
        View spot = new View(activity);
        spot.setBackgroundColor(Color.RED);
        content.addView(spot, new FrameLayout.LayoutParams(40, 40));
        spot.setTranslationX(100);
        spot.setTranslationY(100);
        activity.setContentView(content);
        shadowOf(Looper.getMainLooper()).idle();

        // as the screen module starts the stream with the app's capture method
        RemoteControlScreenShare method = new RemoteControlScreenShare(activity.getApplication(),
                new ApplicationLifecycleHandlerImpl(activity));
        method.initialize();
        sender = new ScreenUpdateSender(method);
        sender.setSender(new ScreenSharingListener2() {
            @Override
            public void onReset(StreamCommand command) {
                sent.add(command);
            }

            @Override
            public void onUpdate(StreamCommand command, ScreenSharingTypes.StreamType streamType) {
                sent.add(command);
            }
        });
        sender.start();
        try {
            // first the display, the cursor and the whole screen
            View decor = activity.getWindow().getDecorView();
            StreamCommand display = next();
            assertNotNull(display);
            assertEquals(CommandContext.TVCmdDisplayParams, display.getCommandContext());
            assertEquals(decor.getWidth(), display.getIntField(CommandContext.DisplayParamsField.Width).value);
            StreamCommand cursor = next();
            assertEquals(CommandContext.TVCmdCursor, cursor.getCommandContext());
            Bitmap arrow = BitmapFactory.decodeResource(activity.getResources(),
                    com.ixnevan.sdk.screensharing.R.drawable.tv_cursor);
            int w = arrow.getWidth(), h = arrow.getHeight();
            assertEquals(w * h * 4, cursor.getBytesField(CommandContext.CursorField.Color).payload.length);
            assertEquals((w + 31) / 32 * 4 * h, cursor.getBytesField(CommandContext.CursorField.Mask).payload.length);
            ByteBuffer header = ByteBuffer.wrap(cursor.getBytesField(CommandContext.CursorField.ColorInfo).payload)
                    .order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(40, header.getInt());
            assertEquals(w, header.getInt());
            assertEquals(h, header.getInt());
            List<StreamCommand> full = nextFrame();
            assertEquals(1, full.size());
            assertEquals(new Rect(0, 0, decor.getWidth() - 1, decor.getHeight() - 1), rectOf(full.get(0)));

            // then, once the app changes a spot, only the tiles around it
            activity.runOnUiThread(() -> spot.setBackgroundColor(Color.BLUE));
            int[] at = new int[2];
            spot.getLocationOnScreen(at);
            Rect changed = new Rect();
            StreamCommand middle = null;
            for (StreamCommand part : nextFrame()) {
                Rect r = rectOf(part);
                changed.union(r);
                if (r.contains(at[0] + 20, at[1] + 20)) {
                    middle = part;
                }
            }
            assertTrue(changed + " holds the spot at " + at[0] + "," + at[1],
                    changed.contains(new Rect(at[0], at[1], at[0] + 39, at[1] + 39)));
            assertTrue(changed.width() < decor.getWidth() / 2 && changed.height() < decor.getHeight() / 2);
            byte[] jpeg = middle.getBytesField(CommandContext.ScreenUpdateField.Data).payload;
            Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            Rect r = rectOf(middle);
            assertEquals(r.width() + 1, image.getWidth());
            int pixel = image.getPixel(at[0] + 20 - r.left, at[1] + 20 - r.top);
            assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 60);
        } finally {
            sender.shutdown();
            method.shutdown();
        }
    }
}
