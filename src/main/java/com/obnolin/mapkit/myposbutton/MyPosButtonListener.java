/*
 * Callback that MyPosButton.setState fires after every state change.
 */
package com.obnolin.mapkit.myposbutton;

public interface MyPosButtonListener {

	public void notifyMyPosButtonStateChanged(MyPosButton button);
	
}
