/*
 * Builds a read-only map of three pairs; a repeated key keeps its last value and leaves fewer
 * entries.
 */
package com.solrebex;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImmutableMap
{
	public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3)
	{
		Map<K, V> map = new HashMap<>();
		map.put(k1, v1);
		map.put(k2, v2);
		map.put(k3, v3);
		return Collections.unmodifiableMap(map);
	}
}
