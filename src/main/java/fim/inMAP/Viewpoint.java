/*
 * Models a perspective map camera whose position, rotation, tilt and scale factor define a
 * view-projection matrix. From that matrix it derives the screen's footprint on the ground plane z
 * = 0 as a quad and as several axis-aligned boxes. Every geometry setter calls updateView, which
 * rebuilds the matrices first and the boxes second, because the boxes come from unprojecting
 * screen corners with the inverse matrix and the cameraZ that the rebuild sets. World y is kept
 * negated in yLocation and converted by getYLocation and setYLocation; visibleArea and clipBox use
 * that negated sign too.
 */
package fim.inMAP;

import fim.rendering.LabelLayout;
import unnamed.Rect2;
import unnamed.DoubleMatrix;
import unnamed.FixedMath;
import unnamed.MatrixHelper;
import unnamed.LineGeometry;

public class Viewpoint {
	
	public static final int DETAILS_LOW = 1;
	public static final int DETAILS_HIGH = 2;
	public static final double DEFAULT_MIN_VALID_SCALE = 1;
	/**
	 * 0x28000 is 163840, five times SCALE_ONE_TO_ONE.
	 */
	public static final double DEFAULT_MAX_VALID_SCALE = 0x28000;

	float xLocation; // view center x,y in world (map) coordinates
	float yLocation;
	float cameraZ;		// Camera Z position, for projection
	
	int rotation; // the amount of rotation
	
	double scaleFactor = SCALE_ONE_TO_ONE;
	
	int width;
	int height;
	
	int tilt = 0; // the tilt angle
	
	int viewKey;
	
	int detailLevel = DETAILS_HIGH;
	
	public boolean streetsEnabled = true;
	public boolean areasEnabled = true;
	public boolean streetnamesEnabled = true;
	public boolean pointnamesEnabled = true;
	public boolean iconsEnabled = true;
	
	/**
	 * At this scale factor one world unit spans one pixel with no tilt: cameraZ is 240, and the
	 * frustum's half-width at that depth is width/2.
	 */
	public static final int SCALE_ONE_TO_ONE = 32768;
	
	public static final float EXPECTED_DPI = 160;
	private Rect2 visibleBoundingBox;
	private Rect2 boundingBox;
	private Rect2 clipBox;

	/**
	 * Scratch arrays for unprojected corners, shared by updateVisibleArea and fitBoundsToCorners
	 * and overwritten on each use.
	 */
	private float[] bottomLeft = new float[3];
	private float[] bottomRight = new float[3];
	private float[] topRight = new float[3];
	private float[] topLeft = new float[3];
	private float[][] corners = new float[][]{bottomLeft, bottomRight, topRight, topLeft};

	/**
	 * visibleArea is the screen footprint as a quad in negated-y coordinates; boxQuad is scratch
	 * space for mayIntersect.
	 */
	private LabelLayout visibleArea = new LabelLayout();
	private LabelLayout boxQuad = new LabelLayout();
	
	/**
	 * View-projection matrix
	 */
	private float[] viewProjectionMatrix = new float[16];
	/**
	 * Transposed inverse of viewProjectionMatrix, read only by setWorldCoordinates.
	 */
	private double[] inverseViewProjection = new double[16];

	// reusable arrays
	private final float[] inputVector = new float[]{0,0,0,1};
	/**
	 * These vectors are shared by every translateAbsolute3DCoordinates call on this instance, so
	 * concurrent calls overwrite each other.
	 */
	private final float[] outputVector = new float[4];
	
	// the min scale factor, *inclusive* (can render this scale)
	double minScale = DEFAULT_MIN_VALID_SCALE;
	
	// the max scale factor, *inclusive* (can render this scale)
	double maxScale = DEFAULT_MAX_VALID_SCALE; 

	/**
	 * setSize already runs updateView. With a width or height below 1 nothing is built, so
	 * getClipBox stays null and mayIntersect throws NullPointerException until a positive size is
	 * set.
	 */
	public Viewpoint(int width, int height) {
		setSize(width, height);
		updateView();
		minScale = DEFAULT_MIN_VALID_SCALE;
		maxScale = DEFAULT_MAX_VALID_SCALE;
	}
	
