/*
 * Contract for a countdown view: flash id, integer state, seconds countdown.
 */
package com.pelvabex.herd.view.customview;

public interface ICountDownHelper
{
	String getFlashId();

	void setFlashId(String flashId);

	void switchToState(int state);

	int getCurrentState();

	void setCountDown(int seconds);
}
