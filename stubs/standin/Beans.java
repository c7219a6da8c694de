/**
 * Part of the Liferay stand-in (the host cannot run here): proxies of the portal's interfaces. A
 * call is answered by the public method of the same name on one of the proxy's targets whose
 * parameters take the arguments, else, for a getter, by the field of the proxy's JSON data that
 * the getter names, converted to the getter's type.
 */
package standin;

import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Beans {

	public static Method find(Class<?> clazz, String name, Object[] args) {
		Method found = null;

		for (Method method : clazz.getMethods()) {
			if (method.getName().equals(name) && _takes(method, args) &&
				((found == null) ||
				 _moreSpecific(method.getParameterTypes(), found.getParameterTypes()))) {

				found = method;
			}
		}

		return found;
	}

	public static Object invoke(Method method, Object target, Object[] args)
		throws Throwable {

		try {
			method.setAccessible(true);

			return method.invoke(target, args);
		}
		catch (InvocationTargetException invocationTargetException) {
			throw invocationTargetException.getCause();
		}
	}

	public static <T> T of(Class<T> type, JSONObject json, Object... targets) {
		return type.cast(
			Proxy.newProxyInstance(
				Beans.class.getClassLoader(), new Class<?>[] {type},
				new Handler(type, json, targets)));
	}

	public static Object value(Object value, Type type, Object[] args) {
		Class<?> clazz = _class(type);

		if ((value == null) || (value == JSONObject.NULL)) {
			value = null;
		}
		else if ((value instanceof JSONObject) &&
				 ((clazz == String.class) || (clazz == Object.class))) {

			// A localized value: {"en_US": "...", "es_ES": "..."}

			Locale locale = LocaleUtil.getDefault();

			if ((args != null) && (args.length > 0) &&
				(args[0] instanceof Locale)) {

				locale = (Locale)args[0];
			}

			JSONObject localized = (JSONObject)value;

			value = localized.optString(
				LocaleUtil.toLanguageId(locale),
				localized.optString(
					LocaleUtil.toLanguageId(LocaleUtil.getDefault()), ""));
		}

		if (clazz == String.class) {
			return (value == null) ? "" : String.valueOf(value);
		}
		else if ((clazz == long.class) || (clazz == int.class) ||
				 (clazz == double.class)) {

			double number = 0;

			if (value instanceof Number) {
				number = ((Number)value).doubleValue();
			}
			else if (value != null) {
				number = Instant.parse(
					String.valueOf(value)
				).toEpochMilli();
			}

			if (clazz == long.class) {
				return (long)number;
			}

			return (clazz == int.class) ? (Object)(int)number : number;
		}
		else if (clazz == boolean.class) {
			return Boolean.TRUE.equals(value);
		}
		else if (clazz == Date.class) {
			return (value == null) ? null :
				Date.from(Instant.parse(String.valueOf(value)));
		}
		else if (clazz == UnicodeProperties.class) {
			UnicodeProperties unicodeProperties = new UnicodeProperties(true);

			unicodeProperties.fastLoad((value == null) ? "" : (String)value);

			return unicodeProperties;
		}
		else if (clazz == String[].class) {
			List<String> strings = new ArrayList<>();

			if (value != null) {
				for (Object string : (JSONArray)value) {
					strings.add(String.valueOf(string));
				}
			}

			return strings.toArray(new String[0]);
		}
		else if (Map.class.isAssignableFrom(clazz)) {
			Map<String, Object> map = new TreeMap<>();

			if (value != null) {
				map.putAll(((JSONObject)value).toMap());
			}

			return map;
		}
		else if (List.class.isAssignableFrom(clazz)) {
			List<Object> list = new ArrayList<>();
			Type elementType =
				((ParameterizedType)type).getActualTypeArguments()[0];

			if (value != null) {
				for (Object element : (JSONArray)value) {
					list.add(value(element, elementType, null));
				}
			}

			return list;
		}
		else if (clazz.isInterface() && (value instanceof JSONObject)) {
			return of(clazz, (JSONObject)value);
		}

		return value;
	}

	private static Class<?> _boxed(Class<?> primitive) {
		if (primitive == boolean.class) {
			return Boolean.class;
		}
		else if (primitive == int.class) {
			return Integer.class;
		}
		else if (primitive == long.class) {
			return Long.class;
		}
		else if (primitive == double.class) {
			return Double.class;
		}

		return Object.class;
	}

	private static Class<?> _class(Type type) {
		if (type instanceof ParameterizedType) {
			return (Class<?>)((ParameterizedType)type).getRawType();
		}

		return (type instanceof Class) ? (Class<?>)type : Object.class;
	}

	private static boolean _moreSpecific(
		Class<?>[] parameterTypes, Class<?>[] otherParameterTypes) {

		for (int i = 0; i < parameterTypes.length; i++) {
			if (!otherParameterTypes[i].isAssignableFrom(parameterTypes[i])) {
				return false;
			}
		}

		return true;
	}

	private static boolean _takes(Method method, Object[] args) {
		Class<?>[] parameterTypes = method.getParameterTypes();

		if (parameterTypes.length != ((args == null) ? 0 : args.length)) {
			return false;
		}

		for (int i = 0; i < parameterTypes.length; i++) {
			Class<?> parameterType = parameterTypes[i];

			if (args[i] == null) {
				if (parameterType.isPrimitive()) {
					return false;
				}
			}
			else if (parameterType.isPrimitive()) {
				if (!_boxed(parameterType).isInstance(args[i])) {
					return false;
				}
			}
			else if (!parameterType.isInstance(args[i])) {
				return false;
			}
		}

		return true;
	}

	private static class Handler implements InvocationHandler {

		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {

			String name = method.getName();

			// equals is proxy identity here, while the portal's model classes treat two objects
			// with the same primary key as equal, so two proxies of one entity are unequal.
			if (name.equals("equals") && (args.length == 1)) {
				return proxy == args[0];
			}
			else if (name.equals("hashCode") && (args == null)) {
				// Identity hash here, where the portal's models hash their primary key.
				return System.identityHashCode(proxy);
			}
			else if (name.equals("toString") && (args == null)) {
				for (Object target : _targets) {
					if (target.getClass(
						).getMethod(
							"toString"
						).getDeclaringClass() != Object.class) {

						return target.toString();
					}
				}

				return _type.getSimpleName() + ((_json == null) ? "" : _json);
			}

			for (Object target : _targets) {
				Method targetMethod = find(target.getClass(), name, args);

				if (targetMethod != null) {
					return Beans.invoke(targetMethod, target, args);
				}
			}

			if ((_json != null) &&
				(name.startsWith("get") || name.startsWith("is"))) {

				String property = name.substring(name.startsWith("is") ? 2 : 3);

				property =
					Character.toLowerCase(property.charAt(0)) +
						property.substring(1);

				return value(
					_json.opt(property), method.getGenericReturnType(), args);
			}

			throw new UnsupportedOperationException(
				_type.getName() + "." + name + " is not part of the stand-in");
		}

		private Handler(Class<?> type, JSONObject json, Object[] targets) {
			_type = type;
			_json = json;
			_targets = targets;
		}

		private final JSONObject _json;
		private final Object[] _targets;
		private final Class<?> _type;

	}

}
