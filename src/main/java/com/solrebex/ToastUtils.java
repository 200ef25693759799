package com.solrebex;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

public class ToastUtils
{
	/**
	 * Shows the toast just below the view, or in the middle of the window when there is no view, moved by
	 * the offsets.
	 */
	public static void positionToast(Toast toast, View view, Window window, int offsetX, int offsetY)
	{
		if (view == null)
		{
			toast.setGravity(Gravity.CENTER, offsetX, offsetY);
			return;
		}
		Rect frame = new Rect();
		window.getDecorView().getWindowVisibleDisplayFrame(frame);
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		toast.setGravity(Gravity.TOP | Gravity.LEFT, location[0] - frame.left + offsetX,
				location[1] - frame.top + view.getHeight() + offsetY);
	}
}
