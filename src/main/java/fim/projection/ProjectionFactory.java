/*
 * Builds a Projection from a map file's projection name after lower-casing and trimming it.
 * "sphmer" gives spherical Mercator with radius 6378137, names starting with "utm" give UTM for
 * the zone digits that follow, and any other name gives null.
 */
package fim.projection;

import fim.inMAP.MapFile;

public class ProjectionFactory
{
	public static Projection create(MapFile mf)
	{
		// Callers must handle a null result, because unknown names produce no projection.
		return createFromName(mf.projectionName.toLowerCase().trim());
	}

	private static Projection createFromName(String projection)
	{
		Projection proj = null;

		if(projection.equals("sphmer"))
		{
			proj = new SphericalMercatorProjection(6378137);
		}
		else if(projection.startsWith("utm"))
		{
			int zone = parseZone(projection);
			proj = new UtmProjection(zone);
		}

		return proj;
	}

	private static int parseZone(String projection)
	{
		int length = projection.length();
		StringBuffer number = new StringBuffer();
		// Digits are read from index 3, straight after the "utm" prefix, and stop at the first
		// non-digit, so "utm33n" yields 33.
		int i = 3;
		while(i < length && Character.isDigit(projection.charAt(i)))
		{
			number.append(projection.charAt(i));
			i++;
		}
		// Stays -1 when the parse fails, either because no digits follow the prefix or because the
		// digits overflow an int.
		int zone = -1;
		try
		{
			zone = Integer.parseInt(number.toString());
		}
		catch(Exception e)
		{
		}
		return zone;
	}
}
