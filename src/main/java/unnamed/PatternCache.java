/*
 * Interns dash patterns in a singly linked list, newest first. getPattern searches the list by
 * length and bits and returns the match, or else copies the first length bits into a new
 * DashPattern, which builds its texture, and puts it at the head. Entries are never removed.
 */
package unnamed;

class PatternCache 
{
	private DashPattern head = null;

	DashPattern getPattern(boolean[] pattern, int length)
	{

	    DashPattern existing = findPattern(pattern, length);
		
	    if( existing == null )
	    {
	    	return createPattern(pattern, length);
	    }
	    return existing;
	}
	
	DashPattern createPattern(boolean[] pattern, int length)
	{
		// The copy keeps later changes to the caller's array out of the cached pattern.
		boolean[] bits = copyPattern(pattern, length);
		
		DashPattern patt = new DashPattern(bits, length);
		patt.next = head;
		head = patt;
		return patt;
	}
	
	boolean[] copyPattern(boolean[] other, int length)
	{
		boolean[] pattern = new boolean[length];
		
		for(int i = 0; i < length; i++)
	    {
			pattern[i] = other[i];
	    }
	    return pattern;
	}
		
	DashPattern findPattern(boolean[] pattern, int length)
	{
		DashPattern patt = head;
		while(patt != null)
		{
			if( patt.matches(pattern, length) )
			{
				return patt;
			}
			patt = patt.next;
		}
		return null;
	}
}
