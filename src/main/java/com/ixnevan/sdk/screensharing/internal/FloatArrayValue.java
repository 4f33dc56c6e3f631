/*
 * Wraps a float array as a FloatArray typed value; getValue returns the stored array reference
 * itself.
 */
package com.ixnevan.sdk.screensharing.internal;

public class FloatArrayValue extends TypedValue
{
    public FloatArrayValue( float[] value )
    {
        super( ValueType.FloatArray, true );
        m_value = value;
    }

    @Override
    public Object getValue()
    {
        return m_value;
    }

    private final float[] m_value;
}
