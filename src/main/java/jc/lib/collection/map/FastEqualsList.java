package jc.lib.collection.map;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list of items in the order they were added.
 */
public final class FastEqualsList<T> implements Iterable<T> {
	private final ArrayList<T> mItems = new ArrayList<>();

	/** Adds the item at the end. */
	public void add(final T pItem) {
		mItems.add(pItem);
	}

	/** @return the number of items */
	public int getItemCount() {
		return mItems.size();
	}

	/** @return a new, mutable list of the items in insertion order */
	public ArrayList<T> toArrayList() {
		return new ArrayList<>(mItems);
	}

	@Override
	public Iterator<T> iterator() {
		return mItems.iterator();
	}
}
