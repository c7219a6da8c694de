/*
 * Builds the full friendly URL of a portal page from the portal URL of the company that owns the
 * page's group, a language prefix for non-default locales, and the page's friendly URL. When the
 * page's layout set has no virtual hostnames, it inserts "/group" or "/web" plus the group's
 * friendly URL.
 */
package as.asac.opendata.util;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.service.CompanyLocalServiceUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.MapUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.Locale;
import java.util.Objects;

public class LayoutUtil {

	private static Log _log = LogFactoryUtil
		.getLog(LayoutUtil.class);
	
	public static String getLayoutFullURLByLayout(Layout layout, Locale locale) {
	     return getLayoutFullURLByLayout(layout, locale, LocaleUtil.getDefault());
	}
	
	/**
	 * Has no "/-/" part, and the private flag comes from the page's own layout set. For example,
	 * portal URL P, the default locale, and private page "/home" in group "/team" give P +
	 * "/group/team/home". A null layout or any exception returns "".
	 */
	public static String getLayoutFullURLByLayout(Layout layout, Locale locale, 
   		 Locale defaultLocale) {
		   String friendlyURL = "";
			if (Validator.isNotNull(layout)) {			
				try {
					   LayoutSet layoutSet = layout.getLayoutSet();
					   Group group = layoutSet.getGroup();
					   Company company = CompanyLocalServiceUtil.fetchCompany(group.getCompanyId());
					   boolean privateLayoutSet = layoutSet.getPrivateLayout();
					   
					   String localePath = Objects.equals(locale, defaultLocale) ? "" :
					   		"/" + locale.getLanguage();
					   			   
					   String privateLayoutSetPath = privateLayoutSet ? "/group" :
					   		"/web";
						
						if (!MapUtil.isEmpty(layoutSet.getVirtualHostnames())) {
							friendlyURL =  company.getPortalURL(group.getGroupId()) + localePath + layout.getFriendlyURL();
						}
						else {
							friendlyURL = company.getPortalURL(group.getGroupId()) + localePath + privateLayoutSetPath +
									group.getFriendlyURL() + layout.getFriendlyURL();
						}
			            _log.debug("friendlyURL: " + friendlyURL);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}

		    }
			return friendlyURL;
	}

}
