/*
 * Joins items with a separator, deletes directory trees children first, and checks for digit-only
 * strings.
 */
package com.solrebex;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

public class FileUtils
{
	public static String join(Object[] items, String separator)
	{
		return join(Arrays.asList(items), separator);
	}

	public static String join(Collection<?> items, String separator)
	{
		return TextUtils.join(separator, items);
	}

	/**
	 * Deletes the directory with all it holds.
	 */
	public static void deleteDirectory(File directory) throws IOException
	{
		// listFiles is null for a plain file or on failure; then only the path itself is deleted.
		File[] files = directory.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				if (file.isDirectory())
				{
					deleteDirectory(file);
				}
				else if (!file.delete())
				{
					throw new IOException("Unable to delete " + file);
				}
			}
		}
		// An absent path is no error. This step comes after the children because only an empty
		// directory can be deleted.
		if (directory.exists() && !directory.delete())
		{
			throw new IOException("Unable to delete " + directory);
		}
	}

	/**
	 * True for a non-empty string of digits.
	 */
	public static boolean isNumeric(String s)
	{
		return s != null && s.matches("\\d+");
	}
}
