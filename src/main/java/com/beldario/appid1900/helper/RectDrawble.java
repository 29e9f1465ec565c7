/*
 * Fills its bounds with one colour: a ShapeDrawable with no shape set, whose paint colour comes
 * from the constructor.
 */
package com.beldario.appid1900.helper;

import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;

public class RectDrawble extends ShapeDrawable
{
	public RectDrawble(int fillColor)
	{
		super();
		Paint paint = getPaint();
		paint.setColor(fillColor);
	}
}
