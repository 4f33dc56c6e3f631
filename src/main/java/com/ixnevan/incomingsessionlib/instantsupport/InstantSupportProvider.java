package com.ixnevan.incomingsessionlib.instantsupport;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.internal.Keep;

import java.util.concurrent.atomic.AtomicBoolean;

public class InstantSupportProvider
{
	public enum RegistrationResult
	{
		Invalid ( 0 ),
		Success ( 1 ),
		NotSent ( 2 ),
		NoAck ( 3 );

		private final int code;

		private RegistrationResult ( int code )
		{
			this.code = code;
		}

		/**
		 * Maps a native result code back to its constant; unknown codes throw, and that exception
		 * would surface inside the native callback.
		 */
		public static RegistrationResult fromCode ( int code )
		{
			for ( RegistrationResult val : values() )
				if ( val.code == code )
					return val;

			throw new IllegalArgumentException ( "Invalid value for creating a RegistrationResult" );
		}
	}

	public enum InstantSupportError
	{
		Unknown ( 0 ),
		IDInvalid ( 1 ),
		Expired ( 2 ),
		Closed ( 3 );

		private final int code;

		private InstantSupportError ( int code )
		{
			this.code = code;
		}

		public static InstantSupportError fromCode ( int code )
		{
			for ( InstantSupportError val : values() )
				if ( val.code == code )
					return val;

			throw new IllegalArgumentException ( "Invalid value for creating a InstantSupportError" );
		}
	}

	/**
	 * Called from native code by name, so its name and signature must stay stable.
	 */
	@Keep
	private void onRegistrationFinished ( int res )
	{
		callback.onRegistrationResult ( RegistrationResult.fromCode ( res ) );
	}

	@Keep
	private void onUnregistrationFinished ( int result )
	{
		callback.onUnregistrationResult ( RegistrationResult.fromCode ( result ) );
	}

	@Keep
	private void onInstantSupportError ( int error, String details )
	{
		callback.onError ( InstantSupportError.fromCode ( error ), details );
	}

	/**
	 * Creates a provider and registers the given session code.
	 *
	 * @param callback     The callback used whenever InstantSupportProvider has made some progress.
	 * @param sessionCode The session code to be used.
	 * @return A new InstantSupportProvider.
	 * @throws IllegalArgumentException If the callback is null or the session code is 0.
	 */
	public static InstantSupportProvider create ( int sessionCode, Callback callback )
	{
		InstantSupportProvider inst = new InstantSupportProvider ( sessionCode, callback );
		// Registration starts immediately; its outcome arrives later through
		// onRegistrationFinished.
		inst.register ();
		return inst;
	}

	public void release ()
	{
		// compareAndSet makes sure the native handle is released only once, even with concurrent
		// callers.
		if ( released.compareAndSet ( false, true ) )
		{
			jniRelease ( nativeHandle );
		}
		else
		{
			Logging.warning ( "InstantSupportProvider", "Provider is already released." );
		}
	}

	private void register ()
	{
		Logging.debug ( "InstantSupportProvider", "Registering session code " + sessionCode );
		jniRegister ( nativeHandle, sessionCode );
	}

	public void unregister ()
	{
		// This check is not atomic with the native call, so a release() running concurrently can
		// still race with it.
		if ( ! released.get () )
		{
			Logging.debug ( "InstantSupportProvider", "Unregistering session code " + sessionCode );
			jniUnregister ( nativeHandle, sessionCode );
		}
		else
		{
			Logging.warning ( "InstantSupportProvider", "Unregistering failed. Provider is already released." );
		}
	}

	private InstantSupportProvider ( int sessionCode, Callback callback )
	{
		// The field is assigned before validation because it is final; if a check throws, the
		// instance is discarded.
		this.sessionCode = sessionCode;

		if ( callback == null )
			throw new IllegalArgumentException ( "Callback must not be null!" );

		if ( sessionCode == 0 )
			throw new IllegalArgumentException ( "Invalid session code." );

		this.callback = callback;
		// The handle is created only after both checks pass, so invalid arguments never allocate a
		// native instance.
		nativeHandle = jniCreate ( this );
	}

	public interface Callback
	{
		void onRegistrationResult ( RegistrationResult res );

		void onError ( InstantSupportError err, String details );

		void onUnregistrationResult ( RegistrationResult res );
	}

	private final int sessionCode;
	private final Callback callback;
	private final long nativeHandle;
	private AtomicBoolean released = new AtomicBoolean ( false );

	private static native long jniCreate ( InstantSupportProvider obj );

	private static native void jniRegister ( long nativeInstance, int sessionCode );

	private static native void jniUnregister ( long nativeInstance, int sessionCode );

	private static native void jniRelease ( long nativeInstance );
}
