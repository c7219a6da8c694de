/**
 * Part of the Liferay stand-in (the host cannot run here): petra's ReflectionUtil, which the
 * portal's ConfigurableUtil calls, fails to load on Java 17 (it opens Field.modifiers). This one
 * holds the member that ConfigurableUtil calls.
 */
package com.liferay.petra.reflect;

import java.lang.reflect.Method;

public class ReflectionUtil {

	public static Method getDeclaredMethod(
			Class<?> clazz, String name, Class<?>... parameterTypes)
		throws Exception {

		Method method = clazz.getDeclaredMethod(name, parameterTypes);

		method.setAccessible(true);

		return method;
	}

}
