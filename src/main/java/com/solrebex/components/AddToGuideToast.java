/*
 * Places a short-lived animated toast over a sidebar menu item so that it appears to drop into
 * that item's icon. It works out pixel margins from dimension resources and the sidebar's current
 * rows. It then hands the view, geometry and target icon to AnimatedToast, which shows the toast
 * and later animates it away.
 */
package com.solrebex.components;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solrebex.R;

public class AddToGuideToast {
    private static final String TAG = "AddToGuideToast";
    
    public static void animate(Context context, FrameLayout container, ListView sideBar, int menuItemId) {
        View details = LayoutInflater.from(context).inflate(R.layout.add_to_guide_toast, container, false);
        int toastSize = context.getResources().getDimensionPixelOffset(R.dimen.add_to_guide_toast_size);
        int sideBarRightEdge = context.getResources().getDimensionPixelOffset(R.dimen.tabletSidebarWidth);
        // Centres the toast horizontally on the sidebar's right edge: a 200 px sidebar and a 60 px
        // toast give a left margin of 170.
        int leftMargin = sideBarRightEdge - toastSize / 2;
        int topMargin = sideBar.getTop();
        TextView targetIcon = null;
        // menuItemId is used as a child index, so only rows that are currently laid out count.
        // When it is out of range there is no target icon, and the toast sits just above the
        // sidebar's top.
        if (sideBar.getChildCount() > menuItemId) { 
            View menuItem = sideBar.getChildAt(menuItemId);
            topMargin += menuItem.getBottom();
            targetIcon = (TextView) menuItem.findViewById(R.id.menu_icon);
        }
        // Moving up by the toast size lines up the toast's bottom with the bottom of the chosen
        // row.
        topMargin -= toastSize;
        
        if (container != null) {
            AnimatedToast toast = new AnimatedToast(container);
            toast.setGravity(Gravity.TOP | Gravity.LEFT, leftMargin, topMargin, toastSize, toastSize);
            toast.setView(details);
            toast.setTarget(targetIcon);
            toast.show();
        } else {
            Log.e(TAG, "Container view must be a FrameLayout to show add to guide animation");
        }
    }
}
