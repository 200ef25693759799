/*
 * Adjusts the red, green and blue bytes of a packed ARGB int one at a time and keeps the alpha
 * byte in every method. The value argument is fixed point with 32768 as one: multiply scales
 * toward black and screen toward white.
 */
package unnamed;

public class ColorBlend {

	public static final int screen(int color, int value) {
    	int red = ((color & 0x00FF0000) >> 16);
    	red = 0xFF - (((0xFF - red) * value) >> 15);
    	int green = ((color & 0x0000FF00) >> 8);
    	green = 0xFF - (((0xFF - green) * value) >> 15);
    	int blue = (color & 0xFF);
    	blue = 0xFF - (((0xFF - blue) * (value)) >> 15);
    	return (color & 0xFF000000) | red << 16 | green << 8 | blue;
    }
    
	/**
	 * R, G, and B are treated discretly.
	 */
    public final static int multiply(int color, int value) {
		// Example: red 200 with value 16384 gives (200 * 16384) >> 15 = 100.
		int r = (((color & 0x00FF0000) >> 16) * value) >> 15;
		int g = (((color & 0x0000FF00) >> 8) * value) >> 15;
		int b = ((color & 0x000000FF) * value) >> 15;
		return (color & 0xFF000000) | r << 16 | g << 8 | b;
	}
    
    public static int invert(int color) {
    	int r = 255 - ((color & 0x00FF0000) >> 16);
    	int g = 255 - ((color & 0x0000FF00) >> 8);
    	int b = 255 - (color & 0x000000FF);
    	return (color & 0xFF000000) | r << 16 | g << 8 | b;
    }
}
