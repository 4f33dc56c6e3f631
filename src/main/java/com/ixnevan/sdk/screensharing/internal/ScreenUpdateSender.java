/*
 * Runs a capture thread that grabs frames from a CaptureMethod, compares them in the native
 * screenshot processor and sends the result as JPEG updates through the current
 * ScreenSharingListener2. A RateLimiter paces the loop, and each processed frame ends with a
 * frame-number command taken from the limiter's sequence. A full update (display parameters, the
 * cursor on first use, the whole screen and, when available, the virtual button bar) is sent when
 * the processor reports a changed bitmap or a full update is pending; otherwise only changed
 * rectangles are sent. While the frame's orientation is unknown, it is derived from the display
 * rotation and refined by sampling offsets over the first frames, with an overlay shown meanwhile.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Message;
import android.view.Display;
import android.view.WindowManager;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingsessionlib.screen.JNIScreenshotProcessor;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.teamviewerlib.event.EventHub;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ScreenUpdateSender extends Thread 
{
  private static final int FRAME_RATE_MAX = 5;
  private static final int COLOR_DEPTH_MAX = 16; // bit per pixel
  private static final int COLOR_DEPTH_DEFAULT = COLOR_DEPTH_MAX; // bit per pixel
  private static final int JPEG_QUALITY = 80; // percent
  private static final int ORIENTATION_CORRECTION_ITERATIONS = 5;

  /**
   * Set by shutdown(); the capture loop also stops when the thread is interrupted.
   */
  private boolean shutdownRequested = false;
  /**
   * True at start and after a reconnect, so the next frame goes out as a full update;
   * sendDisplayParams clears it.
   */
  private boolean fullUpdatePending = true;
  /**
   * The cursor image is sent only once, together with the first display parameters.
   */
  private boolean cursorPending = true;
  private VirtualButtonBar buttonBar = null;
  private CaptureMethod connection;
  private ScreenSharingListener2 sender = null;
  /**
   * orientationSamples counts the frames seen by detectOrientation; candidateOrientation and
   * candidateCount track how many sampled offsets in a row have been equal.
   */
  private int orientationSamples = 0;
  private int candidateOrientation = -1;
  private int candidateCount = 0;
  private final RateLimiter frameLimiter;

  private final EventListener2 reconnectListener = new EventListener2()
  {

    @Override
    public void onEvent(EventHub.EventType type, EventProperties args)
    {
        RateLimiter limiter = frameLimiter;
        if (limiter != null) {
            // After a reconnect the next frame is forced to be a full update, and the last sent
            // sequence number is passed to the limiter as acknowledged.
            fullUpdatePending = true;
            limiter.onAcknowledged(limiter.getLastSequence());
        }
    }
  };
  private final boolean hasButtonBar = ButtonBarFactory.isAvailable();
  private final ByteArrayOutputStream jpegBuffer;
  private OrientationFixOracle orientationDetector;
  private OverlayUiHandler handler;

  public ScreenUpdateSender(CaptureMethod method)
  {
    connection = method;
    frameLimiter = new RateLimiter(FRAME_RATE_MAX, 200);
    
    // The listener is registered here and removed in shutdown(), so every instance needs
    // shutdown() to unregister it.
    EventHub.getInstance().addListener(reconnectListener, EventHub.EventType.EVENT_RECONNECT_SUCCEEDED);
    orientationDetector = new OrientationFixOracle();
    handler = new OverlayUiHandler();
    jpegBuffer = new ByteArrayOutputStream();
  }

  public void shutdown()
  {
    Logging.info("ScreenUpdateSender", "shutdown");
    shutdownRequested = true;

    EventHub.getInstance().removeListener(reconnectListener);

    try
    {
      // The interrupt wakes the thread if it is waiting in waitUntilSendable. If the calling
      // thread is itself interrupted during the join, it joins again and then restores its own
      // interrupt status.
      interrupt();
      join();
    }
    catch (InterruptedException e0)
    {
      try
      {
        join();
      }
      catch (InterruptedException e1)
      {
        Logging.error("ScreenUpdateSender", "catched InterruptedException while shutting down capture thread");
      }
      Thread.currentThread().interrupt();
    }
    finally
    {
      Logging.info("ScreenUpdateSender", "shutdown - thread ended");
      // The sender is cleared only after the thread has ended, so no further command can be sent.
      // postOrientationStop must run before handler is set to null because it posts through that
      // handler.
      setSender(null);
      orientationDetector = null;
      buttonBar = null;
      postOrientationStop();
      handler = null;
      JNIScreenshotProcessor.releaseInstance();
    }
  }

  public void setSender(ScreenSharingListener2 sender)
  {
    this.sender = sender;
  }

  private void sendCommand(StreamCommand command)
  {
    // A local copy is used so that a setSender(null) from another thread between the check and the
    // call cannot null it out.
    ScreenSharingListener2 currentSender = sender;
    if (currentSender != null)
    {
      // Every outgoing command is tagged with the stream kind and the target participant.
      command.put(PacketField.KnownStream, ScreenSharingTypes.StreamKind.DefaultStream_Misc.getValue());
      command.put(PacketField.TargetParticipantID, CommandFlags.destinationParticipantId.getValue());
      currentSender.onReset(command);
    }
    else
      Logging.error("ScreenUpdateSender", "Cannot send TVCommand: sender is null");
  }

  @Override
  public void run()
  {
    Logging.info("ScreenUpdateSender", "capture thread started");
    currentThread().setName("CaptureThread");
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);

    while (!isInterrupted() && !shutdownRequested)
    {
      if (frameLimiter.canSend())
      {
        // The send time is recorded before processing, so pacing counts from the start of the
        // frame even when the frame sends nothing.
        frameLimiter.recordSendTime();
        processFrame();
      }
      else
      {
        // Calling interrupt() sets the flag again, so the loop condition ends the thread.
        try { frameLimiter.waitUntilSendable();  }
        catch (InterruptedException e) { interrupt(); };
      }
    }

    Logging.info("ScreenUpdateSender", "capture thread ended");
  }

  private void processFrame()
  {
    if (connection == null)
    {
      Logging.error("ScreenUpdateSender", "processFrame(): Method is null");
      return;
    }
    
    JNIScreenshotProcessor snapshotProcessor = JNIScreenshotProcessor.getInstance();

    ParcelableBounds bounds = connection.captureFrameInfo();
    if (bounds == null)
    {
      Logging.debug("ScreenUpdateSender", "processFrame(): screenshot creation failed");
      return;
    }
    // Width comes from getTop() and height from getRight() of the bounds; a frame is skipped
    // unless both are positive.
    int c_width = bounds.getTop();
    int c_height = bounds.getRight();
    if (c_width <= 0 || c_height <= 0)
    {
      Logging.debug("ScreenUpdateSender", "processFrame(): invalid screenshot size: width=" +
                                          c_width + ", height=" + c_height);
      return;
    }

    int rotation = 0;
    int orientation = bounds.getLeft();
    // Orientation unknown (-1): derive it from the display rotation
    if (orientation == -1)
    {
        WindowManager windowManager = (WindowManager) ContextHelper.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        rotation = display.getRotation();
        int clientWidth = display.getWidth();
        int clientHeight = display.getHeight();
        orientation = orientationDetector.correctOrientation(rotation, c_width, c_height, clientWidth, clientHeight);
    }

    FileDescriptor nativeBitmap = snapshotProcessor.getBuffer(bounds, orientation);
    
    if (nativeBitmap == null)
    {
        Logging.error("ScreenUpdateSender", "processFrame(): did not get filedescriptor");
        return;
    }

    if (!connection.copyScreenshot(nativeBitmap, bounds.getWidth()))
    {
      Logging.error("ScreenUpdateSender", "processFrame():copying screenshot to shared memory failed");
      return;
    }
    
    // detect the orientation offset while the screenshot orientation is unknown
    if (bounds.getLeft() == -1) {
        detectOrientation(rotation);
    }

    // consumeBitmapChanged() is called first on every frame, so the changed flag is consumed even
    // when a full update is already pending. Only a frame with neither condition takes the partial
    // path.
    if (!snapshotProcessor.consumeBitmapChanged() && !fullUpdatePending)
    {
      int numRects = snapshotProcessor.calcUpdateRects();

      // Returning here also skips the frame counter, so an unchanged screen produces no traffic.
      if (numRects == 0)
        return; // nothing has changed

      if (!snapshotProcessor.copyScreenshotData())
      {
        Logging.error("ScreenUpdateSender", "processFrame(): copyScreenshotData() failed");
        return;
      }

      // A negative count means the whole screen changed; it is sent without new display
      // parameters.
      if (numRects < 0) // full update
      {
        sendFullScreenUpdate();
      }
      else
        for (Rect r : snapshotProcessor.getUpdateRects())
          sendPartialUpdate(r);
    }
    else
    {
      int width = snapshotProcessor.getWidth();
      int height = snapshotProcessor.getHeight();
      if (hasButtonBar)
        sendDisplayParams(width, height + VirtualButtonBar.getBarHeight(), COLOR_DEPTH_DEFAULT);
      else
        sendDisplayParams(width, height, COLOR_DEPTH_DEFAULT);

      if (!snapshotProcessor.copyScreenshotData())
      {
        Logging.error("ScreenUpdateSender", "processFrame(): copyScreenshotData() failed");
        return;
      }
      sendFullScreenUpdate();
      
      if (hasButtonBar)
        sendVirtualButtonBarUpdate(width, height);

      // repeat the frame number at the beginning of the transmission
      if (frameLimiter.getLastSequence() < 2)
      {
        for (int i = 0; i < 5; ++i)
          sendFrameCounter();
      }
    }
    sendFrameCounter();
  }

  private void sendJpegUpdate(Bitmap b, int left, int top)
  {
    StreamCommand t = new StreamCommand(CommandContext.TVCmdUpdate);
    t.put(CommandContext.ScreenUpdateField.Encoding, ScreenEncoding.Format.EncodingJPEG.getValue());

    // The rectangle is sent as inclusive corners in little-endian order, e.g. a 100x50 bitmap at
    // (10,20) gives 10, 20, 109, 69.
    byte[] rectData = new byte[16]; // 4 x int (left, top, right, bottom)
    ByteBuffer buf = ByteBuffer.wrap(rectData);
    buf.order(ByteOrder.LITTLE_ENDIAN);
    buf.putInt(left);
    buf.putInt(top);
    buf.putInt(left + b.getWidth() - 1);
    buf.putInt(top + b.getHeight() - 1);
    t.put(CommandContext.ScreenUpdateField.Rect, rectData);

    // The shared buffer is reset on each call so it holds only this frame's JPEG.
    jpegBuffer.reset();
    b.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpegBuffer);
    t.put(CommandContext.ScreenUpdateField.Data, jpegBuffer.toByteArray());
    
    sendCommand(t);
  }
  
  private void sendFullScreenUpdate()
  {
    Bitmap screen = JNIScreenshotProcessor.getInstance().getResultBitmap();
    sendJpegUpdate(screen, 0, 0);
  }

  private void sendPartialUpdate(Rect r)
  {
      Bitmap screen = JNIScreenshotProcessor.getInstance().getResultBitmap();
      // The processor's rectangles are treated as inclusive, e.g. left 10 and right 19 give a
      // width of 10.
      int width  = (r.right - r.left + 1);
      int height = (r.bottom - r.top + 1);
      if (width <= 0 || height <= 0)
      {
        Logging.error("ScreenUpdateSender", "sendPartialupdate(): invalid rect: r=" + r);
        return;
      }
      
      Bitmap b;
      // Below API level 19 the region is cut out with createBitmap. Otherwise the whole screen is
      // drawn into a new bitmap at a negative offset so the region lands at the origin, and
      // setBitmap(null) then detaches the canvas.
      if (android.os.Build.VERSION.SDK_INT < 19)
          b = Bitmap.createBitmap(screen, r.left, r.top, width, height);
      else
      {
          b = Bitmap.createBitmap(width, height, screen.getConfig());
          Canvas canvas = new Canvas(b);
          canvas.drawBitmap(screen, -r.left, -r.top, null);
          canvas.setBitmap(null);
      }
      sendJpegUpdate(b, r.left, r.top);
  }

  private void sendVirtualButtonBarUpdate(int left, int top)
  {
    if (left <= 0 || top <= 0)
    {
        Logging.error("ScreenUpdateSender", "sendVirtualButtonBarUpdate(): invalid screen size: width=" + left + ", height=" + top);
        return;
    }
    Bitmap.Config config = JNIScreenshotProcessor.getInstance().getResultBitmap().getConfig();
    // The bar is built again on each full update for the current size, with its top at the screen
    // height, so it sits directly below the screen image.
    buttonBar = ButtonBarFactory.createBar(left, top, config);
    sendJpegUpdate(buttonBar.getBitmap(), 0, top);
  }

  public HardwareKey getClickDestination(int x, int y) 
  {
      Bitmap screen = JNIScreenshotProcessor.getInstance().getResultBitmap();
      // Points inside the screen map to Screen; points below it go to the bar's hit test, which
      // uses the same coordinates; with no bar built yet they are Unknown.
      if (x < 0 || y < 0 || screen == null)
          return HardwareKey.Unknown;

      if (x < screen.getWidth() && y < screen.getHeight())
          return HardwareKey.Screen;
      if (buttonBar != null)
          return buttonBar.hitTest(x, y);

      Logging.error("ScreenUpdateSender", "getClickDestination: no vbb!");
      return HardwareKey.Unknown;
  }

  private void sendFrameCounter()
  {
    StreamCommand t = new StreamCommand(CommandContext.TVCmdUpdate);
    t.put(CommandContext.ScreenUpdateField.Number, frameLimiter.nextSequence());
    sendCommand(t);
  }
  
  private void sendDisplayParams(int width, int height, int bitDepth)
  {
    StreamCommand t = new StreamCommand(CommandContext.TVCmdDisplayParams);
    t.put(CommandContext.DisplayParamsField.Width, width);
    t.put(CommandContext.DisplayParamsField.Height, height);
    t.put(CommandContext.DisplayParamsField.Monitors, 1);
    t.put(CommandContext.DisplayParamsField.IsSingleWindow, false);
    t.put(CommandContext.DisplayParamsField.MaxBPP, bitDepth);
    t.put(CommandContext.DisplayParamsField.Bpp, bitDepth);
    t.put(CommandContext.DisplayParamsField.Quality, JPEG_QUALITY);
    t.put(CommandContext.DisplayParamsField.CurrentMonitor, 0);
    sendCommand(t);
    // Any full update that goes through here ends the pending state.
    fullUpdatePending = false;
    if (cursorPending) 
    {
      sendCursorImage();
      cursorPending = false;
    }
  }

  private void sendCursorImage()
  {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Decoding without scaling keeps the cursor at its pixel size, whatever the screen density.
    options.inScaled = false;

    Bitmap cursor = BitmapFactory.decodeResource(ContextHelper.getResources(), R.drawable.tv_cursor, options);
    StreamCommand t = CursorImageEncoder.createCursorCommand(cursor, 0, 0);
    t.put(CommandContext.CursorField.X, 0);
    t.put(CommandContext.CursorField.Y, 0);
    t.put(CommandContext.CursorField.Grabbing, false);

    sendCommand(t);
  }
    
  public final void setFrameRate(int frameRate)
  {
      frameLimiter.onAcknowledged(frameRate);
  }
  
  private final void postOrientationStart()
  {
      final int MSG_SHOW = 0;
      Message msg = handler.obtainMessage(MSG_SHOW);
      handler.sendMessage(msg);
  }

  private final void postOrientationStop() 
  {
      final int MSG_DISMISS = 1;
      Message msg = handler.obtainMessage(MSG_DISMISS);
      handler.sendMessage(msg);      
  }  

  /**
   * Sample 0 shows the overlay. Samples 1–5 query an offset until three equal offsets in a row
   * have been seen. Sample 5 also posts the dismiss message, and later calls return at once. For
   * example, offsets 2, 2, 2 on samples 1–3 force offset 2 and dismiss the overlay at sample 3. A
   * negative offset resets the run.
   */
  private void detectOrientation(int rotation)
  {
      final int MAX_TRY_COUNT = 3;
      if (orientationSamples > ORIENTATION_CORRECTION_ITERATIONS)
          return;

      if (orientationSamples == ORIENTATION_CORRECTION_ITERATIONS)
          postOrientationStop();
      
      if (orientationSamples == 0)
          postOrientationStart();
      else if (candidateCount < MAX_TRY_COUNT) {
         JNIScreenshotProcessor sshot = JNIScreenshotProcessor.getInstance();
         if (sshot != null) {
             int newOrientation = sshot.getOrientationOffset(rotation, 4, 8, 12, 16);
             if (newOrientation >= 0) {
                 if (candidateOrientation == newOrientation) {
                     candidateCount++;
                 }
                 else {
                     candidateOrientation = newOrientation;
                     candidateCount = 1;
                 }
                 if (candidateCount >= MAX_TRY_COUNT) {
                     Logging.info("ScreenUpdateSender", "using detected orientation offset: " + newOrientation);
                     orientationDetector.setForcedOffset(newOrientation);
                     postOrientationStop();
                 }                 
             } else {
                 candidateOrientation = -1;
                 candidateCount = 0;
             }
         }
      }
      orientationSamples++;
  }
}
