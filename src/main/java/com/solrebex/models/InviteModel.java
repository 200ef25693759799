/*
 * Holds a guide invitation with sender, recipient, email, message and timestamps. set reads the
 * base fields and then calls parseInvite. The class has no setters, so the values can only change
 * by parsing another map.
 */
package com.solrebex.models;

import java.util.Map;

public class InviteModel extends BaseModel {
    private static final long serialVersionUID = 1209011767586186226L;

    String mGuideID = null;
    String mToID = null;
    String mFromID = null;
    String mEmail = null;
    int mCreatedAt = 0;
    int mUpdatedAt = 0;
    String mMessage = null;
    String mFromUserImage = null;

    public InviteModel(){}

    public InviteModel(Map<String, Object> instance){
        set(instance);
    }

    @Override
    public void set(Map<String,Object> instance){
        super.set(instance);
        parseInvite(instance);
    }

    /**
     * Public so callers can parse only the invite fields without the base ones. The guide ID is
     * read from the "StayID" key. Each field passes its current value to get as the fallback.
     */
    public void parseInvite(Map<String, Object> instance){
        mGuideID = get(instance, "StayID", mGuideID);
        mToID = get(instance, "ToID", mToID);
        mFromID = get(instance, "FromID", mFromID);
        mEmail = get(instance, "Email", mEmail);
        mCreatedAt = get(instance, "CreatedAt", mCreatedAt);
        mUpdatedAt = get(instance, "UpdatedAt", mUpdatedAt);
        mMessage = get(instance, "Message", mMessage);
        mFromUserImage = get(instance, "FromUserImage", mFromUserImage);
    }

    public String getGuideID(){ return getInstance(mGuideID); }

    public String getToID(){
        return getInstance(mToID);
    }

    public String getFromID(){
        return getInstance(mFromID);
    }

    public String getEmail(){
        return getInstance(mEmail);
    }

    /**
     * Timestamps are stored as int and start at 0.
     */
    public int getCreatedAt(){
        return mCreatedAt;
    }

    public int getUpdatedAt(){
        return mUpdatedAt;
    }

    public String getMessage(){
        return getInstance(mMessage);
    }

    public String getFromUserImage(){
        return getInstance(mFromUserImage);
    }
}
