package jc.lib.collection.map;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Counts how often each item (by equals/hashCode) was added.
 */
public final class JcCountingMap<T> {
	private final LinkedHashMap<T, Long> mCounts = new LinkedHashMap<>();

	/** Adds one to the item's count. */
	public void incrementCounter(final T pItem) {
		mCounts.merge(pItem, Long.valueOf(1), Long::sum);
	}

	/**
	 * @return a new list of the items with their counts, highest count first; equal counts keep the
	 *         order in which the items were first added
	 */
	public ArrayList<Map.Entry<T, Long>> getSortedList() {
		final ArrayList<Map.Entry<T, Long>> ret = new ArrayList<>(mCounts.size());
		for (final Map.Entry<T, Long> e : mCounts.entrySet())
			ret.add(new AbstractMap.SimpleImmutableEntry<>(e.getKey(), e.getValue()));
		ret.sort((pA, pB) -> Long.compare(pB.getValue().longValue(), pA.getValue().longValue()));
		return ret;
	}
}
