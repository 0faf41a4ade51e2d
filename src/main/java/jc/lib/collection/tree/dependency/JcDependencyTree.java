package jc.lib.collection.tree.dependency;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Items and the items they depend on, to take them out in an order where an item comes after
 * the items it depends on. An item's dependency on itself is ignored.
 */
public class JcDependencyTree<T> {
	/** Each item in the tree with its dependencies that are still in the tree. */
	private final LinkedHashMap<T, LinkedHashSet<T>> mOpenDependencies = new LinkedHashMap<>();

	public JcDependencyTree() {}

	/**
	 * Puts both items into the tree and records that pItem depends on pDependsOn.
	 */
	public void addDependency(final T pItem, final T pDependsOn) {
		mOpenDependencies.computeIfAbsent(pDependsOn, k -> new LinkedHashSet<>());
		mOpenDependencies.computeIfAbsent(pItem, k -> new LinkedHashSet<>()).add(pDependsOn);
	}

	/**
	 * @return an item none of whose dependencies (apart from itself) is still in the tree, or null
	 *         if there is none
	 */
	public T getIndependentItem() {
		for (final Map.Entry<T, LinkedHashSet<T>> e : mOpenDependencies.entrySet()) {
			if (countOpen(e.getKey(), e.getValue()) == 0) return e.getKey();
		}
		return null;
	}

	/**
	 * @return the item with the fewest dependencies still in the tree, used to break a cycle, or
	 *         null if the tree is empty
	 */
	public T getDependentItem() {
		T ret = null;
		int retOpen = Integer.MAX_VALUE;
		for (final Map.Entry<T, LinkedHashSet<T>> e : mOpenDependencies.entrySet()) {
			final int open = countOpen(e.getKey(), e.getValue());
			if (open < retOpen) {
				ret = e.getKey();
				retOpen = open;
			}
		}
		return ret;
	}

	/**
	 * Takes the item out of the tree, whether its dependencies are satisfied or not; the items
	 * depending on it no longer wait for it.
	 */
	public void removeIndependentItem(final T pItem) {
		mOpenDependencies.remove(pItem);
		for (final LinkedHashSet<T> deps : mOpenDependencies.values()) {
			deps.remove(pItem);
		}
	}

	public boolean isEmpty() {
		return mOpenDependencies.isEmpty();
	}

	/**
	 * Prints every item in the tree with the dependencies it still waits for to System.out.
	 */
	public void printSatisfaction() {
		System.out.println("JcDependencyTree: " + mOpenDependencies.size() + " items");
		for (final Map.Entry<T, LinkedHashSet<T>> e : mOpenDependencies.entrySet()) {
			final LinkedHashSet<T> open = new LinkedHashSet<>(e.getValue());
			open.remove(e.getKey());
			System.out.println("\t" + e.getKey() + (open.isEmpty() ? " : satisfied" : " : waits for " + open));
		}
	}

	/**
	 * @return the number of dependencies of the item still in the tree, without the item itself
	 */
	private static <T> int countOpen(final T pItem, final LinkedHashSet<T> pDependencies) {
		return pDependencies.contains(pItem) ? pDependencies.size() - 1 : pDependencies.size();
	}
}
