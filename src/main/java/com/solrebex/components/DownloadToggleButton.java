/*
 * A ToggleButton that ignores setChecked, including the calls made by its own toggling, and
 * changes state only through setCheckedForReals.
 */
package com.solrebex.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class DownloadToggleButton extends ToggleButton {
	public DownloadToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setChecked(boolean checked) {
		// ignored; the checked state only changes through setCheckedForReals
	}
	
	public void setOnOffText(String onText, String offText) {
		if ( onText == null || offText == null ) return;
		setTextOn(onText);
		setTextOff(offText);
		// Setting the label directly shows the new text at once; if either text is null, nothing
		// changes.
		setText(isChecked() ? onText : offText);
	}
	
	public void setCheckedForReals(boolean checked) {
		super.setChecked(checked);
	}
}
