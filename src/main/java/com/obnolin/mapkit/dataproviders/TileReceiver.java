package com.obnolin.mapkit.dataproviders;

import unnamed.MapTile;

/**
 * This interface simply provides a generic means of transferring datatiles
 * from one component to another.
 */
public interface TileReceiver {
    
    /**
     * This method does not guarantee to operate on the UI thread, so just be aware...
     * @param tile The retrieved datatile.
     * @param dataSource The {@link FIDataProvider} that was used to retrieve
     * the datatile.
     */
    public void receiveTile(MapTile tile,FIDataProvider dataSource);
}
