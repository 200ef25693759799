/*
 * Draws a row of dots, one per sequence item, using the active drawable for the selected index and
 * the inactive drawable for the rest. Every constructor calls init, which loads the drawables and
 * sizes from resources. The setters only store values, which take effect the next time the layout
 * params are read or the view is drawn.
 */
package com.solrebex.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.solrebex.R;

public class SequencePositionIndicator extends View
{
	private int m_sequenceSize = 3;
	private int m_selectedItemIndex = 1;
	private Drawable m_indicator_active;
	private Drawable m_indicator_inactive;
	/**
	 * Static, so every instance shares this value and each init overwrites it from the same
	 * resource.
	 */
	private static int m_indicatorSize;
	private int m_spacing;
	
	public SequencePositionIndicator(Context context)
	{
		super(context);
		init();
	}
	
	public SequencePositionIndicator(Context context, AttributeSet attr)
	{
		super(context, attr);
		init();
	}
	
	public SequencePositionIndicator(Context context, AttributeSet attr, int defStyle)
	{
		super(context, attr, defStyle);
		init();
	}
	
	public void init()
	{
		m_indicator_active = getResources().getDrawable(R.drawable.sequence_indicator_active_shape);
		m_indicator_inactive = getResources().getDrawable(R.drawable.sequence_indicator_inactive_shape);		
		m_indicatorSize = getResources().getDimensionPixelSize(R.dimen.sequencePositionIndicatorSize);		
		m_spacing = getResources().getDimensionPixelSize(R.dimen.marginBase);		
	}
	
	public void setSequenceSize( int newSize)
	{
		m_sequenceSize = newSize;
	}

	public void setSpacing(int newSpacing)
	{
		m_spacing = newSpacing;
	}

	
	public void setSelectedItemIndex( int newIndex )
	{
		m_selectedItemIndex = newIndex;
	}
	
	@Override
	public ViewGroup.LayoutParams getLayoutParams()
	{	
		ViewGroup.LayoutParams params = super.getLayoutParams();
		if (params != null)
		{
			// The width allows one dot plus spacing per item: 3 items of 10 px with 8 px spacing
			// give 54 px. The params are adjusted on every read.
			params.width = (m_indicatorSize + m_spacing)*m_sequenceSize;
			params.height = m_indicatorSize;
		}
		return params;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);		
		int xlocation = 0;
		if ( m_sequenceSize > 0 )
		{
			// Each item gets an equal slot of the actual width; integer division leaves any
			// remainder unused at the right.
			final int tileSize = getWidth() / m_sequenceSize;
			for (int i = 0; i < m_sequenceSize; i++)
			{
				Drawable indicator;
				// An index outside 0 to size - 1 leaves every dot inactive.
				if (i == m_selectedItemIndex)
				{
					indicator = m_indicator_active;
				}
				else
				{
					indicator = m_indicator_inactive;
				}

				// Centres the dot in its slot: at 54 px wide with 3 items the slot is 18 px, so
				// item 1 with a 10 px dot starts at 18 + 9 - 5 = 22.
				xlocation = tileSize * i + tileSize/2 - m_indicatorSize/2;					
				indicator.setBounds(xlocation, 0, xlocation + m_indicatorSize, m_indicatorSize);
				indicator.draw(canvas);
			}

		}
	}
}
