/*
 * Declares the per-site settings for generating export files, since the GROUP scope gives each
 * site its own stored values. The portal's configuration framework builds an object from this
 * interface, and each method returns that site's stored value. Every attribute is optional. A site
 * with nothing saved therefore reads false for each switch and an empty string for each id list.
 */
package as.asac.opendata.configuration;

import as.asac.opendata.constants.OpenDataPortletKeys;

import com.liferay.portal.configuration.metatype.annotations.ExtendedObjectClassDefinition;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

/**
 * Site settings of the export files. The id lists are comma separated.
 */
@ExtendedObjectClassDefinition(
	category = OpenDataPortletKeys.OPENDATA_CONFIGURATION_CATEGORY_KEY,
	scope = ExtendedObjectClassDefinition.Scope.GROUP
)
@ObjectClassDefinition(
	id = OpenDataPortletKeys.OPENDATA_CONFIGURATION_ID,
	localization = "content/Language",
	name = OpenDataPortletKeys.OPENDATA_CONFIGURATION_NAME
)
public interface OpenDataConfiguration {

	/**
	 * Defaults to false, so generation stays off for a site until it is switched on in that site's
	 * own settings.
	 */
	@AttributeDefinition(defaultValue = "false", required = false)
	public boolean enableGenerateFiles();

	@AttributeDefinition(defaultValue = "", required = false)
	public String selectedStructureIds();

	@AttributeDefinition(defaultValue = "", required = false)
	public String calendarIds();

	@AttributeDefinition(defaultValue = "false", required = false)
	public boolean exportsBlogsEntry();

	@AttributeDefinition(defaultValue = "", required = false)
	public String selectedFormatIds();

	@AttributeDefinition(defaultValue = "false", required = false)
	public boolean showStructureDescription();

	@AttributeDefinition(defaultValue = "false", required = false)
	public boolean friendlyExportFormat();

	@AttributeDefinition(defaultValue = "", required = false)
	public String selectedAgreementsIds();

	@AttributeDefinition(defaultValue = "", required = false)
	public String selectedEventsAgreementsIds();

	@AttributeDefinition(defaultValue = "", required = false)
	public String coordinatesFields();

}
