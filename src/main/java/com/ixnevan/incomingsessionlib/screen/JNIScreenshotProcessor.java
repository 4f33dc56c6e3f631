/*
 * Hands out two alternating shared-memory buffers as file descriptors and uses the native
 * "scrproc" library to diff the latest two captures and copy the current one into a Bitmap,
 * rotated to the display orientation. getBuffer flips bufferIndex, rebuilds that slot's MemoryFile
 * when its stream info no longer matches, stores the orientation and sizes the bitmaps.
 * calcUpdateRects and copyScreenshotData then read the current slot, and calcUpdateRects also
 * reads the other one. All methods share bufferIndex, orientation and the bitmapChanged flag.
 * releaseInstance drops the singleton and frees its bitmaps and memory files.
 */
package com.ixnevan.incomingsessionlib.screen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.MemoryFile;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.internal.FileBuffer;
import com.ixnevan.sdk.screensharing.internal.HelperFuncs;
import com.ixnevan.sdk.screensharing.internal.MemoryFileHelper;
import com.ixnevan.sdk.screensharing.internal.ParcelableBounds;

import java.io.FileDescriptor;
import java.io.IOException;

public class JNIScreenshotProcessor
{
	/**
	 * Without the library, every public native-backed method logs and returns null, -1 or false
	 * instead of throwing.
	 */
	private static final String TAG = "JNIScreenshotProcessor";
	private static JNIScreenshotProcessor instance = null;
	private static boolean libraryLoaded;
	
	private Bitmap screenshot = null;
	private Bitmap rotatedBitmap = null;
	/**
	 * Either screenshot itself (orientation 0) or rotatedBitmap, so it is overwritten by the next
	 * copy.
	 */
	private Bitmap resultBitmap = null;
	/**
	 * Pixel format the screenshot bitmap was last sized for; compared in prepareBitmaps to detect
	 * a change.
	 */
	private int pixelFormat = 0;
	private int orientation = 0;
	private boolean bitmapChanged = false;
	private Rect[] updateRects = null;
	private Matrix rotationMatrix = null;
	private Canvas canvas;
	/**
	 * Two capture slots: buffers[bufferIndex] is the current capture and the other slot holds the
	 * previous one.
	 */
	private FileBuffer[] buffers = new FileBuffer[2];
	private int bufferIndex = 0;

	static
	{
		try
		{
			System.loadLibrary( "scrproc" );
			libraryLoaded = true; // don't throw an exception here, but check in
									// each function
		}
		catch( UnsatisfiedLinkError e )
		{
			Logging.error( TAG, "loading screenprocessor failed" );
			libraryLoaded = false;
		}
	}

	private JNIScreenshotProcessor()
	{
		buffers[0] = new FileBuffer();
		buffers[1] = new FileBuffer();
	}

	public static JNIScreenshotProcessor getInstance()
	{
		if( instance == null )
			instance = new JNIScreenshotProcessor();
		return instance;
	}

	public static void releaseInstance()
	{
		// The static reference is cleared before freeing, so getInstance after this builds a new
		// processor.
		JNIScreenshotProcessor currentInstance = instance;
		instance = null;
		if( currentInstance != null )
		{
			currentInstance.recycleBitmaps();
		}
	}

	private void recycleBitmaps()
	{
		// Each field is nulled before its bitmap is recycled, so no recycled bitmap stays
		// reachable through the object.
		Bitmap bitmapCache = screenshot;
		screenshot = null;
		if( bitmapCache != null )
			bitmapCache.recycle();
		bitmapCache = rotatedBitmap;
		rotatedBitmap = null;
		if( bitmapCache != null )
			bitmapCache.recycle();
		bitmapCache = resultBitmap;
		resultBitmap = null;
		if( bitmapCache != null )
			bitmapCache.recycle();
		FileBuffer[] bufferCache = buffers;
		buffers = null;
		if( bufferCache != null )
		{
			for( int i = 0; i < bufferCache.length; i++ )
			{
				MemoryFile mf = bufferCache[i].memoryFile;
				if( mf != null )
					mf.close();
			}
		}
	}

