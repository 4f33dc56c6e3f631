/*
 * Answers remote screenshot requests. A request registers an observer for Screenshot system info
 * and raises an event. When monitor data delivers an image file path, the image is loaded,
 * downscaled and JPEG-compressed, then sent back as a response carrying format, data, size and a
 * result code. The observer is keyed by this object's hash code and removed on stop.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class ScreenshotModule extends RemoteSupportModule {
	private static final Bitmap.CompressFormat FORMAT = Bitmap.CompressFormat.JPEG;

	/**
	 * Key under which the screenshot observer is added and removed.
	 */
	private final int id = hashCode();

	private SessionEventListener listener = new SessionEventListener() {
		@Override
		public void onMonitorData(int event, SystemInfoType type, TypedValue value) {
			// The monitor value is taken as an image file path; a missing or unreadable file
			// yields null and so a failure response.
			String file = (String) value.getValue();
			IconUtils.IconData data = loadScaledJpeg(file);
			sendResponse(data);
		}
	};

	public ScreenshotModule() {
		super(ModuleType.Screenshot, 1L);
	}

	@Override
	protected boolean onInitialize() {
		setStreamType(ScreenSharingTypes.StreamType.StreamType_RS_Screenshot);
		return true;
	}

	@Override
	protected boolean onStart() {
		return true;
	}

	@Override
	protected boolean onStop() {
		SubscriptionCleaner.getInstance().removeObserver(SystemInfoType.Screenshot, id);
		return true;
	}

	@Override
	public boolean handleRsCommand(RemoteSupportMessage message) {
		// The base class goes first. Only messages it leaves unhandled reach the switch, and
		// unknown types return false.
		if (!super.handleRsCommand(message)) {
			switch (message.getRemoteType()) {
				case RSCmdRequestScreenshot:
					requestScreenshot();
					break;
				default:
					return false;
			}
			return true;
		}
		return true;
	}

	private void requestScreenshot() {
		SubscriptionCleaner.getInstance().addObserver(SystemInfoType.Screenshot, id, listener, false);
		triggerInfo(InfoLevel.MajorNews, SessionEvent.ScreenshotRequested, R.string.tv_rs_event_screenshot_requested);
	}

	private void sendResponse(IconUtils.IconData icon) {
		RemoteSupportMessage response = new RemoteSupportMessage(RSCommandType.RSCmdScreenshotResponse);

		RSCommandType.ResultCode result;
		// Without an icon or with empty data, the response carries only the failure result and no
		// image fields.
		if (icon != null && icon.data != null && icon.data.length > 0) {
			triggerInfo(InfoLevel.Info, R.string.tv_rs_event_screenshot_sent);
			Bitmap.CompressFormat format = FORMAT;
			RSCommandType.ImageFormat imageFormat;
			// FORMAT is JPEG, so this switch takes the jpeg branch with a success result.
			switch (format) {
				case PNG:
					imageFormat = RSCommandType.ImageFormat.png;
					result = RSCommandType.ResultCode.success;
					break;
				case JPEG:
					imageFormat = RSCommandType.ImageFormat.jpeg;
					result = RSCommandType.ResultCode.success;
					break;
				default:
					imageFormat = RSCommandType.ImageFormat.unknown;
					result = RSCommandType.ResultCode.unknown;
					break;
			}

			response.put(RSCommandType.ImageParam.Format, imageFormat.getValue());
			response.put(RSCommandType.ImageParam.Data, icon.data);
			response.put(RSCommandType.ImageParam.Width, icon.width);
			response.put(RSCommandType.ImageParam.Height, icon.height);
		} else {
			result = RSCommandType.ResultCode.failure;
		}

		response.put(RSCommandType.ImageParam.Result, result.getValue());
		sendRsCommand(response, getStreamType());
	}

	/**
	 * Loads the image from file and halves both dimensions until neither is greater than 1024
	 * @param file the path to the image file
	 * @return the compressed image data, or null on failure
	 */
	private IconUtils.IconData loadScaledJpeg(String file) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Decoding bounds only reads the size without allocating pixels. A missing file or
		// non-image leaves a size of zero or less, which falls to the null branch.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, opt);
		int w = opt.outWidth;
		int h = opt.outHeight;
		if (w > 0 && h > 0) {
			boolean scaled = false;
			int maxEdgeLenght = 1024;
			// Both sides are halved with integer division until each is at most 1024. For example,
			// 2560x1440 becomes 1280x720 and then 640x360, and an odd side loses a pixel at each
			// step.
			while (w > maxEdgeLenght || h > maxEdgeLenght) {
				w = w / 2;
				h = h / 2;
				scaled = true;
			}

			Bitmap bitmap = BitmapFactory.decodeFile(file);
			if (bitmap == null) {
				Logging.error("ModuleScreenshot", "Can't decode " + file);
				return null;
			}
			if (scaled) {
				bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
				if (bitmap == null) {
					Logging.error("ModuleScreenshot", "Can't scale Bitmap");
					return null;
				}
			}

			byte[] data = null;
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Quality is 70, and the width and height returned are the scaled ones rather than the
			// file's.
			bitmap.compress(FORMAT, 70, stream);
			data = stream.toByteArray();
			bitmap.recycle();
			try {
				stream.close();
			} catch (IOException e) {
				Logging.warning("ModuleScreenshot", "IOException in stream.close(): " + e.getMessage());
			}
			return new IconUtils.IconData(w, h, data);
		} else {
			Logging.error("ModuleScreenshot", file + " does not exist or is not an image");
			return null;
		}
	}

}
