/*
 * Scheduled job that goes through each company's active sites and, for every site whose
 * OpenDataConfiguration enables file generation, calls BuildExportsUtil.export under a
 * ServiceContext built for that site. On activation and on each change to the scheduler
 * configuration, activate turns cronEnabled and cronExpression into the trigger that
 * getTriggerConfiguration returns. When scheduling is disabled, the expression is blank or reading
 * the configuration fails, it uses the far-off DISABLED_CRON. The scheduler runs the job through
 * the lambda from getJobExecutorUnsafeRunnable, which calls run. Each export runs as the company's
 * first administrator, or as the guest user if there is none.
 */
package as.asac.opendata.internal.messaging;

import as.asac.opendata.configuration.OpenDataConfiguration;
import as.asac.opendata.configuration.OpenDataSchedulerConfiguration;
import as.asac.opendata.constants.OpenDataPortletKeys;
import as.asac.opendata.util.BuildExportsUtil;

import com.liferay.petra.function.UnsafeRunnable;
import com.liferay.portal.configuration.metatype.bnd.util.ConfigurableUtil;
import com.liferay.portal.configuration.module.configuration.ConfigurationProvider;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.scheduler.SchedulerJobConfiguration;
import com.liferay.portal.kernel.scheduler.TriggerConfiguration;
import com.liferay.portal.kernel.service.CompanyLocalServiceUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.util.TimeZoneUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;

/**
 * immediate = true activates the component at deployment without waiting for a consumer, so
 * activate sets the trigger right away.
 */
@Component(
	configurationPid = OpenDataPortletKeys.OPENDATA_SCHULDER_CONFIGURATION_ID,
	service = SchedulerJobConfiguration.class, 
	immediate = true)
public class OpenDataSchedulerJobConfiguration implements SchedulerJobConfiguration {
	
	/**
	 * Builds the export files of every active site that has file generation enabled.
	 */
	public void run() {
		
		_log.info("INICIO :: TAREA PROGRAMADA :: BUILD EXPORTS :: " + new Date());
		
		// Passing true for both the site and active arguments limits getActiveGroups to active
		// site groups.
		final boolean isSite = true;
		final boolean isActive = true;
		
		List<Company> companies = CompanyLocalServiceUtil.getCompanies();
		for (Company company : companies) {
			// ALL_POS as start and end requests all rows, with no paging. A null comparator leaves
			// the order to the query.
			List<Group> groups = GroupLocalServiceUtil.getActiveGroups(company.getCompanyId(), isSite, isActive, QueryUtil.ALL_POS, QueryUtil.ALL_POS, null);
			for (Group group : groups) {
				
				// The try sits inside the group loop, so a PortalException for one site is logged
				// and the loop moves on to the next site; other exception types leave run.
				try {
					
					long groupId = group.getGroupId();
					
					String groupName = group.getDescriptiveName();
					
					// Resolved per group, so each site has its own switch and its own settings
					// passed on to the export.
					OpenDataConfiguration openDataConfiguration = _configurationProvider.getGroupConfiguration(OpenDataConfiguration.class, groupId);
					
					boolean enableGenerateFiles = openDataConfiguration.enableGenerateFiles();
					
					if(_log.isDebugEnabled()) {
						_log.debug("groupName: " + groupName);
						_log.debug("enableGenerateFiles: " + enableGenerateFiles);
					}
					
					if(enableGenerateFiles) {
						
						long companyId = group.getCompanyId();
						
						User defaultUser = UserLocalServiceUtil.getGuestUser(companyId);
						
						// getRole throws a PortalException when the company has no role with this
						// name, which skips the site through the catch below.
						Role administratorRole = RoleLocalServiceUtil.getRole(companyId, "Administrator");
						
						List<User> administratorUsers = UserLocalServiceUtil.getRoleUsers(administratorRole.getRoleId());
						
						// falls back to the guest user when no administrator is assigned
						if(!administratorUsers.isEmpty()) {
							// Takes the first user in the order getRoleUsers returns; no sorting
							// is applied here.
							defaultUser = administratorUsers.get(0);
						}
						
						ServiceContext serviceContext = new ServiceContext();
						serviceContext.setCompanyId(companyId);
						serviceContext.setScopeGroupId(groupId);
						serviceContext.setUserId(defaultUser.getUserId());
						serviceContext.setTimeZone(TimeZoneUtil.getDefault());
						// With guest permissions enabled, anything created through this context
						// also gets guest permissions.
						serviceContext.setAddGuestPermissions(true);
						serviceContext.setIndexingEnabled(false);

						// The context carries the company, the site as scope group, the acting
						// user and the default time zone into the export.
						BuildExportsUtil.export(openDataConfiguration, serviceContext);
					}
				}
				catch(PortalException e) {
					_log.error(e);
				}
			}
		}
		
		_log.info("FIN :: TAREA PROGRAMADA :: BUILD EXPORTS :: " + new Date());
	}

	@Override
	public UnsafeRunnable<Exception> getJobExecutorUnsafeRunnable() {
		// Calls run on each firing; run catches only PortalException per site.
		return () -> run();
	}

	@Override
	public TriggerConfiguration getTriggerConfiguration() {
		// Returns the trigger that activate last built, or null before activate has run.
		return _triggerConfiguration;
	}

	@Activate
	@Modified
	protected void activate(Map<String, Object> properties) {
		
		_log.debug("activate");
		
		try {
			// Reads the scheduler configuration from the properties OSGi passes in for this
			// component's configurationPid.
			OpenDataSchedulerConfiguration _configuration = ConfigurableUtil.createConfigurable(OpenDataSchedulerConfiguration.class, properties);
			
			boolean cronEnabled = _configuration.cronEnabled();
			
			// A null or blank expression falls back to DISABLED_CRON, so cronEnabled set to true
			// with an empty expression still schedules the far-off trigger.
			String cronExpression = Validator.isNotNull(_configuration.cronExpression())?_configuration.cronExpression():DISABLED_CRON;
			
			if(_log.isDebugEnabled()) {
				_log.debug("cronEnabled: " + _configuration.cronEnabled());
				_log.debug("cronExpression: " + cronExpression);
			}
			
			// When cronEnabled is false, the expression is ignored and DISABLED_CRON is used
			// instead.
			if(cronEnabled) {
				_triggerConfiguration=TriggerConfiguration.createTriggerConfiguration(cronExpression);
			}
			else {
				_triggerConfiguration = TriggerConfiguration.createTriggerConfiguration(DISABLED_CRON);
			}
		}
		catch(Exception e) {
			_log.error(e);
			// Any failure while reading the configuration still leaves a trigger in place, set to
			// DISABLED_CRON, instead of null.
			_triggerConfiguration = TriggerConfiguration.createTriggerConfiguration(DISABLED_CRON);
		}
	}
	
	/**
	 * Cron expression set far in the future so that the job does not fire.
	 */
	private static final String DISABLED_CRON = "0 0 0 1 1 ? 2099";
	
	private TriggerConfiguration _triggerConfiguration;
	
	/**
	 * Injected by OSGi; run uses it to look up the per-site OpenDataConfiguration.
	 */
	@Reference
	private ConfigurationProvider _configurationProvider;

	private static final Log _log = LogFactoryUtil.getLog(OpenDataSchedulerJobConfiguration.class);
}