	public FileDescriptor getBuffer( ParcelableBounds streamInfo, int orientation )
	{
		FileDescriptor fileDescriptor = null;
		if( !libraryLoaded )
		{
			Logging.error( TAG, "getBuffer: can't process method - lib loading failed" );
			return null;
		}
		// Flips to the other slot first, so the slot filled last time becomes the "old" buffer for
		// calcUpdateRects.
		swapBuffers();
		FileBuffer fileBuffer = buffers[bufferIndex];
		// The slot is only rebuilt when its stream info differs; otherwise the existing memory and
		// descriptor are reused.
		if( !fileBuffer.matchesInfo( streamInfo ) )
		{
			// recreate memory and file descriptor
			MemoryFile mf = fileBuffer.memoryFile;
			if( mf != null )
				mf.close();
			try
			{
				// The memory size is taken from streamInfo.getWidth(), the same value later passed
				// to native code as linesize.
				mf = new MemoryFile( "tvBuf" + bufferIndex, streamInfo.getWidth() );
			}
			catch( IOException e )
			{
				Logging.error( TAG, "getBuffer(): error creating memory" );
				// clear old buffer
				buffers[bufferIndex] = new FileBuffer();
				return null;
			}
			fileBuffer.memoryFile = mf;
			fileBuffer.streamInfo = streamInfo;
			fileBuffer.fileDescriptor = MemoryFileHelper.getFileDescriptor( fileBuffer.memoryFile );
			if( fileBuffer.fileDescriptor == null )
			{
				Logging.error( TAG, "getBuffer(): filedescriptor is null" );
				fileBuffer.memoryFile.close();
				// clear old buffer
				buffers[bufferIndex] = new FileBuffer();
				return null;
			}
			// get linux file descriptor
			fileBuffer.size = jniGetLinuxFileDescriptor( fileBuffer.fileDescriptor );
		}
		fileDescriptor = fileBuffer.fileDescriptor;
		if( fileDescriptor == null )
		{
			Logging.info( TAG, "getBuffer(): cannot get buffer" );
			return null;
		}

		// Compared before assigning, so a new orientation raises bitmapChanged and prepareBitmaps
		// rebuilds the rotation matrix.
		if( orientation != this.orientation )
			bitmapChanged = true;
		this.orientation = orientation;
		if( !prepareBitmaps() )
			return null;

		return fileDescriptor;
	}

	public void swapBuffers()
	{
		// Toggles between the two slots: 0 becomes 1 and 1 becomes 0.
		bufferIndex = ( bufferIndex + 1 ) % 2;
	}

	public final boolean consumeBitmapChanged()
	{
		// Read-and-clear: bitmapChanged stays true, and the matrix is rebuilt on each getBuffer,
		// until this is called.
		boolean result = bitmapChanged;
		bitmapChanged = false;
		return result;
	}

	public final int calcUpdateRects()
	{
		if( !libraryLoaded )
		{
			Logging.error( TAG, "calcUpdateRects: can't process method - lib loading failed" );
			return -1;
		}
		FileBuffer oldBuffer = buffers[( bufferIndex + 1 ) % 2];
		FileBuffer newBuffer = buffers[bufferIndex];
		// Returns -1 when the two slots are not comparable, and updateRects keeps its earlier
		// value.
		if( !oldBuffer.matchesOther( newBuffer ) )
			return -1;
		ParcelableBounds streamInfo = newBuffer.streamInfo;
		// The native call fills internal arrays that the four copy calls below read; a count of
		// zero or less skips that, leaving updateRects unchanged.
		int updateRectCount = jniCalcUpdateRects( newBuffer.size, oldBuffer.size, streamInfo.getTop(), streamInfo.getRight(), streamInfo.getBottom(), streamInfo.getHeight(), streamInfo.getWidth() );
		if( updateRectCount > 0 )
		{
			int[] left = jniCopyUpdateRectsLeft();
			int[] right = jniCopyUpdateRectsRight();
			int[] top = jniCopyUpdateRectsTop();
			int[] bottom = jniCopyUpdateRectsBottom();
			// All four edge arrays must be present and hold exactly updateRectCount entries, or
			// nothing is stored.
			if( left == null || right == null || top == null || bottom == null || left.length != updateRectCount || right.length != updateRectCount || top.length != updateRectCount || bottom.length != updateRectCount )
				return -1;
			// getTop() is read as the capture width and getRight() as its height, as in
			// prepareBitmaps.
			int width = streamInfo.getTop();
			int height = streamInfo.getRight();
			updateRects = new Rect[updateRectCount];
			if( updateRects == null )
			{
				Logging.error( TAG, "out of memory: cannot allocate memory for " + updateRectCount + " rectangles" );
				return -1;
			}
			for( int i = 0; i < updateRectCount; i++ )
			{
				updateRects[i] = new Rect();
				// Maps each rectangle from capture to rotated coordinates. With width 720 and
				// height 1280 and edges left 10, right 20, top 30, bottom 40, case 1 gives top 699
				// and bottom 709, and case 2 gives left 689, right 699, top 1239 and bottom 1249.
				switch( orientation )
				{
					default:
						updateRects[i].left = left[i];
						updateRects[i].right = right[i];
						updateRects[i].top = top[i];
						updateRects[i].bottom = bottom[i];
						break;
					case 1:
						updateRects[i].left = top[i];
						updateRects[i].right = bottom[i];
						updateRects[i].top = width - 1 - right[i];
						updateRects[i].bottom = width - 1 - left[i];
						break;
					case 2:
						updateRects[i].left = width - 1 - right[i];
						updateRects[i].right = width - 1 - left[i];
						updateRects[i].top = height - 1 - bottom[i];
						updateRects[i].bottom = height - 1 - top[i];
						break;
					case 3:
						updateRects[i].left = height - 1 - bottom[i];
						updateRects[i].right = height - 1 - top[i];
						updateRects[i].top = left[i];
						updateRects[i].bottom = right[i];
						break;
				}
			}
		}
		return updateRectCount;
	}