	/**
	 * getCameraMatrix also refreshes cameraZ, which setWorldCoordinates relies on, so this must
	 * run before the boxes are rebuilt.
	 */
	private void updateMatrices(){
		// Projection matrix is calculated for tile (480x480)
		// We zoom it out, so bounding box on screen replaces tile bounding box
		MatrixHelper.get().multiplyMM(viewProjectionMatrix, 0, getProjectionMatrix(), 0, getCameraMatrix(), 0);
		inverseViewProjection = DoubleMatrix.transpose(DoubleMatrix.invert(viewProjectionMatrix));
	}
	
	public float[] getCameraMatrix(){
		float[] matrix = new float[16];
		float x = xLocation;
		float y = -yLocation;
		// Larger scale factors bring the camera closer, e.g. 32768 gives 240 and 65536 gives 120.
		cameraZ = (float) (240 / (scaleFactor / SCALE_ONE_TO_ONE));
		// Angles are radians times 32768, e.g. 51472 converts to about 90 degrees.
		float tiltDegree = (float) Math.toDegrees(this.tilt / 32768f);
		float rotationDegree = (float) Math.toDegrees(this.rotation / 32768f);
		MatrixHelper.get().setIdentityM(matrix, 0);
		// Rotating by 360 minus the angle applies the negated angle. Because translateM comes
		// last, the eye sits at (x, y, cameraZ) in world space, which setWorldCoordinates uses as
		// its ray origin.
		MatrixHelper.get().rotateM(matrix, 0, 360-tiltDegree, 1, 0, 0);
		MatrixHelper.get().rotateM(matrix, 0, 360-rotationDegree, 0, 0, 1);
		MatrixHelper.get().translateM(matrix, 0, -x, -y, -cameraZ);
		
		return matrix;
	}
	
	public float[] getProjectionMatrix(){
		float[] matrix = new float[16];
		// Near-plane half extents of width/480 and height/480 at near = 1 show a width-wide area
		// at depth 240, matching cameraZ at 1:1 scale.
		float k = width / 480.0f;
		float l = height / 480.0f;
		MatrixHelper.get().frustumM(matrix, 0, -k, k, -l, l, 1, 10000000 );
		return matrix;
	}

	public boolean setTilt(int n){
		if (this.tilt == n)
			return false;
		this.tilt = n;
		updateView();
		return true;
	}

	public int getTilt(){
		return tilt;
	}
	
	/**
	 * visibleArea is built first and copies its corners to ints before fitBoundsToCorners reuses
	 * the same scratch arrays.
	 */
	private void updateBoxes(){
		updateVisibleArea();
		updateBoundingBox();
		updateVisibleBoundingBox();
		updateClipBox();
	}

	private void updateVisibleArea(){
		setWorldCoordinates(0, getMinY(), bottomLeft);
		setWorldCoordinates(width, getMinY(), bottomRight);
		setWorldCoordinates(width, height, topRight);
		setWorldCoordinates(0, height, topLeft);
		// The y values are negated as they are truncated to int, matching clipBox's sign.
		visibleArea.setCorners((int)bottomLeft[0], (int)(-bottomLeft[1]), (int)bottomRight[0], (int)(-bottomRight[1]), (int)topRight[0], (int)(-topRight[1]), (int)topLeft[0], (int)(-topLeft[1]));
	}	
	
	private void updateBoundingBox(){
		if (boundingBox == null)
			boundingBox = new Rect2(0, 0, width, height);
		else{
			boundingBox.left = 0;
			boundingBox.top = 0;
			boundingBox.right = width;
			boundingBox.bottom = height;
		}
		fitBoundsToCorners(boundingBox);
	}
	
	/**
	 * getMinY returns 0, so this box starts from the same screen rectangle as boundingBox.
	 */
	private void updateVisibleBoundingBox(){
		if (visibleBoundingBox == null)
			visibleBoundingBox = new Rect2(0, getMinY(), width, height);	
		else{
			visibleBoundingBox.left = 0;
			visibleBoundingBox.top = getMinY();
			visibleBoundingBox.right = width;
			visibleBoundingBox.bottom = height;
		}
		fitBoundsToCorners(visibleBoundingBox);
	}
	
