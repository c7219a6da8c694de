/**
 * Part of the Liferay stand-in (the host cannot run here): does the portal's part for the module.
 * It puts the stand-in's services where the APIs' *Util classes look for them (their setters, and
 * an embedded Apache Felix for the Snapshot and ServiceTracker lookups), creates the module's
 * components as Declarative Services would, and carries out the start's commands on them.
 */
package standin;

import as.asac.calendar.data.model.CalendarData;
import as.asac.calendar.data.service.CalendarDataLocalServiceUtil;
import as.asac.opendata.configuration.OpenDataConfiguration;
import as.asac.opendata.internal.messaging.OpenDataSchedulerJobConfiguration;
import as.asac.opendata.portlet.OpenDataInstancePortlet;
import as.asac.opendata.util.BuildExportsUtil;

import com.liferay.asset.kernel.service.AssetEntryLocalService;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.blogs.service.BlogsEntryLocalService;
import com.liferay.blogs.service.BlogsEntryLocalServiceUtil;
import com.liferay.calendar.service.CalendarBookingLocalService;
import com.liferay.calendar.service.CalendarLocalService;
import com.liferay.captcha.provider.CaptchaProvider;
import com.liferay.document.library.kernel.service.DLFileEntryLocalService;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalService;
import com.liferay.friendly.url.service.FriendlyURLEntryLocalService;
import com.liferay.friendly.url.service.FriendlyURLEntryLocalServiceUtil;
import com.liferay.journal.service.JournalArticleLocalService;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.configuration.module.configuration.ConfigurationProvider;
import com.liferay.portal.kernel.bean.BeanProperties;
import com.liferay.portal.kernel.bean.BeanPropertiesUtil;
import com.liferay.portal.kernel.language.Language;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.portlet.PortletURLFactory;
import com.liferay.portal.kernel.portlet.PortletURLFactoryUtil;
import com.liferay.portal.kernel.portletfilerepository.PortletFileRepository;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.service.ClassNameLocalService;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.CompanyLocalService;
import com.liferay.portal.kernel.service.CompanyLocalServiceUtil;
import com.liferay.portal.kernel.service.GroupLocalService;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalService;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutSetLocalService;
import com.liferay.portal.kernel.service.LayoutSetLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalService;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalService;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.FriendlyURLNormalizer;
import com.liferay.portal.kernel.util.HtmlParser;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.MimeTypes;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.xml.SAXReader;
import com.liferay.portal.kernel.xml.SAXReaderUtil;
import com.liferay.portal.kernel.xml.UnsecureSAXReaderUtil;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.portlet.PortletPreferences;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.apache.felix.framework.FrameworkFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class Host {

	public Host(JSONObject data, File outputDirectory) throws Exception {
		_data = data;
		_outputDirectory = outputDirectory;

		// The portal's default locale, en_US unless the data says otherwise

		Locale locale = Locale.forLanguageTag(
			data.optString(
				"defaultLanguageId", "en_US"
			).replace(
				'_', '-'
			));

		// LocaleUtil's default is set before any service is built, because Models and the resource
		// command fall back to it; "pt_BR" becomes the tag pt-BR, so language pt and country BR.
		LocaleUtil.setDefault(
			locale.getLanguage(), locale.getCountry(), locale.getVariant());

		_services = new Services(data);
		_web = new Web(data, _services);

		_boot();

		_job = new OpenDataSchedulerJobConfiguration();

		_setField(
			_job, "_configurationProvider",
			Beans.of(ConfigurationProvider.class, null, _web));
		// Declarative Services would inject the provider and call activate with Configuration
		// Admin properties; here both are done by reflection, and both components get the data's
		// schedulerConfiguration object, or an empty map when it is absent.
		_activate(_job, data.optJSONObject("schedulerConfiguration"));

		_portlet = new OpenDataInstancePortlet();

		_activate(_portlet, data.optJSONObject("schedulerConfiguration"));
	}

	/**
	 * Carries out one command line and prints what came back.
	 */
	public void command(String line, PrintStream out) throws Exception {
		String[] words = line.trim().split("\\s+");

		if (words[0].equals("job")) {
			out.println(
				"trigger: " +
					_job.getTriggerConfiguration().getCronExpression());

			// No scheduler fires the cron trigger here: the job's runnable runs once, at once, and
			// afterwards each group's exports folder is listed and written out.
			_job.getJobExecutorUnsafeRunnable().run();

			for (Object group : _data.getJSONArray("groups")) {
				_list(((JSONObject)group).getLong("groupId"), out);
			}
		}
		else if (words[0].equals("build") || words[0].equals("remove")) {
			long groupId = Long.parseLong(words[1]);

			OpenDataConfiguration openDataConfiguration =
				_web.getGroupConfiguration(
					OpenDataConfiguration.class, groupId);

			if (words[0].equals("build")) {
				BuildExportsUtil.build(groupId, openDataConfiguration);
			}
			else {
				BuildExportsUtil.remove(groupId, openDataConfiguration);
			}

			_list(groupId, out);
		}
		else if (words[0].equals("resource")) {
			Map<String, String> parameters = new HashMap<>();

			// Each word after the resource ID must be key=value, split at the first '=', so a=b=c
			// gives key a and value b=c.
			for (int i = 2; i < words.length; i++) {
				String[] parameter = words[i].split("=", 2);

				parameters.put(parameter[0], parameter[1]);
			}

			_resource(words[1], parameters, out);
		}
		else {
			out.println("unknown command: " + line);
		}
	}

	private void _activate(Object component, JSONObject properties)
		throws Exception {

		Method method = component.getClass(
		).getDeclaredMethod(
			"activate", Map.class
		);

		method.setAccessible(true);

		method.invoke(
			component,
			(properties == null) ? new HashMap<>() : properties.toMap());
	}

	private void _boot() throws Exception {
		Framework framework = new FrameworkFactory().newFramework(
			Map.of(
				Constants.FRAMEWORK_STORAGE,
				Files.createTempDirectory(
					"felix"
				).toString(),
				Constants.FRAMEWORK_STORAGE_CLEAN,
				Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));

		framework.start();

		FelixProvider.framework = framework;

		BundleContext bundleContext = framework.getBundleContext();

		// Services go into a freshly cleaned Felix framework and are registered with no
		// properties, so each tracker finds exactly one registration, with no ranking.
		bundleContext.registerService(
			CalendarBookingLocalService.class,
			Beans.of(CalendarBookingLocalService.class, null, _services), null);
		bundleContext.registerService(
			CalendarLocalService.class,
			Beans.of(CalendarLocalService.class, null, _services), null);
		bundleContext.registerService(
			CaptchaProvider.class, Beans.of(CaptchaProvider.class, null, _web),
			null);
		bundleContext.registerService(
			DDMStructureLocalService.class,
			Beans.of(DDMStructureLocalService.class, null, _services), null);
		bundleContext.registerService(
			FriendlyURLNormalizer.class,
			Beans.of(FriendlyURLNormalizer.class, null, _web), null);
		bundleContext.registerService(
			HtmlParser.class, Beans.of(HtmlParser.class, null, _web), null);
		bundleContext.registerService(
			MimeTypes.class, Beans.of(MimeTypes.class, null, _web), null);
		bundleContext.registerService(
			PortletFileRepository.class,
			Beans.of(PortletFileRepository.class, null, _services), null);

		// Portal properties come only from Java system properties here, so a key that is not set
		// as one gives null.
		PropsUtil.setProps(
			Beans.of(
				Props.class, null,
				new Object() {

					public String get(String key) {
						return System.getProperty(key);
					}

				}));

		new BeanPropertiesUtil().setBeanProperties(
			Beans.of(BeanProperties.class, null, _web));
		new FileUtil().setFile(
			Beans.of(com.liferay.portal.kernel.util.File.class, null, _web));
		new LanguageUtil().setLanguage(Beans.of(Language.class, null, _web));
		new PortalUtil().setPortal(
			Beans.of(Portal.class, null, _web, _services));
		new PortletURLFactoryUtil().setPortletURLFactory(
			Beans.of(PortletURLFactory.class, null, _web));

		SAXReader saxReader = (SAXReader)Xml.wrap(new Xml());

		new SAXReaderUtil().setSAXReader(saxReader);
		new UnsecureSAXReaderUtil().setSAXReader(saxReader);

		AssetEntryLocalServiceUtil.setService(
			Beans.of(AssetEntryLocalService.class, null, _services));
		BlogsEntryLocalServiceUtil.setService(
			Beans.of(BlogsEntryLocalService.class, null, _services));
		ClassNameLocalServiceUtil.setService(
			Beans.of(ClassNameLocalService.class, null, _services));
		CompanyLocalServiceUtil.setService(
			Beans.of(CompanyLocalService.class, null, _services));
		DLFileEntryLocalServiceUtil.setService(
			Beans.of(DLFileEntryLocalService.class, null, _services));
		FriendlyURLEntryLocalServiceUtil.setService(
			Beans.of(FriendlyURLEntryLocalService.class, null, _services));
		GroupLocalServiceUtil.setService(
			Beans.of(GroupLocalService.class, null, _services));
		JournalArticleLocalServiceUtil.setService(
			Beans.of(JournalArticleLocalService.class, null, _services));
		LayoutLocalServiceUtil.setService(
			Beans.of(LayoutLocalService.class, null, _services));
		LayoutSetLocalServiceUtil.setService(
			Beans.of(LayoutSetLocalService.class, null, _services));
		RoleLocalServiceUtil.setService(
			Beans.of(RoleLocalService.class, null, _services));
		UserLocalServiceUtil.setService(
			Beans.of(UserLocalService.class, null, _services));

		for (Object booking :
				_data.optJSONArray("bookings", new JSONArray())) {

			JSONObject bookingJSONObject = (JSONObject)booking;
			JSONObject calendarData = bookingJSONObject.optJSONObject(
				"calendarData");

			if (calendarData != null) {
				CalendarDataLocalServiceUtil.addCalendarData(
					new CalendarData(
						bookingJSONObject.getLong("calendarBookingId"),
						calendarData.optString("latitude"),
						calendarData.optString("longitude"),
						calendarData.optString("address"),
						calendarData.optString("addressName"),
						calendarData.optString("addressDescription"),
						calendarData.optString("typeSettings"),
						_localized(calendarData.optJSONObject("summary")),
						_localized(calendarData.optJSONObject("schedule")),
						calendarData.optString("imageUuid")));
			}
		}
	}

	private void _list(long groupId, PrintStream out) throws Exception {
		for (JSONObject fileEntry :
				_services.getFolderFileEntries(groupId, "exports")) {

			String fileName = fileEntry.getString("fileName");
			byte[] bytes = _services.getBytes(fileEntry.getLong("fileEntryId"));

			out.println(
				groupId + "/exports/" + fileName + "\t" + bytes.length + "\t" +
					fileEntry.getString("mimeType"));

			File file = new File(_outputDirectory, groupId + "/" + fileName);

			file.getParentFile().mkdirs();

			Files.write(file.toPath(), bytes);
		}
	}

	private Map<Locale, String> _localized(JSONObject jsonObject) {
		Map<Locale, String> map = new HashMap<>();

		if (jsonObject != null) {
			for (String languageId : jsonObject.keySet()) {
				map.put(
					LocaleUtil.fromLanguageId(languageId),
					jsonObject.getString(languageId));
			}
		}

		return map;
	}

	/**
	 * One serveResource call, as a visitor of the data's portlet page.
	 */
	private void _resource(
			String resourceID, Map<String, String> parameters, PrintStream out)
		throws Exception {

		JSONObject portletJSONObject = _data.getJSONObject("portlet");

		long groupId = portletJSONObject.getLong("groupId");
		boolean admin = Boolean.parseBoolean(parameters.get("admin"));

		MockHttpServletRequest mockHttpServletRequest =
			new MockHttpServletRequest();

		mockHttpServletRequest.setParameters(parameters);
		mockHttpServletRequest.setSession(_session);

		MockHttpServletResponse mockHttpServletResponse =
			new MockHttpServletResponse();

		_web.httpServletRequest = mockHttpServletRequest;
		_web.httpServletResponse = mockHttpServletResponse;

		ThemeDisplay themeDisplay = new ThemeDisplay();

		Group group = GroupLocalServiceUtil.fetchGroup(groupId);
		Company company = CompanyLocalServiceUtil.fetchCompany(
			group.getCompanyId());

		themeDisplay.setCompany(company);
		themeDisplay.setLocale(
			LocaleUtil.fromLanguageId(
				parameters.getOrDefault(
					"languageId", LocaleUtil.toLanguageId(LocaleUtil.getDefault()))));
		// The admin parameter grants both company and group admin for any ID at once;
		// Boolean.parseBoolean makes only "true", in any case, count, and an absent parameter
		// means false.
		themeDisplay.setPermissionChecker(
			Beans.of(
				PermissionChecker.class, null,
				new Object() {

					public boolean isCompanyAdmin(long companyId) {
						return admin;
					}

					public boolean isGroupAdmin(long groupId) {
						return admin;
					}

				}));
		themeDisplay.setPlid(portletJSONObject.getLong("plid"));
		themeDisplay.setScopeGroupId(groupId);
		themeDisplay.setTimeZone(TimeZone.getDefault());
		themeDisplay.getPortletDisplay(
		).setId(
			portletJSONObject.getString("portletId")
		);

		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);

		JSONObject preferences = portletJSONObject.optJSONObject(
			"preferences", new JSONObject());

		ResourceRequest resourceRequest = Beans.of(
			ResourceRequest.class, null,
			new Object() {

				public Object getAttribute(String name) {
					return name.equals(WebKeys.THEME_DISPLAY) ? themeDisplay :
						null;
				}

				public String getParameter(String name) {
					return parameters.get(name);
				}

				public PortletPreferences getPreferences() {
					return Beans.of(
						PortletPreferences.class, null,
						new Object() {

							public String getValue(String key, String def) {
								return preferences.optString(key, def);
							}

						});
				}

				public String getResourceID() {
					return resourceID;
				}

			});

		ResourceResponse resourceResponse = Beans.of(
			ResourceResponse.class, null,
			new Object() {

				public PrintWriter getWriter() {
					return printWriter;
				}

			});

		// No portlet container runs: serveResource is called directly, and whatever it writes to
		// the portlet writer or to the servlet response is printed and saved.
		_portlet.serveResource(resourceRequest, resourceResponse);

		printWriter.flush();

		if (stringWriter.getBuffer().length() > 0) {
			out.println("text: " + stringWriter);
		}

		byte[] bytes = mockHttpServletResponse.getContentAsByteArray();

		if (bytes.length > 0) {
			// Without a Content-Disposition header the saved file is named after the resource ID
			// plus .png; with attachment; filename="data.csv" the regex keeps data.csv.
			String fileName = resourceID + ".png";
			String contentDisposition = mockHttpServletResponse.getHeader(
				"Content-Disposition");

			if (contentDisposition != null) {
				fileName = contentDisposition.replaceAll(
					".*filename=\"?([^\";]*)\"?.*", "$1");
			}

			out.println(
				"file: " + fileName + "\t" + bytes.length + "\t" +
					mockHttpServletResponse.getContentType());

			File file = new File(_outputDirectory, fileName);

			file.getParentFile().mkdirs();

			Files.write(file.toPath(), bytes);
		}
	}

	private void _setField(Object object, String name, Object value)
		throws Exception {

		Field field = object.getClass(
		).getDeclaredField(
			name
		);

		field.setAccessible(true);

		field.set(object, value);
	}

	private final JSONObject _data;
	private final OpenDataSchedulerJobConfiguration _job;
	private final File _outputDirectory;
	private final OpenDataInstancePortlet _portlet;
	private final Services _services;
	private final MockHttpSession _session = new MockHttpSession();
	private final Web _web;

}
