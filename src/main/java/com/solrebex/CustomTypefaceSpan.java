/*
 * Draws and measures its text with one fixed typeface, and fakes bold or italic when the typeface
 * it replaces had a style that the new one lacks.
 */
package com.solrebex;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A span that draws its text in the given typeface.
 */
public class CustomTypefaceSpan extends TypefaceSpan
{
	private final Typeface mTypeface;

	public CustomTypefaceSpan(String family, Typeface typeface)
	{
		super(family);
		mTypeface = typeface;
	}

	@Override
	public void updateDrawState(TextPaint paint)
	{
		apply(paint);
	}

	@Override
	public void updateMeasureState(TextPaint paint)
	{
		apply(paint);
	}

	private void apply(Paint paint)
	{
		Typeface old = paint.getTypeface();
		// These are the styles the replaced typeface had but the new one lacks. For example, an
		// old BOLD_ITALIC with a new ITALIC leaves BOLD, which is then faked.
		int fake = (old == null ? 0 : old.getStyle()) & ~mTypeface.getStyle();
		if ((fake & Typeface.BOLD) != 0)
		{
			paint.setFakeBoldText(true);
		}
		if ((fake & Typeface.ITALIC) != 0)
		{
			paint.setTextSkewX(-0.25f);
		}
		paint.setTypeface(mTypeface);
	}
}