	/**
	 * After fitting, y is negated and reordered into visibleArea's sign, e.g. world y from 100 to
	 * 300 becomes top -300, bottom -100.
	 */
	private void updateClipBox(){
		if (clipBox == null)
			clipBox = new Rect2(0, getMinY(), width, height);	
		else{
			clipBox.left = 0;
			clipBox.top = getMinY();
			clipBox.right = width;
			clipBox.bottom = height;
		}
		fitBoundsToCorners(clipBox);
		// invert top/bottom
		clipBox.top = -clipBox.top;
		clipBox.bottom = -clipBox.bottom;
		// swap top/bottom if required
		if (clipBox.top > clipBox.bottom) {
			int temp = clipBox.top;
			clipBox.top = clipBox.bottom;
			clipBox.bottom = temp;
		}
	}
	
	public int getMinY(){
		return 0;
	}
	
	public Rect2 getBoundingBox(){
		return this.boundingBox;
	}
	
	public Rect2 getVisibleBoundingBox(){
		return this.visibleBoundingBox;
	}
	
	Rect2 getClipBox() {
		return clipBox;
	}

	/**
	 * Replaces a screen-pixel rectangle with the world axis-aligned box around its four
	 * ground-plane corners. Only the minimum and maximum over all four matter, so which scratch
	 * array holds which corner has no effect. The int casts truncate toward zero.
	 */
	private void fitBoundsToCorners(Rect2 bb){
		float maxY = -Integer.MAX_VALUE;
		float minY = Integer.MAX_VALUE;

		setWorldCoordinates(bb.left, bb.top, bottomLeft);
		setWorldCoordinates(bb.right, bb.top, bottomRight);
		setWorldCoordinates(bb.left, bb.bottom, topRight);
		setWorldCoordinates(bb.right, bb.bottom, topLeft);
		
		float maxX = -Integer.MAX_VALUE;
		float minX = Integer.MAX_VALUE;
		
		for (int i = 0; i < 4; i++){
			if (corners[i][0] < minX)
				minX = corners[i][0];
			if (corners[i][0] > maxX)
				maxX = corners[i][0];
			if (corners[i][1] < minY)
				minY = corners[i][1];
			if (corners[i][1] > maxY)
				maxY = corners[i][1];
		}
		
		bb.left = (int) minX;
		bb.top = (int) minY;
		bb.right = (int) maxX;
		bb.bottom = (int) maxY;
	}

	/**
	 * Returns as a string
	 */
	public String toString(){
		return "(viewpoint at " + this.xLocation + ", " + this.yLocation +
			" r=" + this.rotation + " and sf=" + this.scaleFactor + " with dims " + this.width + ", " + this.height + ")";
	}

	/**
	 * Determines whether another Viewpoint is within this Viewpoint
	 */
	public boolean contains(Viewpoint vp, int ZOOM_DIFF){
		boolean result = false;
		// After the swap, sfMin holds the larger scale and sfMax the smaller. The ratio test
		// rejects a pair such as 36864 against 32768, which yields 36864, whenever ZOOM_DIFF is
		// below 4096.
		double sfMin = vp.scaleFactor;
		double sfMax = this.scaleFactor;
		if (sfMax > sfMin){
			sfMin = this.scaleFactor;
			sfMax = vp.scaleFactor;
		}
		
		if (((sfMin * SCALE_ONE_TO_ONE) / sfMax) > SCALE_ONE_TO_ONE + ZOOM_DIFF)
			return false;
		else {
			// Only the footprints of screen corners (0,0) and (width,height) are compared, as the
			// axis-aligned box they span; vp's box must lie wholly inside this one on both axes.
			float[] bl1 = viewToWorld(0, 0);
			float[] tr1 = viewToWorld(this.width, this.height);
			
			float blx = Math.min(bl1[0], tr1[0]);
			float trx = Math.max(bl1[0], tr1[0]);
			float bly = Math.min(bl1[1], tr1[1]);
			float tly = Math.max(bl1[1], tr1[1]);
			
			float[] bl2 = vp.viewToWorld(0, 0);
			float[] tr2 = vp.viewToWorld(vp.width, vp.height);
			
			float blx2 = Math.min(bl2[0], tr2[0]);
			float bly2 = Math.min(bl2[1], tr2[1]);
			float trx2 = Math.max(bl2[0], tr2[0]);
			float tly2 = Math.max(bl2[1], tr2[1]);

			if (blx2 >= blx && blx2 <= trx  &&
				trx2 >= blx && trx2 <= trx &&
				bly2 >= bly && bly2 <= tly  &&
				tly2 >= bly && tly2 <= tly)
				result = true;
		}
		return result;
	}

