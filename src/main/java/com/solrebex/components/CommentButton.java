/*
 * Button whose whole background is a CommentIconDrawable, sized and offset from dimension
 * resources.
 */
package com.solrebex.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Button;

import com.solrebex.R;
import com.solrebex.drawables.CommentIconDrawable;

public class CommentButton extends Button {
    private static final int ICON_PADDING_LEFT = R.dimen.commentButtonPaddingLeft;
    private static final int ICON_PADDING_TOP = R.dimen.commentButtonPaddingTop;
    private static final int ICON_SIZE = R.dimen.commentButtonIcon;
    
    public CommentButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }
    
    protected void init(Context context, AttributeSet attrs) {
        Resources resources = context.getResources();
        
        CommentIconDrawable icon = new CommentIconDrawable(context);
        icon.setSize(resources.getDimensionPixelOffset(ICON_SIZE));
        // Only the left and top padding come from resources; right and bottom are 0.
        icon.setPadding(new Rect(
            resources.getDimensionPixelOffset(ICON_PADDING_LEFT),
            resources.getDimensionPixelOffset(ICON_PADDING_TOP),
            0, 0));
        
        // Runs after the superclass has read its attributes, so it replaces any background set in
        // XML.
        setBackgroundDrawable(icon);
    }
}
