/*
 * Base for map projections that convert between latitude/longitude in degrees and planar
 * coordinates held in the public fields x and y. Subclasses implement fromLatLon, which writes x
 * and y, and toLatLon, which reads them. The instance getDistance uses that shared state: it loads
 * each point in turn, converts it, restores the caller's values, and then measures the
 * great-circle distance with the static haversine helper.
 */
package fim.projection;

import unnamed.MathUtil;

public abstract class Projection
{
	/**
	 * Radius in meters that the base getDistance passes to the haversine helper.
	 */
	public static final double EQUITORIAL_RADIUS = 6378135.0;
	public static final double POLAR_RADIUS = 6356750.0;

	public double x, y;

	/**
	 * toLatLon takes no arguments, so each point is written into x and y before it is converted.
	 * The saved values are put back at the end, so the caller's position is unchanged.
	 */
	public double getDistance(double x0, double y0, double x1, double y1)
	{
		double p0x = this.x;
		double p0y = this.y;
		this.x = x0;
		this.y = y0;
		double[] ll0 = this.toLatLon();
		this.x = x1;
		this.y = y1;
		double[] ll1 = this.toLatLon();
		double value = getDistance(ll0[0], ll0[1], ll1[0], ll1[1], EQUITORIAL_RADIUS);
		this.x = p0x;
		this.y = p0y;
		// The distance is truncated toward zero before it is returned as a double, so 1234.9 m
		// becomes 1234.0.
		return (int)value;
	}

	/**
	 * Takes degrees and returns the central angle multiplied by R, so the distance is in the units
	 * of R.
	 */
	public static double getDistance(double lat1, double lon1, double lat2, double lon2, double R)
	{
		final double lat11, lat22, lon11, lon22;

		lat11 = MathUtil.toRadians(lat1);
		lat22 = MathUtil.toRadians(lat2);

		lon11 = MathUtil.toRadians(lon1);
		lon22 = MathUtil.toRadians(lon2);

		final double dLat = lat22 - lat11, dLon = lon22 - lon11;
		// haversine formula
		final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat11) * Math.cos(lat22) * Math.sin(dLon / 2) * Math.sin(dLon / 2);

		// approximated atan2 with 30 iterations
		return 2*MathUtil.atan2(0, 0, Math.sqrt(1-a),Math.sqrt(a), 30) * R;
	}

	public abstract void fromLatLon(double lat, double lon);

	public abstract double[] toLatLon();

	public abstract String getName();
}
