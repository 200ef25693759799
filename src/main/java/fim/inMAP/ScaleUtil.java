package fim.inMAP;

public final class ScaleUtil {

	/**
	 * Keeps the same metres per world unit, so the result is sf*toDpi/fromDpi; 160 to 320 dpi
	 * doubles it.
	 */
	public static double convertScale(double sf, float fromDpi, float toDpi){
		return  metresToScale(scaleToMetres(sf, fromDpi), toDpi);
	}
	
	public static double scaleToMetres(double scaleFactor, float dpi){
		// one metre occupies this many pixels:
		double pixelsPerMetre = dpi / (2.54 / 100);
		// one meter is (1/pixelsPerMetre) in 'world' coords
		double metresInWorld = 1 / pixelsPerMetre;
		// normalize scaleFactor
		double f = scaleFactor / Viewpoint.SCALE_ONE_TO_ONE;
		// multiply metres by f
		return f * metresInWorld;
	}

	public static double metresToScale(double metres, float dpi){
		// one metre occupies this many pixels:
		double pixelsPerMetre = dpi / (2.54 / 100);
		// one meter is (1/pixelsPerMetre) in 'world' coords
		double metresInWorld = 1 / pixelsPerMetre;
		// base scalefactor on that:
		double f = metres / metresInWorld;
		return f * Viewpoint.SCALE_ONE_TO_ONE;
	}
	
	/**
	 * Big-endian; reads source[offset] to source[offset+3].
	 */
	static int readInt(byte[] source, int offset){
		return (source[offset++] & 0xFF) << 24 | (source[offset++] & 0xFF) << 16 | (source[offset++] & 0xFF) << 8 | (source[offset++] & 0xFF);
	}

}
