/*
 * Serves the Open Data portlet's view and its resource requests. Each activation or configuration
 * change rebuilds a scheduler configuration object. That object is kept in a volatile field and
 * handed to the view JSP on every render. serveResource dispatches on the resource ID. It can
 * stream a captcha image, run an export directly, or check a captcha and then either export or
 * write back a generated export URL. The export IDs are handled only when the request carries
 * robots=nofollow. ExportUtil builds the actual export files and URLs.
 */
package as.asac.opendata.portlet;

import as.asac.opendata.configuration.OpenDataSchedulerConfiguration;
import as.asac.opendata.constants.ExportType;
import as.asac.opendata.constants.OpenDataPortletKeys;
import as.asac.opendata.util.ExportUtil;

import com.liferay.captcha.util.CaptchaUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.portal.configuration.metatype.bnd.util.ConfigurableUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Map;

import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;

/**
 * The configurationPid links this component to the scheduler configuration, so activate receives
 * those properties. Because the portlet is instanceable, several copies can sit on one page. Each
 * instance keeps its own portlet ID, which serveResource passes into the export URL.
 */
@Component(immediate = true, property = {
		"com.liferay.portlet.display-category=root//Asac",		
		"com.liferay.portlet.header-portlet-css=/css/main.css",
		"com.liferay.portlet.css-class-wrapper=opendata-portlet",
		"com.liferay.portlet.instanceable=true",
		"com.liferay.portlet.preferences-owned-by-group=true",
		"javax.portlet.display-name=Open Data",		
		"javax.portlet.init-param.template-path=/",
		"javax.portlet.init-param.view-template=/opendata/view.jsp",
		"javax.portlet.init-param.config-template=/opendata/config.jsp",
		"javax.portlet.name=" + OpenDataPortletKeys.OPENDATA_INSTANCE,
		"javax.portlet.resource-bundle=content.Language",
		"javax.portlet.security-role-ref=power-user,user"
	}, 
	configurationPid=OpenDataPortletKeys.OPENDATA_SCHULDER_CONFIGURATION_ID,
	service = Portlet.class)
public class OpenDataInstancePortlet extends MVCPortlet {
	private Log _log = LogFactoryUtil.getLog(OpenDataInstancePortlet.class);
	
	@Override
	public void doView(RenderRequest renderRequest, RenderResponse renderResponse) 
			throws IOException, PortletException {
		
        // The configuration is stored under its class name, which is the key the view JSP must use
        // to read it back.
        renderRequest.setAttribute(
            OpenDataSchedulerConfiguration.class.getName(),_configuration);

        super.doView(renderRequest, renderResponse);
    }
	
	// The field is volatile because activate can replace it on a configuration thread while render
	// threads are reading it. It stays null until the first activation.
	private volatile OpenDataSchedulerConfiguration _configuration;
	
	@Activate
	@Modified
	protected void activate(Map<String, Object> properties) {
		// The same method handles both @Activate and @Modified, so a configuration change replaces
		// the whole object rather than patching fields.
		_configuration =
			ConfigurableUtil.createConfigurable(
				OpenDataSchedulerConfiguration.class, properties);
	}
	
