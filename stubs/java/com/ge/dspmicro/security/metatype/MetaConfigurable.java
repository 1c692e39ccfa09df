// Stand-in for the device platform's type of the same name, which is not available here.
package com.ge.dspmicro.security.metatype;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Dictionary;

import aQute.bnd.annotation.metatype.Configurable;

/**
 * Typed access to a component's configuration through a metatype interface.
 */
public class MetaConfigurable {
	/**
	 * @param validate when true, every setting is read at once, so a missing required one fails
	 *            here with an IllegalStateException instead of at its first use
	 */
	public static <T> T createConfigurable(Class<T> c, Dictionary<String, ?> properties, boolean validate) {
		T config = Configurable.createConfigurable(c, properties);
		if (validate) {
			for (Method method : c.getMethods()) {
				try {
					// The interface may be package-private to its component.
					method.setAccessible(true);
					method.invoke(config);
				} catch (InvocationTargetException e) {
					throw (RuntimeException) e.getCause();
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return config;
	}
}
