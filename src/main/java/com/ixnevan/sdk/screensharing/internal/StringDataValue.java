/*
 * A String-typed TypedValue built with false as its second flag; getValue and getString return the
 * same string.
 */
package com.ixnevan.sdk.screensharing.internal;

public class StringDataValue extends TypedValue
{
	private final String value;
	
	public StringDataValue(String aValue)
	{
		super(ValueType.String, false);
		value = aValue;
	}
	
	@Override
	public Object getValue()
	{
		return value;
	}

	public String getString()
	{
		return value;
	}
}
