package unnamed;

/** This is basic container for a 3-tuple (x, y, z).
 */
class Vec3Holder {

    /**
     * The x,y, and z values that we store. After construction we assume that array is
     * 3 elements in size
     */
    public double[] components = new double[3];

    /**
     * You may use this to keep any arbitrary object associated with this tuple
     */
    public Object tag;
}
