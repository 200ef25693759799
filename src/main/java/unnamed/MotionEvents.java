package unnamed;

import android.view.MotionEvent;
import android.view.View;

public class MotionEvents {

    /**
     * Converts an Android MotionEvent, with up to its first two pointers, into a
     * touch event that also carries the size of the view.
     */
    public static Vertex toTouchEvent(MotionEvent e, View view) {
        Vertex touch;
        // getX()/getY() without an index read pointer 0. getAction() is unmasked, so pointer-index
        // bits stay in the action.
        if (e.getPointerCount() < 2) {
            touch = new Vertex(e.getAction(), e.getX(), e.getY());
        } else {
            touch = new Vertex(e.getAction(), e.getX(0), e.getY(0), e.getX(1), e.getY(1));
        }
        touch.setViewSize(view.getWidth(), view.getHeight());
        return touch;
    }
}
