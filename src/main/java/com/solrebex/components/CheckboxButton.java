/*
 * Checkbox whose button is a CheckboxDrawable built from styled attributes and whose background is
 * a fixed drawable. Only the constructor used for XML inflation exists.
 */
package com.solrebex.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.solrebex.R;
import com.solrebex.drawables.CheckboxDrawable;

public class CheckboxButton extends CheckBox {
    private static final int DEFAULT_BACKGROUND = R.drawable.checkbox_blue;
    private static final int DEFAULT_SIZE = R.dimen.checkboxIcon;
    
    public CheckboxButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }
    
    protected void init(Context context, AttributeSet attrs) {
        
        // Every attribute read below has a default, so attributes left out of the XML are
        // harmless.
        TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.CheckboxButton, 0, 0);
        
        // Determine standard dimensions
        int defaultSize = context.getResources().getDimensionPixelOffset(DEFAULT_SIZE);
        
        // Determine drawable to use
        CheckboxDrawable drawable = new CheckboxDrawable(context);
        
        // Both colours default to black, the padding to 0 and the size to the checkboxIcon
        // dimension.
        drawable.setColor(CheckboxDrawable.State.ON, styles.getColor(R.styleable.CheckboxButton_checkboxColorChecked, Color.BLACK)); 
        drawable.setColor(CheckboxDrawable.State.OFF, styles.getColor(R.styleable.CheckboxButton_checkboxColorUnchecked, Color.BLACK));
        drawable.setPadding(styles.getDimensionPixelOffset(R.styleable.CheckboxButton_checkboxPadding, 0));
        drawable.setSize(styles.getDimensionPixelOffset(R.styleable.CheckboxButton_checkboxIconSize, defaultSize));
        // Replaces the platform check mark; the background is then set to the blue checkbox
        // drawable whatever the attributes say.
        setButtonDrawable(drawable);
        
        // Default background
        setBackgroundResource(DEFAULT_BACKGROUND);
        
        // Recycled only after every attribute has been read, since the array cannot be used
        // afterwards.
        styles.recycle();
    }
}
