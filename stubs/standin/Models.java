/**
 * Part of the Liferay stand-in (the host cannot run here): the members of the portal's models
 * that are more than a field of the user's data: type settings, localized content, the structure's
 * form and the links between sites, layout sets, pages and articles.
 */
package standin;

import com.liferay.dynamic.data.mapping.model.DDMForm;
import com.liferay.dynamic.data.mapping.model.DDMFormField;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.LocalizedValue;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Models {

	public Models(JSONObject json, Services services) {
		_json = json;
		_services = services;
	}

	public String getContentByLocale(String languageId) {
		JSONObject content = _json.getJSONObject("content");

		// The text for a language is read straight from the data's content object; a missing
		// language falls back to the default locale's text and then to an empty string, so an
		// unknown language never throws.
		return content.optString(
			languageId,
			content.optString(LocaleUtil.toLanguageId(LocaleUtil.getDefault())));
	}

	public DDMForm getDDMForm() {
		DDMForm ddmForm = new DDMForm();

		for (Object field : _json.optJSONArray("fields", new JSONArray())) {
			ddmForm.addDDMFormField(_ddmFormField((JSONObject)field));
		}

		return ddmForm;
	}

	public List<DDMFormField> getDDMFormFields(boolean includeTransientFields) {
		List<DDMFormField> ddmFormFields = new ArrayList<>();

		for (DDMFormField ddmFormField :
				getDDMForm().getDDMFormFieldsMap(true).values()) {

			if (includeTransientFields || !ddmFormField.isTransient()) {
				ddmFormFields.add(ddmFormField);
			}
		}

		return ddmFormFields;
	}

	public DDMStructure getDDMStructure() {
		return _services.fetchDDMStructure(_json.getLong("ddmStructureId"));
	}

	public String getDescriptiveName() {
		return String.valueOf(Beans.value(_json.opt("name"), String.class, null));
	}

	public String getFieldDataType(String fieldName) throws PortalException {
		DDMFormField ddmFormField = getDDMForm().getDDMFormFieldsMap(
			true
		).get(
			fieldName
		);

		if (ddmFormField == null) {
			throw new PortalException("No field " + fieldName);
		}

		return ddmFormField.getDataType();
	}

	public Group getGroup() {
		return _services.fetchGroup(_json.getLong("groupId"));
	}

	public LayoutSet getLayoutSet() {
		return _services.fetchLayoutSet(
			_json.getLong("groupId"), _json.optBoolean("privateLayout"));
	}

	/**
	 * The site's first virtual host name, on the portal URL's scheme, else the portal URL.
	 */
	public String getPortalURL(long groupId) {
		String portalURL = _json.getString("portalURL");

		LayoutSet layoutSet = _services.fetchLayoutSet(groupId, false);

		if ((layoutSet == null) || layoutSet.getVirtualHostnames().isEmpty()) {
			return portalURL;
		}

		return URI.create(
			portalURL
		).getScheme() + "://" + layoutSet.getVirtualHostnames().firstKey();
	}

	public String getTypeSettingsProperty(String key) {
		UnicodeProperties unicodeProperties = new UnicodeProperties(true);

		unicodeProperties.fastLoad(_json.optString("typeSettings"));

		return unicodeProperties.getProperty(key);
	}

	private DDMFormField _ddmFormField(JSONObject field) {
		DDMFormField ddmFormField = new DDMFormField(
			field.getString("name"), field.optString("type", "text"));

		ddmFormField.setDataType(field.optString("dataType"));

		LocalizedValue label = new LocalizedValue(LocaleUtil.getDefault());

		JSONObject labels = field.optJSONObject("label", new JSONObject());

		for (String languageId : labels.keySet()) {
			label.addString(
				LocaleUtil.fromLanguageId(languageId),
				labels.getString(languageId));
		}

		ddmFormField.setLabel(label);

		for (Object nestedField :
				field.optJSONArray("nestedFields", new JSONArray())) {

			ddmFormField.addNestedDDMFormField(
				_ddmFormField((JSONObject)nestedField));
		}

		return ddmFormField;
	}

	private final JSONObject _json;
	private final Services _services;

}
