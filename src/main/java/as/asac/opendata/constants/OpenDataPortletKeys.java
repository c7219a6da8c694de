/*
 * Gathers module-wide keys: the portlet instance id, the id, name and category values for the
 * scheduler configuration and the site configuration, and the export class name, class key, folder
 * name and parent folder value.
 */
package as.asac.opendata.constants;

public class OpenDataPortletKeys {
	
	public static final String OPENDATA_INSTANCE = "as_asac_opendata_OpenDataInstancePortlet";
	
	/**
	 * Equals the fully qualified name of OpenDataSchedulerConfiguration and serves as the
	 * configurationPid of the scheduled job, so the properties passed to that job's activate come
	 * from this configuration.
	 */
	public static final String OPENDATA_SCHULDER_CONFIGURATION_ID = "as.asac.opendata.configuration.OpenDataSchedulerConfiguration";
	public static final String OPENDATA_SCHULDER_CONFIGURATION_NAME = "opendata-scheduler-configuration-name";
	public static final String OPENDATA_SCHULDER_CONFIGURATION_CATEGORY_ICON = "home";
	public static final String OPENDATA_SCHULDER_CONFIGURATION_CATEGORY_SECTION = "platform";
	public static final String OPENDATA_SCHULDER_CONFIGURATION_CATEGORY_KEY = "Asac";
	
	/**
	 * Equals the fully qualified name of OpenDataConfiguration, the per-site configuration that
	 * the scheduled job reads for each group.
	 */
	public static final String OPENDATA_CONFIGURATION_ID = "as.asac.opendata.configuration.OpenDataConfiguration";
	public static final String OPENDATA_CONFIGURATION_NAME = "opendata-configuration-name";
	public static final String OPENDATA_CONFIGURATION_CATEGORY_ICON = "question-circle";
	public static final String OPENDATA_CONFIGURATION_CATEGORY_SECTION = "Asac";
	public static final String OPENDATA_CONFIGURATION_CATEGORY_KEY = "asac-configuration";
	
	/**
	 * Together, the export constants give the class name, the class key and the folder name shared
	 * by the export code.
	 */
	public static final String OPENDATA_EXPORT_CLASSNAME = "as_asac_opendata_OpenDataPortlet";
	public static final String OPENDATA_EXPORT_CLASSPK = "as_asac_opendata_OpenDataPortlet_Exports";
	public static final String OPENDATA_EXPORT_FOLDER = "exports";
	public static final long OPENDATA_EXPORT_PARENTFOLDER = 0;
}
