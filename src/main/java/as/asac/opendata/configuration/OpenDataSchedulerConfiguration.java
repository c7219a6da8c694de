/*
 * Declares the settings of the scheduled export job, which are system-wide rather than per site.
 * Both attributes are optional, so with nothing saved the cron switch reads false and the
 * expression reads as an empty string.
 */
package as.asac.opendata.configuration;

import as.asac.opendata.constants.OpenDataPortletKeys;

import com.liferay.portal.configuration.metatype.annotations.ExtendedObjectClassDefinition;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

/**
 * System settings of the scheduled job that builds the export files.
 */
@ExtendedObjectClassDefinition(
	category = OpenDataPortletKeys.OPENDATA_SCHULDER_CONFIGURATION_CATEGORY_KEY,
	scope = ExtendedObjectClassDefinition.Scope.SYSTEM
)
@ObjectClassDefinition(
	id = OpenDataPortletKeys.OPENDATA_SCHULDER_CONFIGURATION_ID,
	localization = "content/Language",
	name = OpenDataPortletKeys.OPENDATA_SCHULDER_CONFIGURATION_NAME
)
public interface OpenDataSchedulerConfiguration {

	@AttributeDefinition(defaultValue = "false", required = false)
	public boolean cronEnabled();

	@AttributeDefinition(defaultValue = "", required = false)
	public String cronExpression();

}
