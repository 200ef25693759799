/*
 * Lets a horizontal scroll view be dragged freely but settle on multiples of a fixed page width
 * once the finger lifts. The view's own touch listener feeds a GestureDetector. A fling that is
 * far and fast enough moves to the next or previous page boundary; a release without such a fling
 * moves to the nearest boundary instead. Targets are kept between zero and the child's width minus
 * the view's width.
 */
package com.solrebex.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;

import com.solrebex.R;
import com.solrebex.Utils;

public class SnappingHorizontalScrollView extends HorizontalScrollView implements View.OnTouchListener, GestureDetector.OnGestureListener
{
	private static final String TAG = "SnappingHorizontalScrollView";

	private GestureDetector mDetector;
	
	private int minVelocity;
    private int minDistance;
    private int pageWidth;
    
    private void init(Context context)
    {
    	mDetector = new GestureDetector(context, this);
    	// The thresholds are the platform's scaled minimum fling velocity and touch slop, so they
    	// scale with screen density.
    	minVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        minDistance = ViewConfiguration.get(context).getScaledTouchSlop();
        pageWidth = getResources().getDimensionPixelSize(R.dimen.guideHeaderUserBioCellWidth);
        setOnTouchListener(this);
    }
    
    public SnappingHorizontalScrollView(Context context)
    {
        super(context);
        init(context);
    }

    public SnappingHorizontalScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public SnappingHorizontalScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }
    
    private void snapToNextPage()
    {
    	int currentX = getScrollX();
    	int newX;
    	// On a boundary the next page is one width further; otherwise it is the boundary just
    	// above. With a width of 300, X 600 gives 900 and X 450 gives ceil(1.5) * 300 = 600.
    	if ( currentX % pageWidth == 0 ){
    		newX = currentX + pageWidth;
    	}else{
    		double multiple = Math.ceil( (double)currentX / pageWidth );
    		newX = (int) (multiple * pageWidth);
    	}
    	if ( getChildCount() > 0 ){
    		View scrollView = getChildAt(0);
    		// Caps the target at the furthest scroll position; at the end newX equals currentX and
    		// no scroll starts.
    		newX = Math.min( newX, scrollView.getMeasuredWidth() - getMeasuredWidth() );
    	}
    	if ( newX > currentX ){
    		smoothScrollTo( newX, 0 );
    		Utils.d(TAG,"snap to next: " + newX );
    	}
    }
    
    private void snapToPreviousPage()
    {
    	int currentX = getScrollX();
    	int newX;
    	if ( currentX % pageWidth == 0 ){
    		newX = currentX - pageWidth;
    	}else{
    		// Mirrors the next-page case: with a width of 300, X 600 gives 300 and X 450 gives
    		// floor(1.5) * 300 = 300. At X 0 the target of -300 is raised to 0 and nothing
    		// scrolls.
    		double multiple = Math.floor( (double)currentX / pageWidth );
    		newX = (int) (multiple * pageWidth);
    	}
    	newX = Math.max(newX,0);
    	if ( newX < currentX ){
    		smoothScrollTo( newX, 0 );
    		Utils.d(TAG,"snap to prev: " + newX);
    	}
    }
    
    private void snapToClosest()
    {
    	int currentX = getScrollX();
    	int newX;
    	// Math.round sends halves up: with a width of 300, X 449 gives 300 and X 450 gives 600.
    	double multiple = Math.round( (double)currentX / pageWidth );
		newX = (int) (multiple * pageWidth);
		// Needs at least one child, since the first child's width is read directly.
		newX = Math.min( Math.max(newX,0), getChildAt( 0 ).getMeasuredWidth() - getMeasuredWidth());
		if ( newX != currentX ){
    		smoothScrollTo( newX, 0 );
    		Utils.d(TAG,"snap to closest: " + newX);
    	}
    }

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		boolean eaten = false;
		boolean touchUp = false;
		
	    // An event the detector handles (a qualifying fling on release) is consumed. Moves are not
	    // handled by the detector, so the scroll view still drags normally.
	    if ( !mDetector.onTouchEvent( event ) ) {
	    	if(    (event.getAction() == MotionEvent.ACTION_UP)
	            || (event.getAction() == MotionEvent.ACTION_CANCEL) ) 
	    	{
	    		// Consuming the release keeps HorizontalScrollView from starting its own fling,
	    		// which leaves the snap as the only motion.
	    		eaten = true;
	    		touchUp = true;
	        }
	    }else{
	    	eaten = true;
	    }
	    if ( touchUp ){
	    	snapToClosest();
	    }
	    return eaten;
	}
	
	@Override
	public boolean onDown(MotionEvent e) 
	{
		// Returning false here does not stop the detector from tracking the gesture, so onFling is
		// still called.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		boolean eaten = false;
		if ( e1 != null && e2 != null )
		{
	        final int xDistance = (int) Math.abs(e1.getX() - e2.getX());
	        final int velocity = (int) Math.abs(velocityX);
	        
	        Utils.d(TAG,"velX: " + velocityX + " dist: " + xDistance + " minDist: " + minDistance + " vel: " + velocity + " minVel: " + minVelocity);
	        
	        // Both the horizontal travel and the speed must pass their thresholds; otherwise this
	        // returns false and onTouch snaps to the closest page instead.
	        if (xDistance > this.minDistance && velocity > this.minVelocity) 
	        {
	        	// A negative X velocity means the finger moved left, which moves on to the next
	        	// page.
	        	if ( velocityX < 0){
		        	snapToNextPage();
		        }else{
		        	snapToPreviousPage();
		        }
	            eaten = true;
	            
	        }
		}
		return eaten;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}	
}
