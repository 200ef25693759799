package com.solrebex;

/**
 * How often the user is notified, in hours between notifications; 0 is at once.
 */
public class NotificationFrequency
{
	private final int mHours;

	public NotificationFrequency(int hours)
	{
		mHours = hours;
	}

	public int getId()
	{
		return mHours;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof NotificationFrequency && ((NotificationFrequency) o).mHours == mHours;
	}

	@Override
	public int hashCode()
	{
		return mHours;
	}

	@Override
	public String toString()
	{
		return mHours == 0 ? "Immediately" : mHours == 1 ? "Hourly" : mHours == 24 ? "Daily" : "Every " + mHours + " hours";
	}
}
