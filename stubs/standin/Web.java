/**
 * Part of the Liferay stand-in (the host cannot run here): the portal's web and utility services
 * that the module calls: servlet requests of a portlet request, languages, portlet URLs, file
 * names, mime types, HTML text, temporary files, site configurations and a small working captcha.
 */
package standin;

import com.liferay.portal.configuration.metatype.bnd.util.ConfigurableUtil;
import com.liferay.portal.kernel.captcha.Captcha;
import com.liferay.portal.kernel.captcha.CaptchaTextException;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.portlet.LiferayPortletURL;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.imageio.ImageIO;

import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tika.Tika;

import org.json.JSONArray;
import org.json.JSONObject;

import org.jsoup.Jsoup;

/**
 * Answers the module's portal utility calls from the user's data file and a single
 * Language.properties. A group id that is not in the data file is read as an empty JSON object, so
 * it gives no locales and a configuration built from an empty map.
 */
public class Web {

	public Web(JSONObject data, Services services) throws IOException {
		_data = data;
		_services = services;

		try (InputStream inputStream = Web.class.getResourceAsStream(
				"/content/Language.properties")) {

			_language.load(inputStream);
		}
	}

	public void check(PortletRequest portletRequest)
		throws CaptchaTextException {

		Object captchaText = getHttpServletRequest(
			portletRequest
		).getSession(
		).getAttribute(
			WebKeys.CAPTCHA_TEXT
		);

		if ((captchaText == null) ||
			!captchaText.equals(
				ParamUtil.getString(portletRequest, "captchaText"))) {

			throw new CaptchaTextException();
		}
	}

	/**
	 * The portlet request and the lifecycle are ignored, and the URL always carries
	 * p_p_lifecycle=2 (resource), unlike Liferay, which builds a URL for the lifecycle it is
	 * given.
	 */
	public LiferayPortletURL create(
		PortletRequest portletRequest, String portletId, long plid,
		String lifecycle) {

		return Beans.of(
			LiferayPortletURL.class, null, new PortletURL(portletId, plid));
	}

	public File createTempFile(byte[] bytes) throws IOException {
		File file = Files.createTempFile(
			"opendata", ".tmp"
		).toFile();

		Files.write(file.toPath(), bytes);

		return file;
	}

	public String extractText(String html) {
		return (html == null) ? "" : Jsoup.parse(html).text();
	}

	/**
	 * The request and the locale are ignored, so every language gets the text from the one
	 * Language.properties, or the key itself when it is missing, unlike Liferay, which looks the
	 * key up in the bundle of the locale.
	 */
	public String get(HttpServletRequest httpServletRequest, String key) {
		return _language.getProperty(key, key);
	}

	public String get(Locale locale, String key) {
		return _language.getProperty(key, key);
	}

	public Set<Locale> getAvailableLocales(long groupId) {
		Set<Locale> locales = new LinkedHashSet<>();

		for (Object languageId :
				_group(
					groupId
				).optJSONArray(
					"availableLocales", new JSONArray()
				)) {

			locales.add(LocaleUtil.fromLanguageId((String)languageId));
		}

		return locales;
	}

	public Captcha getCaptcha() {
		return Beans.of(Captcha.class, null, this);
	}

	public String getContentType(String fileName) {
		return _tika.detect(fileName);
	}

	public String getExtension(String fileName) {
		int index = fileName.lastIndexOf('.');

		return (index < 0) ? "" : fileName.substring(index + 1).toLowerCase();
	}

	public <T> T getGroupConfiguration(Class<T> clazz, long groupId) {
		return ConfigurableUtil.createConfigurable(
			clazz,
			_group(
				groupId
			).optJSONObject(
				"openDataConfiguration", new JSONObject()
			).toMap());
	}

	/**
	 * The portlet request is ignored and the public field set on this object is returned, unlike
	 * Liferay, which takes the servlet request from the portlet request it is given.
	 */
	public HttpServletRequest getHttpServletRequest(
		PortletRequest portletRequest) {

		return httpServletRequest;
	}

	public HttpServletResponse getHttpServletResponse(
		PortletResponse portletResponse) {

		return httpServletResponse;
	}

	public String getLanguageId(Locale locale) {
		return LocaleUtil.toLanguageId(locale);
	}

