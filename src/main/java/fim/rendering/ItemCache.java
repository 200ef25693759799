/*
 * String-keyed cache of CacheItems kept in a growable array. get scans linearly for an item whose
 * key equals the request. On a miss it builds the item with the subclass's create and appends it.
 * Both get overloads share one array and differ only in whether the source object is passed to
 * create.
 */
package fim.rendering;

public abstract class ItemCache
{
	/**
	 * Starts with 512 slots and grows by 512 at a time. Only the first count entries are live.
	 */
	private CacheItem[] items;
	private int count;

	public ItemCache()
	{
		this.count = 0;
		this.items = new CacheItem[512];
	}

	public CacheItem get(String key)
	{
		for(int i = 0; i < count; i++)
		{
			if(items[i].getKey().equals(key))
			{
				return items[i];
			}
		}
		CacheItem item = create(key);

		// The array grows once count reaches length − 1, so one slot always stays empty. At count
		// 511 the array is enlarged to 1024 slots before the item is stored.
		if(count >= items.length - 1)
		{
			CacheItem[] newItems = new CacheItem[items.length + 512];
			System.arraycopy(items, 0, newItems, 0, count);
			items = newItems;
		}

		items[count++] = item;
		return item;
	}

	public CacheItem get(String key, Object o)
	{
		for(int i = 0; i < count; i++)
		{
			if(items[i].getKey().equals(key))
			{
				return items[i];
			}
		}
		CacheItem item = create(key, o);

		if(count >= items.length - 1)
		{
			CacheItem[] newItems = new CacheItem[items.length + 512];
			System.arraycopy(items, 0, newItems, 0, count);
			items = newItems;
		}

		items[count++] = item;
		return item;
	}

	public abstract CacheItem create(String key);

	public abstract CacheItem create(String key, Object o);
}
