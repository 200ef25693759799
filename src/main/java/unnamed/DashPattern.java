/*
 * Holds a dash bit pattern, its length, the texture GLUtil builds from those bits, and a next link
 * for PatternCache's list; matches compares the lengths, then each bit.
 */
package unnamed;

public class DashPattern 
{
	boolean[] bits;
	int hash;
	int length;
	DashPattern next;
	
	public DashPattern(boolean[] bits, int length)
	{
		this.bits = bits;
		this.length = length;
		hash = GLUtil.createBitmapTexture(bits, length, 64);
	}
	
	boolean matches(boolean[] other, int length)
	{
		if( this.length != length ) 
		{
			return false;
		}
		for(int i = 0; i < length; i++)
	    {
			if( bits[i] != other[i] )
			{
				return false;
			}
	    }
	    return true;
	}
}
