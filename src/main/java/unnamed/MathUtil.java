/*
 * Computes the natural logarithm, exponential and arctangent by digit-by-digit iterations over
 * fixed tables, plus integer powers and the angle between two points. Each iterative method takes
 * a step count and can run past its table by deriving the next factor or angle from the previous
 * one. No state is shared, the tables are rebuilt on every call, and atan2 builds on atan.
 */
package unnamed;

public final class MathUtil {

	/**
	 * Calculates the natural logarithm of v with p steps of precision.
	 */
	public static double log(double v, int p) {
		
    	double A[] = new double[]{1.648721270700128, 1.284025416687742, 1.133148453066826, 1.064494458917859,
    	1.031743407499103, 1.015747708586686, 1.007843097206488, 1.003913889338348, 1.001955033591003,
    	1.000977039492417, 1.000488400478694, 1.000244170429748, 1.000122077763384, 1.000061037018933,
    	1.000030518043791, 1.0000152589054785, 1.000007629423635, 1.0000038147045416, 1.0000019073504518,
    	1.0000009536747712, 1.000000476837272, 1.0000002384186075, 1.0000001192092967, 1.0000000596046466,
    	1.0000000298023228};
    	double y, m, e, a;
    	int n = 0;
    	m = 0.0;
    	a = 2.718281828459045;
    	// Reduces v into [1, a) by dividing or multiplying by a, with n counting the steps as the
    	// integer part of the result; v must be positive for the second loop to end.
    	while (a <= v) {
    	    v = v/a; n = n + 1;
    	    }
    	while (v < 1) {
    	    v = a * v; n = n - 1;
    	    }
    	double B[] = new double[p];
    	// Greedily divides v by each factor still below it and marks that step in B. Past the
    	// table the next factor is (m - 1) / 2 + 1, halving its distance from 1.
    	for (int i = 0; i < p; i++) {
    		B[i] = 0.0;
    		if (i < A.length) {
    			m = A[i];
    		}else {
    			m = (m - 1.0) / 2.0 + 1.0;
    		}
    		if(m < v) {
    			B[i] = 1.0;
    			v = v / m;
    		}
    	}
    	// What remains of v is near 1, and a fixed fourth-degree polynomial in y = v - 1 stands in
    	// for its share.
    	y = v - 1;
    	y = y * (1 - y / 2 * (1 + y / 3 * (1 - y / 4)));
    	// Each marked step adds its weight, 1/2 for the first, 1/4 for the second and so on.
    	e = 1.0/2.0;
    	for (int i = 0; i < p; i++) {
    		y = y + B[i] * e;
    		e = e / 2.0;
    	}
    	return n + y;
    }
	