	public final Rect[] getUpdateRects()
	{
		return updateRects;
	}

	public final int getWidth()
	{
		ParcelableBounds streamInfo = buffers[bufferIndex].streamInfo;
		int width = 0;
		// Orientations 1 and 3 swap the capture's two dimensions; any value outside 0–3 yields 0.
		switch( orientation )
		{
			case 0:
			case 2:
				width = streamInfo.getTop();
				break;
			case 1:
			case 3:
				width = streamInfo.getRight();
				break;
		}

		return width;
	}

	public final int getHeight()
	{
		ParcelableBounds streamInfo = buffers[bufferIndex].streamInfo;
		int height = 0;
		// Mirrors getWidth: swapped for 1 and 3, and 0 for orientations outside 0–3.
		switch( orientation )
		{
			case 0:
			case 2:
				height = streamInfo.getRight();
				break;
			case 1:
			case 3:
				height = streamInfo.getTop();
				break;
		}
		return height;
	}

	/**
	 * copy the screenshot in memory and rotate it. The result is accessible via
	 * getResultBitmap()
	 * 
	 * @return true if successfully
	 */
	public final boolean copyScreenshotData()
	{
		if( !libraryLoaded )
		{
			Logging.error( TAG, "copyScreenshotData: can't process method - lib loading failed" );
			return false;
		}

		FileBuffer fileBuffer = buffers[bufferIndex];
		ParcelableBounds streamInfo = fileBuffer.streamInfo;
		// The native copy fills the screenshot bitmap that prepareBitmaps sized for the current
		// slot; on failure no rotation is drawn and resultBitmap keeps its previous value.
		if( !jniCopyScreenshotDataToBitmap( fileBuffer.size, streamInfo.getTop(), streamInfo.getRight(), streamInfo.getBottom(), streamInfo.getHeight(), streamInfo.getWidth(), screenshot ) )
		{
			return false;
		}
		drawResult();
		return true;
	}

	public final Bitmap getResultBitmap()
	{
		return resultBitmap;
	}

	public final int getOrientationOffset( int orientation, int screenshotX, int screenshotY, int displayWidth, int displayHeight )
	{
		if( !libraryLoaded )
		{
			Logging.error( TAG, "getOrientationOffset: can't process method - lib loading failed" );
			return -1;
		}
		FileBuffer fileBuffer = buffers[bufferIndex];
		ParcelableBounds streamInfo = fileBuffer.streamInfo;
		// Returns whatever the native code computes for the current slot's memory and stream info.
		return jniGetOrientationOffset( orientation, fileBuffer.size, streamInfo.getTop(), streamInfo.getRight(), streamInfo.getBottom(), streamInfo.getHeight(), streamInfo.getWidth(), screenshotX, screenshotY, displayWidth, displayHeight );
	}

	private native int jniCalcUpdateRects( int curMemFd, int lastMemFd, int top, int right, int bottom, int pixelFormat, int linesize );

	@SuppressWarnings("MethodMayBeStatic")
	private native int[] jniCopyUpdateRectsLeft();

	@SuppressWarnings("MethodMayBeStatic")
	private native int[] jniCopyUpdateRectsRight();

	@SuppressWarnings("MethodMayBeStatic")
	private native int[] jniCopyUpdateRectsTop();

	@SuppressWarnings("MethodMayBeStatic")
	private native int[] jniCopyUpdateRectsBottom();

	private native int jniGetLinuxFileDescriptor( FileDescriptor fileDescriptor );

	@SuppressWarnings("MethodMayBeStatic")
	private native boolean jniCopyScreenshotDataToBitmap( int memFd, int top, int right, int bottom, int pixelFormat, int linesize, Bitmap screenshot );

