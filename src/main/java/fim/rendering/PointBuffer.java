/*
 * Growable pair of long arrays holding x and y coordinates. append copies the first valid entries
 * of two source arrays onto the end, at position size. clear only resets size, so the arrays are
 * reused and the entries beyond size are stale.
 */
package fim.rendering;

import unnamed.ArrayUtils;

public class PointBuffer
{
	public long[] xs, ys;
	public int size;

	public PointBuffer()
	{
		xs = new long[0];
		ys = new long[0];
		size = 0;
	}

	public void append(long[] buf1, long[] buf2, int valid)
	{
		ensureCapacity(valid);
		System.arraycopy(buf1, 0, xs, size, valid);
		System.arraycopy(buf2, 0, ys, size, valid);
		size += valid;
	}

	private void ensureCapacity(int n)
	{
		// The arrays start with length 0, so the first append always expands them. An exact fit
		// (size + n equal to length) also triggers expansion.
		if(size + n >= xs.length)
		{
			xs = ArrayUtils.expandLongs(xs, n);
			ys = ArrayUtils.expandLongs(ys, n);
		}
	}

	public void clear()
	{
		size = 0;
	}
}
