package com.ixnevan.incomingsessionlib.instantsupport;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.internal.ConfigLoader;
import com.ixnevan.sdk.screensharing.internal.Keep;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Generates session codes, using a custom configuration that is loaded first.
 */
public class SessionCodeGenerator
{
	public enum GenerationResult
	{
		Success ( 0 ),
		Error_ConfigNotExisting ( 1 ),
		Error_InvalidConfig ( 2 ),
		Error_IOError ( 3 ),
		Error_CreationFailed ( 4 );

		private final int code;

		private GenerationResult ( int code )
		{
			this.code = code;
		}

		/**
		 * Unlike the enums in InstantSupportProvider, this returns null for an unknown code
		 * instead of throwing.
		 */
		public static GenerationResult fromCode ( int code )
		{

			for ( GenerationResult val : GenerationResult.values() )
				if ( val.code == code )
					return val;

			return null;
		}
	}

	public interface GenerationCallback
	{
		void onGenerationResult ( GenerationResult res, int sessionCode );
	}

	private final ConfigLoader.ConfigListener listener = new ConfigLoader.ConfigListener ()
	{
		@Override
		public void onConfigReady ( ConfigLoader.LoadResult loadResult, String configFilePath )
		{
			// The load result may arrive after release(); the native handle must not be used then,
			// so the callback is not called either.
			if ( released.get () )
			{
				Logging.warning ( "SessionCodeGenerator", "Loading finished: Already released." );
				return;
			}

			// A cancelled load ends silently; the callback is never called in this case.
			if ( cancelled.get () )
			{
				Logging.info ( "SessionCodeGenerator", "Loading finished: Creation was cancelled." );
				return;
			}

			if ( loadResult == ConfigLoader.LoadResult.Success )
			{
				// On success the result is reported later by native code through
				// onGenerationFinished, not here.
				jniCreateSessionCode ( nativeHandle, configFilePath, name, description, lastSessionCode );
			}
			else if ( loadResult == ConfigLoader.LoadResult.NonExistent )
			{
				Logging.error ( "SessionCodeGenerator", "No Config found for the given configID." );
				callback.onGenerationResult ( GenerationResult.Error_ConfigNotExisting, 0 );
			}
			else
			{
				// Every load result other than Success and NonExistent is reported as
				// Error_IOError.
				Logging.error ( "SessionCodeGenerator", "Invalid configId, downloading of the custom configuration failed." );
				callback.onGenerationResult ( GenerationResult.Error_IOError, 0 );
			}
		}
	};

	private final String configId;
	private final String name;
	private final String description;
	private final int lastSessionCode;
	private final GenerationCallback callback;
	private final long nativeHandle;
	private AtomicBoolean cancelled;
	private AtomicBoolean released;

	/**
	 * Creates a new SessionCodeGenerator using the given configID, name and description.
	 * After creating the SessionCodeGenerator, the user has to call generate(), in order
	 * to start loading the configuration.
	 */
	public SessionCodeGenerator ( String configId, String name, String description, int lastSessionCode, GenerationCallback callback )
	{
		this.configId = configId;
		this.name = name;
		this.description = description;
		this.lastSessionCode = lastSessionCode;
		this.callback = callback;

		cancelled = new AtomicBoolean ( false );
		released = new AtomicBoolean ( false );

		// The handle is created immediately; release() must be called to free it even if
		// generate() never runs.
		nativeHandle = jniCreate ( this, configId );
	}

	public void release ()
	{
		if ( released.compareAndSet ( false, true ) )
			jniRelease ( nativeHandle );
	}

	public void cancel ()
	{
		// Cancellation only takes effect when loading completes; a native generation that has
		// already started is not stopped.
		cancelled.set ( true );
	}

	/**
	 * Loads the custom config and then creates a new session code with it.
	 *
	 * @param customConfigDirectory The directory passed to the config loader.
	 */
	public void generate ( String customConfigDirectory )
	{
		// Each call creates a new loader, so calling generate() twice can produce two results.
		ConfigLoader loader = new ConfigLoader(configId, customConfigDirectory);
		loader.setListener(listener);
		loader.load();
	}

	@Keep
	private void onGenerationFinished(int result, int sessionCode)
	{
		GenerationResult genResult = GenerationResult.fromCode (result);
		if (genResult != null)
		{
			callback.onGenerationResult (genResult, sessionCode);
		}
		else
		{
			Logging.error ( "SessionCodeGenerator", "Generation finished. Failed to parse result." );
			// An unknown native result is reported as Error_IOError with session code 0.
			callback.onGenerationResult ( GenerationResult.Error_IOError, 0 );
		}
	}

	private static native long jniCreate ( SessionCodeGenerator obj, String configID);

	private static native void jniCreateSessionCode ( long nativeInstance, String configFilePath, String name, String description, int lastSessionCode );

	private static native void jniRelease ( long nativeInstance );
}
