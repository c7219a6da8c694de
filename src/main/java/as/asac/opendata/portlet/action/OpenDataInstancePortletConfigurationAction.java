/*
 * Registers DefaultConfigurationAction for the same portlet name, so the portlet's configuration
 * page uses the inherited default behaviour unchanged. The class adds only a logger and overrides
 * nothing.
 */
package as.asac.opendata.portlet.action;

import as.asac.opendata.constants.OpenDataPortletKeys;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.ConfigurationAction;
import com.liferay.portal.kernel.portlet.DefaultConfigurationAction;

import org.osgi.service.component.annotations.Component;

@Component(
	immediate = true,
	property = {
			"javax.portlet.name=" + OpenDataPortletKeys.OPENDATA_INSTANCE
	},
	service = ConfigurationAction.class
)

public class OpenDataInstancePortletConfigurationAction extends DefaultConfigurationAction {
	private Log _log = LogFactoryUtil.getLog(OpenDataInstancePortletConfigurationAction.class);
}