	/**
	 * Calculates the exponential function using the Cordic method.
	 * 
	 * <p/>First argument is the exponent, 2nd argument is the precision.
	 */
	public static double exp(double x, int p) {
		double a = 0;
		double A[] = new double[]{1.648721270700128, 1.284025416687742, 1.133148453066826, 1.064494458917859,
		1.031743407499103, 1.015747708586686, 1.007843097206488, 1.003913889338348, 1.001955033591003,
		1.000977039492417, 1.000488400478694, 1.000244170429748, 1.000122077763384, 1.000061037018933,
		1.000030518043791, 1.0000152589054785, 1.000007629423635, 1.0000038147045416, 1.0000019073504518,
		1.0000009536747712, 1.000000476837272, 1.0000002384186075, 1.0000001192092967, 1.0000000596046466,
		1.0000000298023228};
		double m = 1.0;
		// Splits x into integer n and fraction y in [0, 1); for x = -1.25, n = -2 and y = 0.75.
		int n = (int)Math.floor(x);
		double z = 0.5;
		double y = x - n;
		double B[] = new double[p];
		// Writes y's binary digits into B: y = 0.75 sets B[0] (y becomes 0.25), leaves B[1] clear
		// because the test is strict, then sets B[2].
		for (int i = 0; i < p; i++) {
	    	B[i] = 0.0;
	    	if (z < y) {
	    		B[i] = 1.0;
	    	    y = y - z;
	    	}
	    	z = z / 2.0;
	    }
	    for (int i = 0; i< p; i++) {
	    	if (i < A.length) {
	    		a = A[i];
	    	}else {
	    		a = (a - 1.0) / 2.0 + 1.0;
	    	}
	    	if(0.0 < B[i]) {
	    		m = m * a;
	    	}
	    }
	    // The leftover y is handled by the series 1 + y + y^2/2 + y^3/6 + y^4/24, times the
	    // product of the marked factors.
	    y = m * (y * (1 + y / 2 * (1 + y / 3 * (1 + y / 4))) + 1);
	    if (n < 0) {
	    	for (int i = 1; i <= -n; i++) {
	    		y = y / 2.718281828459045;
	    	}
	    }else {
	    	for (int i = 1; i <= n; i++) {
	    		y = y * 2.718281828459045;
	    	}
	    }
		return y;
	}
	/**
     * Calculates the arctangent function using the cordic method.
     *  
	 * @param p - Precision
	 */
    public static double atan(double a, int p) {
    	double f;    	
        double A[] = new double[]{0.7853981633974483, 0.4636476090008061, 0.24497866312686414,
        		0.12435499454676144, 0.06241880999595735, 0.031239833430268277,
        		0.015623728620476831, 0.007812341060101111, 0.0039062301319669718,
        		0.0019531225164788188, 0.0009765621895593195, 0.0004882812111948983,
        		0.00024414062014936177, 0.00012207031189367021, 6.103515617420877e-05,
        		3.0517578115526096e-05, 1.5258789061315762e-05, 7.62939453110197e-06,
        		3.814697265606496e-06, 1.907348632810187e-06, 9.536743164059608e-07,
        		4.7683715820308884e-07, 2.3841857910155797e-07, 1.1920928955078068e-07,
        		5.960464477539055e-08, 2.9802322387695303e-08, 1.4901161193847655e-08,
        		7.450580596923828e-09, 3.725290298461914e-09, 1.862645149230957e-09,
        		9.313225746154785e-10, 4.656612873077393e-10, 2.3283064365386963e-10,
        		1.1641532182693481e-10, 5.820766091346741e-11, 2.9103830456733704e-11,
        		1.4551915228366852e-11, 7.275957614183426e-12, 3.637978807091713e-12,
        		1.8189894035458565e-12, 9.094947017729282e-13, 4.547473508864641e-13,
        		2.2737367544323206e-13, 1.1368683772161603e-13, 5.684341886080802e-14,
        		2.842170943040401e-14, 1.4210854715202004e-14, 7.105427357601002e-15,
        		3.552713678800501e-15, 1.7763568394002505e-15, 8.881784197001252e-16,
        		4.440892098500626e-16, 2.220446049250313e-16, 1.1102230246251565e-16,
        		5.551115123125783e-17, 2.7755575615628914e-17, 1.3877787807814457e-17,
        		6.938893903907228e-18, 3.469446951953614e-18, 1.734723475976807e-18};
        // Rotates the vector (1, a) toward the x axis; only the summed angle s is returned, so the
        // vector's growing length needs no correction.
        double x1 = 1.0, y1 = a, x2, y2;
        double s = 0.0, g = 1.0;
        int d;
    /* Handle special cases */
        if ((x1 < 0.0) && (y1 < 0.0)) {
            x1 = -x1;
            y1 = -y1;
        }
        if (x1 < 0.0) {
            x1 = -x1;
            f = -1.0;
        }
        else if (y1 < 0.0) {
            // A negative argument is mirrored to positive and its sign restored through f.
            y1 = -y1;
            f = -1.0;
        }
        else {
            f = 1.0;
        }
        // Each step rotates by multiplier g (1, 1/2, 1/4, ...), downward while y1 is positive so s
        // grows. Example a = 1: step one gives y1 = 0 and s = A[0].
        for (int i = 1; i <= p; i++) {
            if (y1 <= 0.0)
                d = 1;   /* DIRECTION += 1 */
            else
                d = -1;  /* DIRECTION -= 1 */
            if (i <= 60)
                a = A[i - 1];
            else
                a = a / 2.0;
            x2 = x1 - d * g * y1;
            y2 = y1 + d * g * x1;
            x1 = x2;
            y1 = y2;
            g = g / 2.0;
            s = s - d * a;
        }
    return f * s;
}

    
	/**
	 * This method calculates a^n.
	 * 
	 * @param a - A double number.
	 * @param n - Integer exponent.
	 * @return Result of potentiation.
	 */
    public final static double pow(double a, int n) {
    	double x = 1.0;
    	// For Integer.MIN_VALUE, -n overflows, the loop runs no times and 1.0 is returned; n = 0
    	// also gives 1.
    	int k = n < 0 ? -n : n;
    	for (int i = 0; i < k; i++)x = x * a;
    	if (n < 0) x = (1 / x);
    	return x;
	}

    public static final double atan2(double s1, double s2, double d1, double d2, int n) {
    	// a is the y difference and b the x difference; a + b == a catches b being zero or too
    	// small to change a.
    	double a = d2 - s2, b = d1 - s1;
    	if (a + b == a)
    		return (a >= 0) ? Math.PI / 2 : -Math.PI / 2;
    	a = atan(a/b, n);
    	// Moves leftward directions by pi into the right half: (0,0) to (-1,1) gives atan(-1) =
    	// -pi/4, then 3pi/4.
    	if (b < 0) {
    		a = (a <= 0) ? a + Math.PI: a - Math.PI;
    	}
    	return a;
    }
    
    public static final double toRadians(double ang) {
    	return ang * Math.PI / 180.0;
    }
}