	/**
	 * Sets the width & height
	 */
	public void setSize(int width, int height){
		this.width = width;
		this.height = height;
		this.viewKey = FixedMath.distance(0, 0, width, height);
		updateView();
	}

	public int getWidth (){
		return this.width;
	}

	public int getHeight (){
		return this.height;
	}

	public double getZoomFactor(){
		// e.g. 32768 gives 4889 and 65536 gives 2444.5; zero returns 1 instead of the infinity the
		// division would produce.
		return (this.scaleFactor == 0)?1: 4889L * SCALE_ONE_TO_ONE / this.scaleFactor;
	}

	/**
	 * cameraZ, the matrices and the boxes are not copied; setSize rebuilds them from the copied
	 * state.
	 */
	public void copy(Viewpoint vp) {
		this.xLocation = vp.xLocation;
		this.yLocation = vp.yLocation;
		this.rotation = vp.rotation;
		this.scaleFactor = vp.scaleFactor;
		this.tilt = vp.tilt;
		this.minScale = vp.minScale;
		this.maxScale = vp.maxScale;

		// update flags
		this.streetsEnabled = vp.streetsEnabled;
		this.areasEnabled = vp.areasEnabled;
		this.streetnamesEnabled = vp.streetnamesEnabled;
		this.pointnamesEnabled = vp.pointnamesEnabled;
		this.iconsEnabled = vp.iconsEnabled;
		
		// update detail level
		this.detailLevel = vp.detailLevel;

		// update size
		setSize(vp.width, vp.height);

		updateView();
	}

	public boolean setDetailLevel(int level) {
		boolean detailsChanged = false;
		// Only a different value from DETAILS_LOW to DETAILS_HIGH is accepted, and the view is not
		// rebuilt because the detail level does not enter the matrices.
		if (level != this.detailLevel && level <= DETAILS_HIGH && level >= DETAILS_LOW) {
			this.detailLevel = level;
			detailsChanged = true;
		}				
		return detailsChanged;
	}
	
	public int getDetailLevel() {
		return this.detailLevel;
	}

	/**
	 * Moves the viewpoint according to the specified values (0 = no change)
	 */
	public boolean moveViewPoint(float xOffset, float yOffset, int rotationChange, double distanceScaleFactorChange){
		boolean result = true; // indicates whether any change was made

		if (xOffset == 0 && yOffset == 0 && rotationChange == 0 && distanceScaleFactorChange == 0){
			result = false;
		}
		else{
			// Rotation is applied before the pan, so the offsets are turned by the new angle.
			if (rotationChange != 0){
				this.rotation += rotationChange;
				this.rotation = FixedMath.normalizeAngle(this.rotation);
			}

			if (xOffset != 0 || yOffset != 0){
				// Offsets are rotated by -rotation into world axes; with rotation 0, x grows by
				// xOffset and the stored, negated y grows by yOffset.
				double rotRadians = -this.rotation / 32768.0;
				double cosRad = Math.cos(rotRadians);
				double sinRad = Math.sin(rotRadians);
				double rx = xLocation;
				double ry = yLocation;
				rx += (xOffset * cosRad - yOffset * sinRad);
				ry += (xOffset * sinRad + yOffset * cosRad);
				xLocation = (float) rx;
				yLocation = (float) ry;
			}

			if (distanceScaleFactorChange != 0){
				// The change is added, not multiplied, and then clamped to [minScale, maxScale].
				this.scaleFactor += distanceScaleFactorChange;
				// Clamp scale factor to min and max scale values
				clampScale();
			}
			updateView();
		}
		return result;
	}

	/**
	 * Sets the min & max scale factors
	 */
	public void setScaleBoundaries(double min, double max){
		// Both limits are clamped to [1, 491520]. min ≤ max is not enforced, and the current
		// scaleFactor is unchanged until the next clamp.
		final double MIN_SCALEFACTOR = 1;
		final double MAX_SCALEFACTOR = 15 * SCALE_ONE_TO_ONE;
		this.minScale = Math.min(Math.max(min, MIN_SCALEFACTOR), MAX_SCALEFACTOR);
		this.maxScale = Math.min(Math.max(max, MIN_SCALEFACTOR), MAX_SCALEFACTOR);
	}
	
