/*
 * Comment-and-rating model filled from an attribute map, adding remarks, author and timestamp
 * strings, a visited flag, a numeric rating and user and guide IDs to the base fields. compareTo
 * puts higher ratings first; among equal ratings, the larger CreatedAt string comes first.
 */
package com.solrebex.models;

import java.util.Map;

public class CommentRatingModel extends BaseModel implements Comparable<CommentRatingModel>
{

    private static final long serialVersionUID = -4721205443160841216L;

    String   mRemarks    = null;
    String   mCreatedAt  = null;
    String   mCommenter  = null;
    boolean  mVisited    = false;
    double   mRating     = 0;
    String   mUserID     = null;
    String   mGuideID    = null;
    String   mObjectID   = null;
    String   mCreatedBy  = null;
    String   mUpdatedAt  = null;
    String   mUpdatedBy  = null;
    String   mCityId     = null;

    public CommentRatingModel()
    {
        super();
    }

    public CommentRatingModel( Map<String, Object> attributesHash )
    {

        this.set( attributesHash );
    }

    @Override
    public void set( Map<String, Object> attributesHash )
    {

        super.set( attributesHash );

        // Note that the user and guide IDs come from the "User" and "Guide" keys, and mCityId is
        // not set by this method.
        mObjectID = get( attributesHash, "ObjectID", mObjectID );
        mRemarks = get( attributesHash, "Remarks", mRemarks );
        mCreatedAt = get( attributesHash, "CreatedAt", mCreatedAt );
        mCommenter = get( attributesHash, "Commenter", mCommenter );
        // The map value is cast to Boolean and unboxed, so it must be a Boolean; an absent or null
        // value keeps the current flag.
        mVisited = get( attributesHash, "Visited", mVisited );
        mCreatedBy = get( attributesHash, "CreatedBy", mCreatedBy );
        mUpdatedAt = get( attributesHash, "UpdatedAt", mUpdatedAt );
        mUpdatedBy = get( attributesHash, "UpdatedBy", mUpdatedBy );
        // attributesHash must be non-null, since get is called on it directly.
        Object objRating = attributesHash.get( "Rating" );
        if( objRating != null )
        {
            // A Double is used as is, and any other type goes through its text, so the Integer 4
            // becomes "4" and then 4.0. Non-numeric text throws NumberFormatException, and an
            // absent rating keeps the current value.
            if( objRating.getClass().equals( Double.class ) )
            {
                mRating = get( attributesHash, "Rating", mRating );
            }
            else
            {
                mRating = Double.valueOf( objRating.toString() );
            }
        }
        mUserID = get(attributesHash, "User", mUserID);
        mGuideID = get( attributesHash, "Guide", mGuideID );

    }

    public String getObjectID()
    {
        return getInstance( mObjectID );
    }

    public void setObjectID( String objectID )
    {
        mObjectID = objectID;
    }

    public String getCreatedBy()
    {
        // Returns the raw field, which may be null, unlike the getters that use getInstance.
        return mCreatedBy;
    }

    public void setCreatedBy( String createdBy )
    {
    	mCreatedBy = createdBy;
    }

    public String getRemarks()
    {
        return getInstance( mRemarks );
    }

    public void setRemarks( String remarks )
    {
        mRemarks = remarks;
    }

    public String getCreatedAt()
    {
        return mCreatedAt;
    }

    public void setCreatedAt( String createdAt )
    {
        mCreatedAt = createdAt;
    }

    public String getCommenter()
    {
        return getInstance( mCommenter );
    }

    public void setCommenter( String commenter )
    {
        mCommenter = commenter;
    }

    public boolean getVisited()
    {
        return mVisited;
    }

    public void setVisited( boolean visited )
    {
    	mVisited = visited;
    }

    public double getRating()
    {
        return mRating;
    }

    public void setRating( double rating )
    {
        mRating = rating;
    }


    public String getUserID()
    {
        return getInstance( mUserID );
    }

    public void setUserID( String userID )
    {
    	mUserID = userID;
    }

    public String getGuideID()
    {
        return getInstance( mGuideID );
    }

    public void setGuideID( String guideID )
    {
        mGuideID = guideID;
    }

    public String getUpdatedBy()
    {
        return mUpdatedBy;
    }

    public void setUpdatedBy( String updatedBy )
    {
        mUpdatedBy = updatedBy;
    }

    public String getUpdatedAt()
    {
        return mUpdatedAt;
    }

    public void setUpdatedAt( String updatedAt )
    {
    	mUpdatedAt = updatedAt;
    }

	@Override
	public int compareTo( CommentRatingModel another )
	{
	    if( this.getRating() == another.getRating() )
	    {
	    	// Ties compare CreatedAt as strings, larger first; both models need a non-null
	    	// CreatedAt, since getCreatedAt returns the raw field.
	    	return another.getCreatedAt().compareTo( this.getCreatedAt() );
	    }
	    
	    // Example: this 4.5 against another 3.0 returns -1, so this model sorts first; unequal
	    // ratings never return 0.
	    return ( another.getRating() < this.getRating() ) ? -1 : 1;
	}
}
