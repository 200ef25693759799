/*
 * Cache entry that ItemCache finds by comparing getKey with equals, so distinct content needs
 * distinct keys.
 */
package fim.rendering;

public interface CacheItem
{
	public int getWidth();

	public int getHeight();

	public String getKey();
}
