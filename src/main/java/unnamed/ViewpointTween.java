/*
 * Moves a Viewpoint linearly from its start to its target position, scale and rotation across
 * duration milliseconds since startTime; at or past the end it snaps to the targets and clears
 * running.
 */
package unnamed;

import fim.inMAP.Viewpoint;

public class ViewpointTween extends ViewAnimator {
	@Override
	public void update(Viewpoint currentViewpoint) {
		long now = System.currentTimeMillis();
		long elapsed = (now - startTime);
		if (elapsed >= duration) {
			running = false;
			currentViewpoint.setXLocation(targetX);
			currentViewpoint.setYLocation(targetY);
			if (scaleSet) currentViewpoint.setScaleFactor(targetScale);
			if (rotationSet) currentViewpoint.setRotation(targetRotation);
		}else {
			// Example: 250 ms into a 1000 ms tween, t = 0.25, so x moves a quarter of the way,
			// truncated to int.
			double t = (double)elapsed / (double)duration;
			double tx = startX + ((targetX - startX) * t);
			double ty = startY + ((targetY - startY) * t);
			double ts = startScale + ((targetScale - startScale) * t);
			double tr = startRotation + ((targetRotation - startRotation) * t);
			currentViewpoint.setXLocation((int)tx);
			currentViewpoint.setYLocation((int)ty);
			if (scaleSet) currentViewpoint.setScaleFactor(ts);
			if (rotationSet) currentViewpoint.setRotation((int)tr);
		}		
	}
}
