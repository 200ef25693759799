/*
 * Transverse Mercator for a fixed UTM zone on an ellipsoid with semi-major axis 6378137 m and the
 * eccentricity constants given inline. fromLatLon expands series in the meridian arc length and
 * the scaled longitude offset, then writes the easting plus 500000 into x and the northing into y.
 * toLatLon runs the inverse series from the footpoint latitude. The central meridian is zone·6 −
 * 183, so zone 33 gives 15°. No false northing is applied, so points south of the equator get
 * negative y.
 */
package fim.projection;

import unnamed.MathUtil;

public class UtmProjection extends Projection
{
	private int zone;

	public UtmProjection(int zone)
	{
		this.zone = zone;
	}

	@Override
	public String getName()
	{
		return "UTM" + zone;
	}

	@Override
	public void fromLatLon(double lat, double lon)
	{
		//Transform to UTM

		double lon0 = (zone * 6) - 183;
		double e2 = 0.0066943800042608; // eccentricity squared
		double ep2 = 0.0067394967565869; // second eccentricity squared
		// Latitude converted to radians. Every trigonometric term below uses this value.
		double phi = (Math.PI * lat) / 180;
		// Radius of curvature in the prime vertical at φ.
		double N = 6378137 / Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
		// T = tan²φ and C = e'²·cos²φ are the usual series coefficients.
		double T = Math.tan(phi) * Math.tan(phi);
		double C = ep2 * Math.cos(phi) * Math.cos(phi);
		// A is the longitude offset from the central meridian, converted to radians and scaled by
		// cosφ. On the central meridian A = 0.
		double A = Math.cos(phi) * ((Math.PI * lon / 180) - (lon0 * Math.PI / 180));
		// Meridian arc length from the equator to φ, in meters. It is negative in the southern
		// hemisphere.
		double M = 6378137 * ((0.9983264049989348
				- (3 * MathUtil.pow(e2, 2)) / 64.0
				- (5 * MathUtil.pow(e2, 3)) / 256.0) * phi
				- (0.0025103925015978
				+ (3 * MathUtil.pow(e2, 2)) / 32.0
				+ (45 * MathUtil.pow(e2, 3)) / 1024.0) * Math.sin(2 * phi)
				+ ((15 * MathUtil.pow(e2, 2)) / 256.0
				+ (45 * MathUtil.pow(e2, 3)) / 1024.0) * Math.sin(4 * phi)
				- (35 * MathUtil.pow(e2, 3)) / 3072.0 * Math.sin(6 * phi));
		// Scale factor on the central meridian. Both easting and northing are multiplied by it,
		// and toLatLon divides it back out.
		double k0 = 0.9996;
		// 0.3908908118820402 = 58 * ep2
		double E = k0 * N * (A + ((1 - T + C) * MathUtil.pow(A, 3)) / 6 + (5 - 18 * T + MathUtil.pow(T, 2) + 72 * C - 0.3908908118820402) * MathUtil.pow(A, 5) / 120);
		// 2.224033929673677 = 330 * ep2
		double ND = k0 * (M + N * Math.tan(phi) * ((MathUtil.pow(A, 2)) / 2 + (5 - T + 9 * C + 4 * MathUtil.pow(C, 2)) * MathUtil.pow(A, 4) / 24 +
				(61 - 58 * T + MathUtil.pow(T, 2) + 600 * C - 2.224033929673677) * MathUtil.pow(A, 6) / 720));

		// The 500000 false easting keeps x positive across the zone. A point on the central
		// meridian has A = 0, so E = 0 and x = 500000.
		x = 500000 + E;
		y = ND;
	}

	@Override
	public double[] toLatLon()
	{
		//from UTM

		double lon0 = (zone * 6) - 183;
		// The false easting is taken off a copy, so x stays as set.
		double x1 = x - 500000;
		// Northing is used as is, which matches fromLatLon adding no offset to y.
		double y1 = y;
		double k0 = 0.9996;
		double e2 = 0.0066943800042608; // eccentricity squared
		double ep2 = 0.0067394967565869; // second eccentricity squared
		double e1 = 0.0016792203899374;
		// The northing is divided by k0 and by the arc-length factor, giving the rectifying angle
		// μ that the footpoint series starts from.
		double mu = y1 / k0 / (6378137 * (0.9983264049989348
				- (3 * MathUtil.pow(e2, 2)) / 64.0
				- (5 * MathUtil.pow(e2, 3)) / 256.0));
		// 0.0025188305849061 = 3 * e1 / 2
		double phi1 = (0.0025188305849061 - (27 * MathUtil.pow(e1, 3)) / 32) * Math.sin(2 * mu) + mu + ((21 * MathUtil.pow(e1, 2)) / 16 - (55 * MathUtil.pow(e1, 4)) / 32) * Math.sin(4 * mu) + Math.sin(6 * mu) * ((151 * MathUtil.pow(e1, 3)) / 96);
		double C1 = ep2 * MathUtil.pow(Math.cos(phi1), 2);
		double T1 = MathUtil.pow(Math.tan(phi1), 2);
		double W = 1 - MathUtil.pow(Math.sin(phi1), 2) * e2;
		// N1 is the prime-vertical radius at φ1, and R1 below is the meridian radius. Their ratio
		// scales the latitude correction.
		double N1 = 6378137 / Math.sqrt(W);
		// 6.335439327202764E06 = 6378137 * (1 - e2)
		double R1 = 6.335439327202764E06 / (W * Math.sqrt(W));
		// D is the scaled easting offset. Q1 to Q5 are its successive series terms.
		double D = x1 / (k0 * N1);
		// 1.6983531826598988 = 252 * ep2
		double Q5 = (61 + 90 * T1 + 298 * C1 + 45 * MathUtil.pow(T1, 2) - 1.6983531826598988 - 3 * MathUtil.pow(C1, 2)) * MathUtil.pow(D, 6) / 720;
		// 0.0539159740526952 = 8 * ep2
		double Q4 = (5 - 2 * C1 + 28 * T1 - 3 * MathUtil.pow(C1, 2) + 0.0539159740526952 + 24 * MathUtil.pow(T1, 2)) * MathUtil.pow(D, 5) / 120;
		double Q3 = (1 + 2 * T1 + C1) * MathUtil.pow(D, 3) / 6;
		// 0.0606554708092821 = 9 * ep2
		double Q2 = (5 + 3 * T1 + 10 * C1 - 4 * MathUtil.pow(C1, 2) - 0.0606554708092821) * MathUtil.pow(D, 4) / 24;
		double Q1 = MathUtil.pow(D, 2) / 2;
		// The series result is converted to degrees before the central meridian in degrees is
		// added.
		double longitude = lon0 + (D - Q3 + Q4) / Math.cos(phi1) * 180 / Math.PI;
		double latitude = phi1 - (Math.tan(phi1) * N1 / R1) * (Q1 - Q2 + Q5);

		// The latitude is still in radians at this point and is converted here, while the
		// longitude is already in degrees. The array holds latitude first, then longitude.
		return new double[]{latitude * 180 / Math.PI, longitude};
	}
}