	public double getMinScale(){
		return this.minScale;
	}

	public double getMaxScale(){
		return this.maxScale;
	}

	/**
	 * Ensures scaleFactor is no less than minScaleFactor, and no more than maxScaleFactor
	 */
	private void clampScale(){
		// The lower bound is checked first, so if minScale exceeds maxScale the result is
		// minScale.
		if (this.scaleFactor < minScale){
			this.scaleFactor = minScale;
			updateView();
		}
		else if (this.scaleFactor > maxScale){
			this.scaleFactor = maxScale;
			updateView();
		}
	}
	
	public float getXLocation(){
		return this.xLocation;
	}
	
	public float getYLocation(){
		return -this.yLocation;
	}
	
	public int getRotation(){
		return this.rotation;
	}
	
	public double getScaleFactor(){
		return this.scaleFactor;
	}

	/**
	 * The stored y is negated back before comparing, so the box is in getYLocation's sign with
	 * left ≤ right and top ≤ bottom.
	 */
	public void alignToBoundingBox(Rect2 boundingBox){
		// align the viewpoint to the bounding box if required
		float testLocation = -yLocation;
		if (xLocation < boundingBox.left)
			this.setXLocation(boundingBox.left);
		else if (xLocation > boundingBox.right)
			this.setXLocation(boundingBox.right);
		if (testLocation < boundingBox.top)
			this.setYLocation(boundingBox.top);
		else if (testLocation > boundingBox.bottom)
			this.setYLocation(boundingBox.bottom);
	}

	/**
	 * These int limits bypass minScale and maxScale.
	 */
	public void ensureWithin(Rect2 boundingBox, int sfMin, int sfMax ){
		alignToBoundingBox(boundingBox);
		// ensure scalefactor is within overall limits
		if (this.scaleFactor < sfMin){
			this.scaleFactor = sfMin;
			updateView();
		}
		else if (this.scaleFactor > sfMax){
			this.scaleFactor = sfMax;
			updateView();
		}
	}

	public boolean setXLocation(float x){
		boolean diff = this.xLocation != x;
		if (diff){	
			this.xLocation = x;
			updateView();
		}
		return diff;
	}

	public boolean setYLocation(float y){
		float yVal = -y;
		boolean diff = this.yLocation != yVal;
		if (diff){	
			this.yLocation = yVal;
			updateView();
		}
		return diff;
	}

	public boolean setRotation(int r){	
		// The comparison happens before normalizing, so an angle that equals the current one only
		// after normalization still rebuilds and returns true.
		boolean diff = r != this.rotation;
		if (diff){
			this.rotation = FixedMath.normalizeAngle(r);
			updateView();
		}
		return diff;
	}	
	
	private void updateView(){
		if (width < 1 || height < 1) return; // no frustum for an empty view; setSize updates later
		updateMatrices();
		updateBoxes();
	}
	
	public boolean setScaleFactor(double sf){
		boolean diff = sf != this.scaleFactor;
		if (diff){
			this.scaleFactor = sf;
			clampScale();
			updateView();
		}
		return diff;
	}

	public int[] worldToView(int x, int y){
		int[] result = new int[3];
		// Takes y in getYLocation's sign, and the two negations pass it to the matrix unchanged.
		// translateAbsoluteCoordinates, by contrast, takes the stored negated sign. The result
		// holds x, y and depth.
		this.translateAbsoluteCoordinates(x,-y,result);
		return result;
	}

	public boolean isIdentical(Viewpoint that){
		// Scale limits and feature flags are ignored.
		return  that.xLocation == this.xLocation &&
				that.yLocation == this.yLocation &&
				that.rotation == this.rotation &&
				that.scaleFactor == this.scaleFactor &&
				that.tilt == this.tilt &&
				that.width == this.width &&
				that.height == this.height &&
				that.detailLevel == this.detailLevel;
	}

