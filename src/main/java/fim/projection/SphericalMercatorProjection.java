/*
 * Spherical Mercator on a sphere of the given radius R. fromLatLon writes x = R·λ and y =
 * R/2·ln((1+sinφ)/(1−sinφ)). toLatLon inverts this with φ = π/2 − 2·atan(e^(−y/R)) and wraps
 * longitude. The log, exp and atan helpers each take an iteration count.
 */
package fim.projection;

import unnamed.MathUtil;

public class SphericalMercatorProjection extends Projection
{
	/**
	 * Passed as the count to the log and exp helpers, and doubled to 60 for atan.
	 */
	private int iterations = 30;
	private double radius;

	public SphericalMercatorProjection(double radius)
	{
		this.radius = radius;
	}

	/**
	 * Works the same way as the base version but measures on this projection's own radius rather
	 * than the equatorial constant.
	 */
	@Override
	public double getDistance(double x0, double y0, double x1, double y1)
	{
		double p0x = x;
		double p0y = y;
		this.x = x0;
		this.y = y0;
		double[] ll0 = this.toLatLon();
		this.x = x1;
		this.y = y1;
		double[] ll1 = this.toLatLon();
		double value = Projection.getDistance(ll0[0], ll0[1], ll1[0], ll1[1], radius);
		this.x = p0x;
		this.y = p0y;
		return (int)value;
	}

	@Override
	public void fromLatLon(double lat, double lon)
	{
		double lonRad = Math.toRadians(lon);
		double latRad = Math.toRadians(lat);
		double a = lonRad;
		// At latitude ±90° the ratio's denominator or numerator becomes zero, so the poles have no
		// finite y.
		double b = MathUtil.log((1 + Math.sin(latRad)) / (1 - Math.sin(latRad)), iterations);
		a *= radius;
		b = radius * b / 2;
		x = a;
		y = b;
	}

	@Override
	public double[] toLatLon()
	{
		double a = x;
		double b = y;
		a /= radius;
		b /= radius;
		double lon = Math.toDegrees(a);
		// Wraps longitude into [−180, 180). For example, 190 gives floor(370/360) = 1, so the
		// result is 190 − 360 = −170.
		lon = lon - Math.floor((lon + 180) / 360) * 360;
		double lat = Math.toDegrees(Math.PI / 2 - 2 * MathUtil.atan(MathUtil.exp(-1 * b, iterations), iterations * 2));
		return new double[]{lat, lon};
	}

	@Override
	public String getName()
	{
		return "Spherical Mercator";
	}
}