	public Object getObject(Object bean, String param) throws Exception {
		return bean.getClass(
		).getMethod(
			"get" + Character.toUpperCase(param.charAt(0)) + param.substring(1)
		).invoke(
			bean
		);
	}

	/**
	 * Always true, unlike Liferay, which checks the locale against the portal's available locales.
	 */
	public boolean isAvailableLocale(Locale locale) {
		return true;
	}

	public String normalize(String friendlyURL) {
		return _normalize(friendlyURL, "");
	}

	public String normalizeWithPeriodsAndSlashes(String friendlyURL) {
		return _normalize(friendlyURL, "./");
	}

	public void serveImage(
			HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse)
		throws IOException {

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < 5; i++) {
			sb.append(_CAPTCHA_CHARS.charAt(_random.nextInt(_CAPTCHA_CHARS.length())));
		}

		httpServletRequest.getSession(
		).setAttribute(
			WebKeys.CAPTCHA_TEXT, sb.toString()
		);

		BufferedImage bufferedImage = new BufferedImage(
			150, 50, BufferedImage.TYPE_INT_RGB);

		Graphics2D graphics2D = bufferedImage.createGraphics();

		graphics2D.setColor(Color.WHITE);
		graphics2D.fillRect(0, 0, 150, 50);
		graphics2D.setColor(Color.DARK_GRAY);
		graphics2D.setFont(new Font(Font.MONOSPACED, Font.BOLD, 30));
		graphics2D.drawString(sb.toString(), 15, 36);
		graphics2D.dispose();

		httpServletResponse.setContentType("image/png");

		ImageIO.write(
			bufferedImage, "png", httpServletResponse.getOutputStream());
	}

	public HttpServletRequest httpServletRequest;
	public HttpServletResponse httpServletResponse;

	/**
	 * A resource URL of the portlet on its page, with its parameters namespaced.
	 */
	public class PortletURL {

		public void setParameter(String name, String value) {
			_parameters.put(name, value);
		}

		public void setResourceID(String resourceID) {
			_resourceID = resourceID;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();

			Group group = _services.fetchLayout(
				_plid
			).getGroup();

			sb.append(
				new Models(
					_data.getJSONArray(
						"companies"
					).getJSONObject(
						0
					),
					_services
				).getPortalURL(
					group.getGroupId()
				));
			sb.append("/c/portal/layout?p_l_id=");
			sb.append(_plid);
			sb.append("&p_p_id=");
			sb.append(_portletId);
			sb.append("&p_p_lifecycle=2&p_p_resource_id=");
			sb.append(_resourceID);

			for (Map.Entry<String, String> entry : _parameters.entrySet()) {
				sb.append("&_");
				sb.append(_portletId);
				sb.append("_");
				sb.append(entry.getKey());
				sb.append("=");
				sb.append(entry.getValue());
			}

			return sb.toString();
		}

		private PortletURL(String portletId, long plid) {
			_portletId = portletId;
			_plid = plid;
		}

		private final Map<String, String> _parameters = new LinkedHashMap<>();
		private final long _plid;
		private final String _portletId;
		private String _resourceID;

	}

	private JSONObject _group(long groupId) {
		for (Object group : _data.getJSONArray("groups")) {
			if (((JSONObject)group).getLong("groupId") == groupId) {
				return (JSONObject)group;
			}
		}

		return new JSONObject();
	}

	/**
	 * Lower case, accents dropped, and every run of other characters than letters, digits and
	 * the kept ones becomes one dash.
	 */
	private String _normalize(String friendlyURL, String kept) {
		String normalized = Normalizer.normalize(
			friendlyURL.toLowerCase(), Normalizer.Form.NFD
		).replaceAll(
			"\\p{M}", ""
		);

		return normalized.replaceAll(
			"[^a-z0-9" + kept + "]+", "-"
		).replaceAll(
			"^-|-$", ""
		);
	}

	private static final String _CAPTCHA_CHARS = "abcdefghjkmnpqrstuvwxyz23456789";

	private final JSONObject _data;
	private final Properties _language = new Properties();
	private final SecureRandom _random = new SecureRandom();
	private final Services _services;
	private final Tika _tika = new Tika();

}