	public boolean mayIntersect(Rect2 testBox){
		// testBox is in negated-y coordinates. The clip box gives a cheap reject, and the exact
		// test is against the footprint quad, which need not be a rectangle.
		Rect2 clipBox = getClipBox();
		if (!clipBox.intersects(testBox))
			return false;
		int left = testBox.left;
		int top = testBox.top;
		int right = testBox.right;
		int bottom = testBox.bottom;
		boxQuad.setCorners(left, top, right, top, right, bottom, left, bottom);
		return LineGeometry.intersects(visibleArea, boxQuad);
	}
	
	public void translateRelativeCoordinates(long x, long y, int precision, int[] retval) {
		long moddedX;
		long moddedY;
		// Negative precision scales up and positive scales down, e.g. x = 1000 gives 250 at
		// precision 2 and 2000 at -1. The offset is added to the centre in the stored negated-y
		// sign.
		if (precision < 0) {
			moddedX = x << -precision;
			moddedY = y << -precision;
		} else {
			moddedX = x >> precision;
			moddedY = y >> precision;
		}
		this.translateAbsoluteCoordinates((int) (xLocation + moddedX), (int) (yLocation + moddedY), retval);
	}

	public void translateAbsoluteCoordinates(int x, int y, int[] retval){
		translateAbsolute3DCoordinates(x, y, 0, retval);
	}

	/**
	 * Translates world coordinates to window coordinates
	 */
	public void translateAbsolute3DCoordinates(int x, int y, int z, int[] retval){
		inputVector[0] = x;
		inputVector[1] = -y;
		inputVector[2] = z;
		MatrixHelper.get().multiplyMV(outputVector, 0, viewProjectionMatrix, 0, inputVector, 0);
		// After the perspective divide, NDC -1 to 1 maps to 0 to width, with y flipped so +1 lands
		// on row 0. Depth maps to 0 to 1 and is truncated by the int cast.
		outputVector[0] /= outputVector[3];
		outputVector[1] /= outputVector[3];
		outputVector[2] /= outputVector[3];
		// convert normalized device coordinates to in-window coordinates
		outputVector[0] = (outputVector[0]*0.5f+0.5f)*width;
		outputVector[1] = height - ((outputVector[1]*0.5f+0.5f)*height);
		outputVector[2] = (outputVector[2]+1)*0.5f;

		retval[0] = (int) outputVector[0];
		retval[1] = (int) outputVector[1];
		retval[2] = (int) outputVector[2];
	}
	
	public float[] viewToWorld(float x, float y){
		float[] retval = new float[2];
		setWorldCoordinates(x, y, retval);
		return retval;
	}
	
	public void setWorldCoordinates(float x, float y, float[] retval){
		// Screen y counts from the top, so it is flipped. z = 1 unprojects the pixel onto the far
		// plane.
		y = height - y;
		double[] res = {2*x/width-1,(2*y/height-1),1,1};
		res = DoubleMatrix.multiply(res, inverseViewProjection);
		res[0] /= res[3];
		res[1] /= res[3];
		res[2] /= res[3];
		
		// The ray from the eye through that far-plane point is cut at z = 0, giving the ground
		// position under the pixel.
		double[] lineStart = new double[]{xLocation, -yLocation, cameraZ};
		double[] intersection = clipLineSegment(lineStart, res, 0);
		retval[0] = (float) intersection[0];
		retval[1] = (float) intersection[1];
	}
	
	private static final double[] clipLineSegment(double [] P1, double [] P2, double intersectZ) {
        double[] A = null;
        double[] B = null;
        // Orders the endpoints by z, then interpolates; e.g. eye (10, 20, 240) and far point (110,
        // 20, -9760) give factor 0.976 and x = 12.4.
        if (P2[2] < P1[2]) {
            A = P2;
            B = P1;
        } else {
            A = P1;
            B = P2;
        }
        double x1 = A[0], y1 = A[1], z1 = A[2];
        double x2 = B[0], y2 = B[1], z2 = B[2];

        // Equal z on both endpoints makes this divisor zero, yielding NaN or infinity.
        double factor = (intersectZ - z1) / (z2 - z1);
        double x = x1 + (x2 - x1) * factor;
        double y = y1 + (y2 - y1) * factor;
        double z = intersectZ;
        return new double[]{x, y, z};
    }
}