	private native int jniGetOrientationOffset( int orientation, int memFd, int top, int right, int bottom, int pixelFormat, int linesize, int screenshotX, int screenshotY, int displayWidth, int displayHeight );

	private boolean prepareBitmaps()
	{
		ParcelableBounds streamInfo = buffers[bufferIndex].streamInfo;
		int width = streamInfo.getTop();
		int height = streamInfo.getRight();
		// getHeight() of the stream info is read as the pixel format code.
		int pixelFormat = streamInfo.getHeight();
		if( width <= 0 || height <= 0 )
		{
			Logging.error( TAG, "prepareBitmap(): invalid screenshot size: width=" + width + ", height=" + height );
			return false;
		}

		if( screenshot == null || screenshot.getWidth() != width || screenshot.getHeight() != height || this.pixelFormat != pixelFormat )
		{
			// Formats 1 and 2 both map to ARGB_8888 and format 4 to RGB_565; any change in size or
			// format raises bitmapChanged.
			switch( pixelFormat )
			{
				case 1:
				case 2:
					Logging.info( TAG, "bitmap config changed: width=" + width + " height=" + height + " format=" + pixelFormat );
					screenshot = HelperFuncs.reuseBitmap( screenshot, width, height, Bitmap.Config.ARGB_8888 );
					this.pixelFormat = pixelFormat;
					bitmapChanged = true;
					break;
				case 4:
					Logging.info( TAG, "bitmap config changed: width=" + width + " height=" + height + " format=" + pixelFormat );
					screenshot = HelperFuncs.reuseBitmap( screenshot, width, height, Bitmap.Config.RGB_565 );
					this.pixelFormat = pixelFormat;
					bitmapChanged = true;
					break;
				// Any other format fails the whole getBuffer call. Null is returned even though
				// the buffer was already prepared.
				default:
					Logging.error( TAG, "unsupported pixel format " + pixelFormat );
					return false;
			}
		}

		// prepare rotation bitmap
		int rotatedWidth = width;
		int rotatedHeight = height;
		// Orientations 1 and 3 swap the rotated bitmap's width and height, so a 720×1280 capture
		// needs a 1280×720 target.
		switch( orientation )
		{
			case 1:
			case 3:
				rotatedWidth = height;
				rotatedHeight = width;
				break;
		}
		if( rotatedBitmap == null || rotatedBitmap.getWidth() != rotatedWidth || rotatedBitmap.getHeight() != rotatedHeight || rotatedBitmap.getConfig() != screenshot.getConfig() )
		{
			rotatedBitmap = HelperFuncs.reuseBitmap( rotatedBitmap, rotatedWidth, rotatedHeight, screenshot.getConfig() );
			// The canvas is rebuilt only when rotatedBitmap is reallocated, so it always draws
			// into the current target.
			canvas = new Canvas( rotatedBitmap );
		}

		if( bitmapChanged )
			setupRotationMatrix();
		return true;
	}

	private void setupRotationMatrix()
	{
		// Each matrix rotates and then shifts the image back into positive coordinates. For case 1
		// with a screenshot width of 720, (x, y) maps to (y, 720 − x), so the corner (720, 0)
		// lands at (0, 0). Case 3 maps to (height − y, x) and case 2 to (width − x, height − y).
		switch( orientation )
		{
			case 1:
				rotationMatrix = new Matrix();
				rotationMatrix.setRotate( 270 );
				rotationMatrix.postTranslate( 0, screenshot.getWidth() );
				break;
			case 2:
				rotationMatrix = new Matrix();
				rotationMatrix.setRotate( 180 );
				rotationMatrix.postTranslate( screenshot.getWidth(), screenshot.getHeight() );
				break;
			case 3:
				rotationMatrix = new Matrix();
				rotationMatrix.setRotate( 90 );
				rotationMatrix.postTranslate( screenshot.getHeight(), 0 );
				break;
			default:
				// Orientation 0, and any unknown value, needs no rotation; drawResult then uses
				// the screenshot directly.
				rotationMatrix = null;
		}
	}

	private void drawResult()
	{
		switch( orientation )
		{
			case 0:
				resultBitmap = screenshot;
				break;
			case 1:
			case 2:
			case 3:
				// Draws through the matrix that prepareBitmaps set up for this orientation into
				// rotatedBitmap via canvas.
				canvas.drawBitmap( screenshot, rotationMatrix, null );
				resultBitmap = rotatedBitmap;
				break;
			default:
				Logging.warning( TAG, "invalid screenshot orientation " + orientation );
				// fall back to 0 degree orientation
				resultBitmap = screenshot;
				break;
		}
	}
}
