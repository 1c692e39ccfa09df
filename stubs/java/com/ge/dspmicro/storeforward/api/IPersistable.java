// Stand-in for the device platform's type of the same name, which is not available here.
package com.ge.dspmicro.storeforward.api;

import java.io.InputStream;

/**
 * Data that a store-and-forward service keeps.
 */
public interface IPersistable {
	void setData(InputStream data);

	InputStream getData();
}
