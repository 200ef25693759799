/*
 * Base for data models that are filled from attribute maps and give null-safe getters. Subclasses
 * override set to call super.set and then read their own keys with the static get, getString,
 * getInt and getBoolean helpers. Each helper falls back to the field's current value or to a
 * default. Identity for equals and hashCode is the ID, Type and More triple.
 */
package com.solrebex.models;

import com.solrebex.StayApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseModel implements Serializable
{
	private static final long serialVersionUID = 327312257769152248L;
	private volatile int mHashCode = 0;
	/**
	 * Read once when the class loads; each local path appends to this string directly, with no
	 * separator added.
	 */
	protected static final String	offlineBasePath		= StayApplication.downloadPath();	
	String							mID				= null;	
	String							mMore				= null;
	String							mType				= null;

	public BaseModel()
	{

	}

	public BaseModel( Map<String, Object> attributesHash )
	{
		this.set( attributesHash );
	}

	public void set( Map<String, Object> attributesHash )
	{
		mID = get( attributesHash, "ID", mID );
		mMore = get( attributesHash, "More", mMore );
		// The type comes from the "Class" key, not from "Type".
		mType = get( attributesHash, "Class", mType );
	}

	public String getID()
	{
		return getInstance( mID );
	}

	public void setID( String ID )
	{
		mID = ID;
	}

	public String getMore()
	{
		return getInstance( mMore );
	}

	public void setMore( String more )
	{
		mMore = more;
	}

	public String getType()
	{
		return getInstance( mType );
	}

	public void setType( String type )
	{
		mType = type;
	}
	
	
	
	public String toLocalFile( String remoteFile )
	{
		// The remote name is hashed, so "a" (hash 97) maps to the base path plus "61"; different
		// names with equal hashes share one local file.
		return remoteFile != null ? BaseModel.offlineBasePath + Integer.toHexString( remoteFile.hashCode() ) : null;
	}

	protected String toLocalFile( String remoteFile, String dbName )
	{
		return remoteFile != null && dbName != null ? BaseModel.offlineBasePath + dbName + "/" + Integer.toHexString( remoteFile.hashCode() ) : null;
	}

	/**
	 * Returns the stored value under an unchecked cast to the caller's type. A missing key, a null
	 * value, a null map or a null key all yield defaultValue.
	 */
	protected static <T> T get( Map<String, Object> hash, String key, T defaultValue )
	{
		Object v = null;
		try
		{
			v = hash != null && key != null ? hash.get( key ) : null;
		}
		catch( ClassCastException e )
		{
			// Ignored; the default value is used instead
		}
		return (T)( v == null ? defaultValue : v );
	}
	
	
	
	
	
	@Override
	public int hashCode()
	{
		int hash = mHashCode;
		// Zero means "not yet computed", so a model whose computed hash is zero recomputes it on
		// every call.
		if( hash == 0 ) 
		{
			synchronized ( this ) 
			{
				hash = computeHashCode();
				mHashCode = hash;
			}
		}
		return hash;
	}
	
	
	
	
	protected int computeHashCode()
	{
		// Uses the same three fields as equals, so equal models hash alike.
		int hash = 1302 + ( mID == null ? 0 : mID.hashCode() );
		hash = 31 * hash + ( mType == null ? 0 : mType.hashCode() );		
		hash = 31 * hash + ( mMore == null ? 0 : mMore.hashCode() );
		return hash;
	}	
	
	

	
	@Override
	public boolean equals( Object other ) 
	{
		if( this == other ) 
		{
			return true;
		}
		if( ! ( other instanceof BaseModel ) ) 
		{
			return false;
		}
		BaseModel that = (BaseModel)other;
		// Compare the attributes of this object with those of the other object
		boolean result = true;
		result = result && ( mID == null ? that.mID == null : mID.equals( that.mID ) );
		result = result && ( mType == null ? that.mType == null : mType.equals( that.mType ) );
		result = result && ( mMore == null ? that.mMore == null : mMore.equals( that.mMore ) );
		return result;
	}
	
	
	
	protected static String getString( Map<String, Object> hash, String key, String defaultValue )
	{
		Object v = hash != null && key != null ? hash.get( key ) : null;
		
		return v != null ? v.toString() : defaultValue;
	}	
	
	
	protected static int getInt( Map<String, Object> hash, String key, int defaultValue )
	{
		Object v = hash != null && key != null ? hash.get( key ) : null;
		
		// An empty string gives defaultValue, but non-numeric text throws NumberFormatException.
		return v != null && v.toString().length() > 0 ? Integer.parseInt( v.toString() ) : defaultValue;
	}		
	
	
	
	
	
	protected static boolean getBoolean( Map<String, Object> hash, String key, boolean defaultValue )
	{
		Object v = hash != null && key != null ? hash.get( key ) : null;
		
		boolean	boolValue	= defaultValue;
		if( v != null )
		{
			if( v instanceof Boolean )
			{
				boolValue = ( (Boolean)v ).booleanValue();
			}
			else
			{
				// Any non-Boolean value counts as true only when its text is exactly "1"; the
				// string "true" reads as false.
				boolValue = v.toString().equals( "1" );
			}
		}
		return boolValue;
	}
	
	
	
	
	
	protected static String getInstance( String value, String defaultValue )
	{
		return value == null ? defaultValue : value;
	}	
	
	protected static String getInstance( String v )
	{
		return getInstance( v, "" );
	}

	protected static <T> List<T> getInstance( List<T> value )
	{
		// A null list becomes a new empty list on each call, so adding to the result does not
		// change the model.
		return value == null ? new ArrayList<T>() : value;
	}	
}
