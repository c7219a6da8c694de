<%@ include file="/opendata/init.jsp" %>

<%@ page import="as.asac.opendata.constants.AgreementsEnumExcel" %><%@
page import="as.asac.opendata.constants.AgreementsEventsEnumExcel" %>

<%@ page import="com.liferay.portal.kernel.util.ArrayUtil" %><%@
page import="com.liferay.portal.kernel.util.Constants" %>

<liferay-portlet:actionURL portletConfiguration="<%= true %>" var="configurationActionURL" />

<liferay-portlet:renderURL portletConfiguration="<%= true %>" var="configurationRenderURL" />

<%
boolean friendlyExportFormat = GetterUtil.getBoolean(portletPreferences.getValue("friendlyExportFormat", "false"));
String selectedAgreementsIds = portletPreferences.getValue("selectedAgreementsIds", "");
String selectedEventsAgreementsIds = portletPreferences.getValue("selectedEventsAgreementsIds", "");
%>

<aui:form action="<%= configurationActionURL %>" method="post" name="fm">
	<aui:input name="<%= Constants.CMD %>" type="hidden" value="<%= Constants.UPDATE %>" />
	<aui:input name="redirect" type="hidden" value="<%= configurationRenderURL %>" />

	<aui:input label="show-structure-description" name="preferences--showStructureDescription--" type="checkbox" value="<%= showStructureDescription %>" />

	<aui:input label="friendly-export-format" name="preferences--friendlyExportFormat--" type="checkbox" value="<%= friendlyExportFormat %>" />

	<aui:input name="preferences--selectedAgreementsIds--" type="hidden" value="<%= selectedAgreementsIds %>" />

	<aui:fieldset label="selected-agreements">

		<%
		for (AgreementsEnumExcel agreement : AgreementsEnumExcel.values()) {
		%>

			<label class="checkbox-inline">
				<input <%= ArrayUtil.contains(StringUtil.split(selectedAgreementsIds), agreement.title) ? "checked" : "" %> data-preference="selectedAgreementsIds" type="checkbox" value="<%= agreement.title %>" />

				<%= agreement.title %>
			</label>

		<%
		}
		%>

	</aui:fieldset>

	<aui:input name="preferences--selectedEventsAgreementsIds--" type="hidden" value="<%= selectedEventsAgreementsIds %>" />

	<aui:fieldset label="selected-events-agreements">

		<%
		for (AgreementsEventsEnumExcel agreement : AgreementsEventsEnumExcel.values()) {
		%>

			<label class="checkbox-inline">
				<input <%= ArrayUtil.contains(StringUtil.split(selectedEventsAgreementsIds), agreement.title) ? "checked" : "" %> data-preference="selectedEventsAgreementsIds" type="checkbox" value="<%= agreement.title %>" />

				<%= agreement.title %>
			</label>

		<%
		}
		%>

	</aui:fieldset>

	<aui:button-row>
		<aui:button type="submit" />
	</aui:button-row>
</aui:form>

<aui:script>
	var form = document.getElementById('<portlet:namespace />fm');

	form.addEventListener(
		'submit',
		function() {
			['selectedAgreementsIds', 'selectedEventsAgreementsIds'].forEach(
				function(preference) {
					var values = [];

					form.querySelectorAll('input[data-preference="' + preference + '"]:checked').forEach(
						function(checkbox) {
							values.push(checkbox.value);
						}
					);

					form.elements['<portlet:namespace />preferences--' + preference + '--'].value = values.join(',');
				}
			);
		},
		true
	);
</aui:script>
