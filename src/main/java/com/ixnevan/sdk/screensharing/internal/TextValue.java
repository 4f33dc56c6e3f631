/*
 * An EventValue holding text copied through new String, so a null argument throws.
 */
package com.ixnevan.sdk.screensharing.internal;

public class TextValue extends EventValue
{
	private final String text;
	
	public TextValue(String aText)
	{
		text = new String(aText);
	}
	
	public final String getText()
	{
		return text;
	}
}
