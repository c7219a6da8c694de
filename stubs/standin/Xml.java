/**
 * Part of the Liferay stand-in (the host cannot run here): the portal's XML API
 * (com.liferay.portal.kernel.xml, behind SAXReaderUtil) over dom4j and jaxen. Each kernel node is
 * a proxy of the dom4j node, and each call is handed on to dom4j's method of the same name.
 */
package standin;

import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The read and create methods hand back bare dom4j objects. wrap turns a node or a list into a
 * proxy of the first kernel interface whose dom4j namesake the node is an instance of, and Handler
 * unwraps proxied arguments and wraps each result the same way.
 */
public class Xml {

	public Document createDocument(Element element) {
		return DocumentHelper.createDocument(element);
	}

	public Document createDocument(String encoding) {
		Document document = DocumentHelper.createDocument();

		document.setXMLEncoding(encoding);

		return document;
	}

	public Element createElement(String name) {
		return DocumentHelper.createElement(name);
	}

	public Document read(Reader reader)
		throws com.liferay.portal.kernel.xml.DocumentException {

		try {
			return new SAXReader().read(reader);
		}
		catch (DocumentException documentException) {
			throw new com.liferay.portal.kernel.xml.DocumentException(
				documentException);
		}
	}

	public Document read(String xml)
		throws com.liferay.portal.kernel.xml.DocumentException {

		try {
			return DocumentHelper.parseText(xml);
		}
		catch (DocumentException documentException) {
			throw new com.liferay.portal.kernel.xml.DocumentException(
				documentException);
		}
	}

	public static Object wrap(Object object) {
		if (object instanceof List) {
			List<Object> list = new ArrayList<>();

			for (Object element : (List<?>)object) {
				list.add(wrap(element));
			}

			return list;
		}
		else if (!(object instanceof org.dom4j.Node) && !(object instanceof Xml)) {
			return object;
		}

		Class<?> type = com.liferay.portal.kernel.xml.SAXReader.class;

		for (Class<?> kernelType : _KERNEL_TYPES) {
			try {
				Class<?> dom4jType = Class.forName(
					"org.dom4j." + kernelType.getSimpleName());

				if (dom4jType.isInstance(object)) {
					type = kernelType;

					break;
				}
			}
			catch (ClassNotFoundException classNotFoundException) {
				throw new IllegalStateException(classNotFoundException);
			}
		}

		return Proxy.newProxyInstance(
			Xml.class.getClassLoader(), new Class<?>[] {type},
			new Handler(object));
	}

	private static final Class<?>[] _KERNEL_TYPES = {
		com.liferay.portal.kernel.xml.Document.class,
		com.liferay.portal.kernel.xml.Element.class,
		com.liferay.portal.kernel.xml.Attribute.class,
		com.liferay.portal.kernel.xml.Text.class,
		com.liferay.portal.kernel.xml.Node.class
	};

	private static class Handler implements InvocationHandler {

		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {

			if (args != null) {
				for (int i = 0; i < args.length; i++) {
					if ((args[i] != null) && Proxy.isProxyClass(args[i].getClass()) &&
						(Proxy.getInvocationHandler(args[i]) instanceof Handler)) {

						args[i] =
							((Handler)Proxy.getInvocationHandler(args[i]))._node;
					}
				}
			}

			if (method.getName().equals("equals") && (args.length == 1)) {
				return _node.equals(args[0]);
			}

			Method nodeMethod = Beans.find(
				_node.getClass(), method.getName(), args);

			// A kernel method with no dom4j method of the same name that fits the arguments fails
			// here, unlike Liferay's own node classes, which implement the whole interface.
			if (nodeMethod == null) {
				throw new UnsupportedOperationException(
					method.toString() + " is not part of the stand-in");
			}

			return wrap(Beans.invoke(nodeMethod, _node, args));
		}

		private Handler(Object node) {
			_node = node;
		}

		private final Object _node;

	}

}