	@Override
	public void serveResource(ResourceRequest request, ResourceResponse response)
			throws PortletException, IOException {
		String resourceID = request.getResourceID();
		ThemeDisplay themeDisplay = (ThemeDisplay)request.getAttribute(WebKeys.THEME_DISPLAY);
		long groupID = themeDisplay.getScopeGroupId();
        PortletPreferences preferences = request.getPreferences();
        String portletId = themeDisplay.getPortletDisplay().getId();
        long plid = themeDisplay.getPlid();
        HttpServletRequest httpServletRequest = PortalUtil.getHttpServletRequest(request);
        HttpServletResponse httpServletResponse = PortalUtil.getHttpServletResponse(response);
        // The preference is stored as a string. A missing value falls back to "false", and
        // GetterUtil turns anything it cannot parse into false.
        boolean showStructureDescription = GetterUtil.getBoolean(preferences.getValue("showStructureDescription", "false"));
        
        String robots = ParamUtil.getString(request, "robots");
        
        if(_log.isDebugEnabled()) {
        	_log.debug("robots: " + robots);
        	_log.debug("resourceID: " + resourceID);
        }

       	// The captcha image is served before and regardless of the robots check. A failure is only
       	// logged, so the client may receive an empty response.
       	if(resourceID.equals("captchaURL")) {
			try {
				CaptchaUtil.serveImage(httpServletRequest, httpServletResponse);
			} catch (Exception e) {
				_log.error(e);
			}
        }
       	
       	// Validator.isNotNull rules out null and empty values first. With any other robots value,
       	// no export branch runs and nothing further is written.
       	if (Validator.isNotNull(robots) && robots.equals("nofollow")) {       	
       	switch(resourceID) {
			case "export":
				ExportUtil.doExport(request, response, themeDisplay);
				break;
			case "checkCaptchaUrl":
				// The choice depends on the captcha implementation's class name. With reCAPTCHA, a
				// passing check streams the export directly and a failing one writes nothing. Any
				// other captcha gets a text reply of either the URL or "0".
				if(CaptchaUtil.getCaptcha().getClass().getName().equalsIgnoreCase("com.liferay.captcha.recaptcha.ReCaptchaImpl")) {
					if ( checkCaptcha(request) ) {
			            ExportUtil.doExport(request, response, themeDisplay);
					}
				} else {
					// The writer is fetched before the check so that the success and failure
					// branches both print to the same response body.
					PrintWriter printout = response.getWriter();			 
					if ( checkCaptcha(request) ) {
						boolean hasRepositoryURL = true;
						long groupId = ParamUtil.getLong(request, "groupId");
				        String className = ParamUtil.getString(request, "className");
				        String type = ParamUtil.getString(request, "type");
				        long structureId = ParamUtil.getLong(request, "structureId");
				        long calendarId = ParamUtil.getLong(request, "calendarId");
				        // ParamUtil returns an empty string when type is absent. valueOf then
				        // throws IllegalArgumentException, which is not caught here and leaves
				        // serveResource.
				        ExportType exportType = ExportType.valueOf(type);
				        // A missing structureId arrives as 0. In that case fetchDDMStructure
				        // returns null, and the null structure is passed on to getExportFileURL.
				        DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(structureId);
				        String url = ExportUtil.getExportFileURL(request, portletId, groupId, plid, className, exportType, calendarId, ddmStructure, showStructureDescription, hasRepositoryURL);
				        if(_log.isDebugEnabled()) {
				        	_log.debug("export");
				        	_log.debug("groupId: " + groupId);				        	
				        	_log.debug("portletId: " + portletId);
				        	_log.debug("plid: " + plid);
				        	_log.debug("className: " + className);
				        	_log.debug("type: " + type);
				        	_log.debug("structureId: " + structureId);
				        	_log.debug("calendarId: " + calendarId);
				        	_log.debug("url: " + url);
				        }
						printout.print(url);
					}else  {
				    	printout.print("0");
					}
				}
				break;
				
			default:
				break;
			}
			
       	}
	}
	
	// Returns true only when CaptchaUtil.check completes without throwing. Any exception,
	// including a wrong captcha answer, is logged and turned into false, so callers never see the
	// cause.
	private boolean checkCaptcha(PortletRequest request) throws PortletException {
		_log.debug("checkCaptcha: " + request);
		try {
			CaptchaUtil.check(request);
			_log.debug("checked: ");
			return true;
		} catch (Exception e) {
			_log.error(e);
			return false;
		}
	}
	
	private String getCaptchaValueFromSession(PortletSession session) {
		Enumeration<String> atNames =  session.getAttributeNames();
		while(atNames.hasMoreElements()) {
			String name = atNames.nextElement();
			if(name.contains("CAPTCHA_TEXT")) {
				return (String) session.getAttribute(name);
			}
		}
		return null;
	}
}
