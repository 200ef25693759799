package com.solrebex.countrypicker;

/**
 * A country: its ISO 3166 code and its name.
 */
public class Country
{
	private final String mCode;
	private final String mName;

	public Country(String code, String name)
	{
		mCode = code;
		mName = name;
	}

	public String getCode()
	{
		return mCode;
	}

	public String getName()
	{
		return mName;
	}
}
