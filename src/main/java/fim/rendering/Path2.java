/*
 * Handle returned by GraphicsContext's mesh and triangle-list create methods and passed back to
 * its draw and fill methods.
 */
package fim.rendering;

public abstract class Path2
{
	public abstract int getLength();

	public abstract void setScale(float scale);

	public abstract void dispose();
}
