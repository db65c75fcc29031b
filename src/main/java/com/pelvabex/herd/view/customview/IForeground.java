/*
 * Package-private contract for reading and setting an integer foreground color.
 */
package com.pelvabex.herd.view.customview;

interface IForeground
{
	int getForeGroundColor();

	void setForeGroundColor(int color);
}
