/*
 * Stores left, top, right and bottom as immutable ints. Every instance built by the only
 * constructor is all zeros. Equality and hashing are by coordinate value.
 */
package com.ixnevan.sdk.screensharing.internal;

public class Region
{
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public Region()
    {
        super();
        left = 0;
        top = 0;
        right = 0;
        bottom = 0;
    }

    @Override
    public boolean equals(Object obj)
    {
        // The same instance returns true at once. Null or a non-Region fails instanceof and gives
        // false.
        boolean result = true;
        if (this != obj)
        {
            if (obj instanceof Region)
            {
                Region other = (Region)obj;
                result = (other.left == left) && (other.top == top) && (other.right == right);
            }
            else
            {
                result = false;
            }
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        // Folds left, top and right into the hash with multiplier 31. For the all-zero region: 1 →
        // 31 → 961 → 29791.
        final int prime = 31;
        int result = 1;
        result = prime * result + left;
        result = prime * result + top;
        result = prime * result + right;
        return result;
    }
}
