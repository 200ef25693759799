/*
 * Clears the cached partners, then parses the partners response. Maps of class Partner that have
 * an ID, and maps of class Brand that have a Code, are added to the cache as models and also
 * collected as raw maps. When parsing completes, the collected lists go to the database manager
 * for asynchronous storage in the user database, if there is one, and PARTNERS_CHANGED is
 * broadcast. Failures and rejected parse tasks broadcast PARTNERS_FAILED.
 */
package com.solrebex.content;

import com.solrebex.database.DatabaseHelper;
import com.solrebex.models.Parser;
import com.solrebex.models.PartnerModel;
import com.solrebex.models.SubBrandModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.RejectedExecutionException;

public class PartnersResponseHandler extends ContentResponseHandler{
	PartnersResponseHandler(WeakReference<ContentManager> contentManager){
		super(contentManager);
	}
	
    @Override
    public void onSuccess(String response) {
    	parsePartners(response);
    }

    /**
     * Processes partners response and forwards to stored in database.
     * @param response
     */
    private void parsePartners(String response) {
    	// The purge happens before parsing starts, so the cache ends up holding only this
    	// response's partners, and it is already empty even if the parse later fails.
    	mContentManager.get().getCacheManager().purgePartners();
    	// Raw maps are gathered in local lists that the callback captures, so they are still
    	// available in onParsingComplete.
    	final List<Object> mPartners = new ArrayList<Object>();
    	final List<Object> mSubBrands = new ArrayList<Object>();
		Parser parser = new Parser(new Parser.StructureHandler() {
			@Override
			public Object onMapComplete(Stack<Parser.State> path,
					Map<String, Object> map) {
				Object result = null;
				
				Object oType = map.get("Class");
			    Object oID = map.get("ID");
			    Object oCode = map.get("Code");
			    
			    //Add objects to cache as they are parsed
				if (oType != null && (oID != null || oCode != null)) {
					if (oType.equals("Partner") && oID != null) {
						mContentManager.get().getCacheManager().addPartner(new PartnerModel(map));
						mPartners.add(map);
	                }
					else if (oType.equals("Brand") && oCode != null) {
						mContentManager.get().getCacheManager().addSubBrand(new SubBrandModel(map));
						mSubBrands.add(map);
	                }
					//Use the code when there is no ID
					result = oID != null ? oID : oCode;
				}
				else if (map.containsKey("Error")) {
					//An error occurred on the server, return the map as the error object
					result = map;
				}
						
				return result;
			}

			@Override
			public void onParsingComplete(Object root) {
				//TODO handle parsing errors
				// Store partner list in database
		        DatabaseHelper mUserDatabaseHelper = mContentManager.get().getDatabaseManager().getUserDatabase();
		        // Without a user database nothing is stored, but the cache is still filled and the
		        // change is still broadcast.
		        if (mUserDatabaseHelper != null) {
		            if (mPartners != null && mPartners.size() > 0) {
		        	    ContentManager.getInstance().getDatabaseManager().storePartnerListAsync(mUserDatabaseHelper, mPartners);
		            }
		            if (mSubBrands != null && mSubBrands.size() > 0) {
		        	    ContentManager.getInstance().getDatabaseManager().storeSubBrandListAsync(mUserDatabaseHelper, mSubBrands);
		            }
		        }
		        if (mPartners != null && mPartners.size() > 0) {
		        	mPartners.clear();
		        }
		        
		        mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.PARTNERS_CHANGED", null);
			}
		});
		try {
			parser.execute(response);
		} catch (RejectedExecutionException e) {
			onFailure(e);
		}
    }
    
    @Override
    public void onFailure(Throwable error) {
		super.onFailure(error);
		mContentManager.get().getCacheManager().broadcastChange("com.solrebex.content.PARTNERS_FAILED", null);
	}
}
