/*
 * Code-and-payload pair; isSuccess holds only for codes above zero, so a code of zero fails.
 */
package com.ixnevan.sdk.screensharing.internal;

public abstract class Result<S> {
	public final int code;
	public final S payload;
	
	Result(int code, S payload) {
		this.code = code;
		this.payload = payload;
	}
	
	public final boolean isSuccess() {
		return code > 0;
	}
}
