/*
 * Adjusts building area styles after a provider creates or updates its styles. On either
 * notification it calls back into the provider's modifyStyles with itself. modify then sets
 * building height scale thresholds and a fixed height on matching styles.
 */
package com.obnolin.mapkit.dataproviders;

import fim.inMAP.ScaleUtil;
import fim.inMAP.Style;

public class FIDefaultStyleModifier implements FIMapStyleModifier {

	public final static int BUILDING_HEIGHT_MINSCALE_START = 18000;
	public final static int BUILDING_HEIGHT_MINSCALE_END = 12000;	
	public final static int INMAP_MAX_BUILDING_HEIGHT = 20;
	
	private float dpi = 160;
	
	public FIDefaultStyleModifier(float dpi)
	{
		this.dpi = dpi;
	}
	
	@Override
	public void modify(Style[] hdStyles, Style[] ldStyles) {
		final int count = hdStyles.length;
		// Both thresholds go through ScaleUtil.convertScale with 160 as the reference dpi and the
		// device dpi given to the constructor as the target.
		final double sstart = ScaleUtil.convertScale(BUILDING_HEIGHT_MINSCALE_START, 160.0f, dpi);
		final double send = ScaleUtil.convertScale(BUILDING_HEIGHT_MINSCALE_END, 160.0f, dpi);			
		for(int i=0; i<count; i++)
		{
			// hdStyles and ldStyles are treated as parallel arrays: only the hd name is checked,
			// and ldStyles must be at least as long as hdStyles.
			if(hdStyles[i].name.toLowerCase().startsWith(FIMapStyleModifier.AREA_BUILDING_NAME_PREFIX))
			{
				hdStyles[i].areaHeightMinScaleStart = (int) sstart;
				ldStyles[i].areaHeightMinScaleStart = (int) sstart;					
				hdStyles[i].areaHeightMinScaleEnd = (int) send;
				ldStyles[i].areaHeightMinScaleEnd = (int) send;
				
				hdStyles[i].areaHeight = INMAP_MAX_BUILDING_HEIGHT;
				ldStyles[i].areaHeight = INMAP_MAX_BUILDING_HEIGHT;
			}
		}
	}
	
	@Override
	public void notifyStylesCreated(FIDataProvider dp) {
		dp.modifyStyles(this);
	}
	
	@Override
	public void notifyStylesUpdated(FIDataProvider dp) {
		dp.modifyStyles(this);
	}

}
