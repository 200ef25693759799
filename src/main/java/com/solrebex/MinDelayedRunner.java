package com.solrebex;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the main thread a short while after update(); the updates made meanwhile are
 * joined into that one run.
 */
public class MinDelayedRunner
{
	private static final long DELAY = 200;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mTask;
	private boolean mPending = false;

	public MinDelayedRunner(Runnable task)
	{
		mTask = new Runnable()
		{
			@Override
			public void run()
			{
				mPending = false;
				task.run();
			}
		};
	}

	public void update()
	{
		if (!mPending)
		{
			mPending = true;
			mHandler.postDelayed(mTask, DELAY);
		}
	}

	public void cleanUp()
	{
		mHandler.removeCallbacks(mTask);
		mPending = false;
	}
}
