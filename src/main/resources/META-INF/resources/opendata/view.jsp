<%@ include file="/opendata/init.jsp" %>

<%@ page import="as.asac.opendata.configuration.OpenDataConfiguration" %><%@
page import="as.asac.opendata.constants.ExportType" %><%@
page import="as.asac.opendata.util.ExportUtil" %>

<%@ page import="com.liferay.blogs.model.BlogsEntry" %><%@
page import="com.liferay.calendar.model.Calendar" %><%@
page import="com.liferay.calendar.model.CalendarBooking" %><%@
page import="com.liferay.calendar.service.CalendarLocalServiceUtil" %><%@
page import="com.liferay.dynamic.data.mapping.model.DDMStructure" %><%@
page import="com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil" %><%@
page import="com.liferay.journal.model.JournalArticle" %><%@
page import="com.liferay.portal.kernel.language.LanguageUtil" %><%@
page import="com.liferay.portal.configuration.module.configuration.ConfigurationProviderUtil" %><%@
page import="com.liferay.portal.kernel.util.LocaleUtil" %><%@
page import="com.liferay.portal.kernel.util.Validator" %>

<%@ page import="java.util.ArrayList" %><%@
page import="java.util.List" %>

<portlet:resourceURL id="captchaURL" var="captchaURL" />

<portlet:resourceURL id="checkCaptchaUrl" var="checkCaptchaURL">
	<portlet:param name="robots" value="nofollow" />
</portlet:resourceURL>

<%
OpenDataConfiguration openDataConfiguration = ConfigurationProviderUtil.getGroupConfiguration(OpenDataConfiguration.class, scopeGroupId);

// Each export: class name, structure id, calendar id and the name that the code gives its file

List<Object[]> exports = new ArrayList<Object[]>();

for (String structureId : StringUtil.split(openDataConfiguration.selectedStructureIds())) {
	DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(GetterUtil.getLong(structureId));

	if (ddmStructure != null) {
		String title = (showStructureDescription && Validator.isNotNull(ddmStructure.getDescription(locale))) ? ExportUtil.cleanFileName(ddmStructure.getDescription(locale)) : ddmStructure.getName(locale);

		exports.add(new Object[] {JournalArticle.class.getName(), ddmStructure.getStructureId(), 0L, title});
	}
}

for (long calendarId : GetterUtil.getLongValues(StringUtil.split(openDataConfiguration.calendarIds()))) {
	Calendar calendar = CalendarLocalServiceUtil.fetchCalendar(calendarId);

	if (calendar != null) {
		exports.add(new Object[] {CalendarBooking.class.getName(), 0L, calendarId, calendar.getName(LocaleUtil.getDefault())});
	}
}

if (openDataConfiguration.exportsBlogsEntry()) {
	exports.add(new Object[] {BlogsEntry.class.getName(), 0L, 0L, LanguageUtil.get(request, "blogs-entries")});
}
%>

<ul class="list-unstyled opendata-exports">

	<%
	for (Object[] export : exports) {
	%>

		<li>
			<strong><%= HtmlUtil.escape((String)export[3]) %></strong>

			<%
			for (String formatId : StringUtil.split(openDataConfiguration.selectedFormatIds())) {
				ExportType exportType = ExportType.valueOf(formatId);

				String extension = exportType.extension;

				if (exportType == ExportType.sitemap) {
					if (!ExportUtil.doExportSiteMapExists(scopeGroupId, (Long)export[1], (Long)export[2])) {
						continue;
					}

					extension = "sitemap.xml";
				}
			%>

				<a class="opendata-export" data-calendar-id="<%= export[2] %>" data-class-name="<%= export[0] %>" data-structure-id="<%= export[1] %>" data-type="<%= exportType.name() %>" href="javascript:void(0);" rel="nofollow">
					<%= HtmlUtil.escape((String)export[3] + "." + extension) %>
				</a>

			<%
			}
			%>

		</li>

	<%
	}
	%>

</ul>

<div class="opendata-captcha">
	<img alt="<liferay-ui:message key="opendata-captcha-text" />" id="<portlet:namespace />captchaImage" src="<%= captchaURL %>" />

	<aui:input label="opendata-captcha-text" name="captchaText" type="text" />

	<div class="alert alert-danger hide" id="<portlet:namespace />captchaError">
		<liferay-ui:message key="opendata-captcha-wrong" />
	</div>
</div>

<aui:script>
	document.querySelectorAll('#p_p_id<portlet:namespace /> .opendata-export').forEach(
		function(link) {
			link.addEventListener(
				'click',
				function() {
					var data = new URLSearchParams();

					data.append('<portlet:namespace />captchaText', document.getElementById('<portlet:namespace />captchaText').value);
					data.append('<portlet:namespace />groupId', '<%= scopeGroupId %>');
					data.append('<portlet:namespace />className', link.dataset.className);
					data.append('<portlet:namespace />structureId', link.dataset.structureId);
					data.append('<portlet:namespace />calendarId', link.dataset.calendarId);
					data.append('<portlet:namespace />type', link.dataset.type);

					Liferay.Util.fetch(
						'<%= checkCaptchaURL %>',
						{
							body: data,
							method: 'POST'
						}
					).then(
						function(response) {
							return response.text();
						}
					).then(
						function(url) {
							var error = document.getElementById('<portlet:namespace />captchaError');

							if (url.trim() === '0') {
								error.classList.remove('hide');

								document.getElementById('<portlet:namespace />captchaImage').src = '<%= captchaURL %>&t=' + Date.now();
							}
							else {
								error.classList.add('hide');

								window.location.href = url.trim();
							}
						}
					);
				}
			);
		}
	);
</aui:script>
