// Stand-in for the device platform's type of the same name, which is not available here.
package com.ge.dspmicro.storeforward.api;

/**
 * A first-in first-out store that keeps data until it is taken.
 */
public interface IStoreForward {
	void add(IPersistable data);

	int count();

	/**
	 * @return the oldest entry, removed from the store, or null when it is empty
	 */
	IPersistable poll();
}
