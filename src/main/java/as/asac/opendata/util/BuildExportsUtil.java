/*
 * Generates open-data export files for a site and stores them in one folder of a portlet file
 * repository, or deletes that folder. build looks up the site and takes the first user with the
 * Administrator role. It puts company, group, user and the default time zone into a
 * ServiceContext, then calls export, which reads its settings from that context and the
 * configuration. export goes through selected structures, listed calendars, and blog entries when
 * enabled; for each one and each selected format it renders bytes through a helper, then
 * overwrites the file with the same name or adds a new one.
 */
package as.asac.opendata.util;

import as.asac.opendata.configuration.OpenDataConfiguration;
import as.asac.opendata.constants.ExportType;
import as.asac.opendata.constants.OpenDataPortletKeys;

import com.liferay.blogs.model.BlogsEntry;
import com.liferay.blogs.service.BlogsEntryLocalServiceUtil;
import com.liferay.calendar.model.Calendar;
import com.liferay.calendar.service.CalendarLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLVersionNumberIncrease;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.friendly.url.model.FriendlyURLEntry;
import com.liferay.friendly.url.service.FriendlyURLEntryLocalServiceUtil;
import com.liferay.portal.kernel.dao.orm.QueryDefinition;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Repository;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portletfilerepository.PortletFileRepositoryUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.FriendlyURLNormalizerUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.TimeZoneUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Stateless holder of static entry points; the only shared state is the logger, so the methods can
 * be called from any thread without setup.
 */
public class BuildExportsUtil {
	private static Log _log = LogFactoryUtil.getLog(BuildExportsUtil.class);

	/**
	 * Deletes the whole export folder with every file export has written to it, so the next export
	 * has to create the folder again. The configuration argument is not read here.
	 */
	public static void remove(long groupId, OpenDataConfiguration openDataConfiguration) {
		String portletId = OpenDataPortletKeys.OPENDATA_INSTANCE;
		_log.info("Borrando backups [START]");
		try {
			Group group = GroupLocalServiceUtil.fetchGroup(groupId);
			// Inactive groups and groups that are not sites are skipped silently. A null group
			// from fetchGroup throws here, and the outer catch logs it.
			if (group.isActive() && group.isSite()) {
				_log.info("Borrando backups {group: " + group.getDescriptiveName() + "}");

				// If the repository does not exist, repo is null and getRepositoryId throws inside
				// the inner try, which logs the same folder-not-found message as a missing folder.
				Repository repo = PortletFileRepositoryUtil.fetchPortletRepository(groupId, portletId);
				String folderName = OpenDataPortletKeys.OPENDATA_EXPORT_FOLDER;
				long parentFolderId = OpenDataPortletKeys.OPENDATA_EXPORT_PARENTFOLDER;

				try {
					// getPortletFolder throws when the folder is absent rather than returning
					// null, so the inner catch is the normal path when there is nothing to delete.
					Folder folder = PortletFileRepositoryUtil.getPortletFolder(repo.getRepositoryId(), parentFolderId,
							folderName);

					if (Validator.isNotNull(folder)) {
						PortletFileRepositoryUtil.deletePortletFolder(folder.getFolderId());
					}
				} catch (Exception e) {
					_log.error("Carpeta no encontrada");
				}
			}
		} catch (Exception e) {
			_log.error(e);
		}
		_log.info("Borrando backups [END]");
	}

	/**
	 * Prepares the service context that export runs under. Any failure, including a null group or
	 * an empty administrator list, is logged and nothing is exported.
	 */
	public static void build(long groupId, OpenDataConfiguration openDataConfiguration) {
		try {
			Group group = GroupLocalServiceUtil.fetchGroup(groupId);
			if (group.isActive() && group.isSite()) {
				long companyId = group.getCompanyId();
				// The guest user fetched here is replaced two lines below, but the call still
				// throws if the company has no guest user.
				User defaultUser = UserLocalServiceUtil.getGuestUser(companyId);
				Role administratorRole = RoleLocalServiceUtil.getRole(companyId, "Administrator");
				List<User> administratorUsers = UserLocalServiceUtil.getRoleUsers(administratorRole.getRoleId());
				// Files are owned by the first user in the Administrator role list; with no such
				// user, get(0) throws and the export is skipped entirely.
				defaultUser = administratorUsers.get(0);
				_log.debug("Generando backups {group: " + group.getDescriptiveName() + "}");
				ServiceContext serviceContext = new ServiceContext();
				serviceContext.setCompanyId(companyId);
				serviceContext.setScopeGroupId(groupId);
				serviceContext.setUserId(defaultUser.getUserId());
				// The JVM-wide default time zone is passed through to every exporter, so dates in
				// the output follow the server, not the site or user.
				serviceContext.setTimeZone(TimeZoneUtil.getDefault());
				// Repositories and folders created with this context get guest permissions.
				serviceContext.setAddGuestPermissions(true);
				// Indexing is off for the context, matching the indexingEnabled false passed when
				// adding file entries.
				serviceContext.setIndexingEnabled(false);
				// A null configuration leaves the context built but exports nothing.
				if (Validator.isNotNull(openDataConfiguration)) {
					export(openDataConfiguration, serviceContext);
				}
			}
		} catch (Exception e) {
			_log.error(e);
		}
	}

	/**
	 * Needs companyId, scopeGroupId, userId and timeZone set on the context, as build does. Each
	 * source and format pair is wrapped in its own try, so one failing export is logged and the
	 * rest still run.
	 */
	public static void export(OpenDataConfiguration openDataConfiguration, ServiceContext serviceContext) {
		Locale locale = LocaleUtil.getDefault();
		String portletId = OpenDataPortletKeys.OPENDATA_INSTANCE;
		long userId = serviceContext.getUserId();
		long scopeGroupId = serviceContext.getScopeGroupId();
		long companyId = serviceContext.getCompanyId();
		TimeZone timeZone = serviceContext.getTimeZone();
		String className = OpenDataPortletKeys.OPENDATA_EXPORT_CLASSNAME;
		// The configuration values are comma-separated lists; an empty setting gives an empty
		// array and its loop does no work.
		String[] structuresSelected = StringUtil.split(openDataConfiguration.selectedStructureIds());
		// Calendar ids that are not numbers become 0 through GetterUtil, and fetchCalendar(0)
		// finds nothing, so such entries are skipped later.
		long[] calendarIds = GetterUtil.getLongValues(StringUtil.split(openDataConfiguration.calendarIds()));
		boolean exportsBlogsEntry = openDataConfiguration.exportsBlogsEntry();
		String[] formatsSelected = StringUtil.split(openDataConfiguration.selectedFormatIds());
		boolean showStructureDescription = openDataConfiguration.showStructureDescription();
		boolean friendlyExportFormat = openDataConfiguration.friendlyExportFormat();
		String[] selectedAgreements = StringUtil.split(openDataConfiguration.selectedAgreementsIds());
		String[] selectedEventsAgreements = StringUtil.split(openDataConfiguration.selectedEventsAgreementsIds());
		String[] coordinatesFields = StringUtil.split(openDataConfiguration.coordinatesFields());

		try {
			// --------------------------------------------------------------------
			// Estructuras
			// --------------------------------------------------------------------
			Group group = GroupLocalServiceUtil.fetchGroup(serviceContext.getScopeGroupId());
			// A missing scope group throws a NullPointerException here; it is not a
			// SystemException, so it escapes to the caller, where build logs it.
			long groupId = group.getGroupId();
			for (String structureSelected : structuresSelected) {
				long structureId = GetterUtil.getLong(structureSelected);
				_log.debug("Generando backups de estructuras");

				for (String formatSelected : formatsSelected) {
					try {

						// Format ids must equal an ExportType constant name exactly. An unknown id
						// throws IllegalArgumentException, which is logged, and the loop moves on.
						ExportType exportType = ExportType.valueOf(formatSelected);
						String name = exportType.name();
						String extension = exportType.extension;
						_log.trace("formatSelected: " + formatSelected + ", name: " + name + ", extension:" + extension);
						DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(structureId);
						// KML needs coordinates, so a structure with none of the configured
						// coordinate fields gets no KML file. With an empty coordinate list
						// fieldExist is false and KML is always skipped.
						if (Objects.equals(formatSelected, ExportType.kml.name())) {
							// si no es un campo con coordenadas no exportamos kml.
							boolean fieldExist = DDMStructureUtil.fieldExist(ddmStructure, coordinatesFields);
							if (!fieldExist) {
								continue;
							}
						}
						// A sitemap is written only when the structure has at least one URL to
						// list; its file then ends in sitemap.xml.
						if (Objects.equals(formatSelected, "sitemap")) {
							// Se verifica si tiene URLs. sino no se crea
							int count = ExportUtil.doExportSiteMapCount(groupId, structureId);
							if (count == 0) {
								continue;
							}
							if (Objects.equals(name, "sitemap")) {
								extension = "sitemap.xml";
							}
						}

						// Both position arguments are ALL_POS, so every matching article is
						// exported in one byte array held in memory.
						byte[] bytes = ExportUtil.doExportArticles(group, ddmStructure, friendlyExportFormat,
								selectedAgreements, exportType, locale, timeZone, QueryUtil.ALL_POS, QueryUtil.ALL_POS);

						// The base name is the structure description when that option is on and
						// the description is not empty, otherwise the structure name; for example
						// a structure named Events with extension csv gives Events.csv before
						// normalization.
						String fileName = ((showStructureDescription && Validator.isNotNull(ddmStructure.getDescription(locale))) ? ExportUtil.cleanFileName(ddmStructure.getDescription(locale)) : ddmStructure.getName(locale)) + "." + extension;
 
						// The MIME type is taken from the raw name before normalization, so it
						// depends only on the extension being kept.
						String mimeType = MimeTypesUtil.getContentType(fileName);
						// The normalized name is both the stored file name and the lookup key
						// below, so a later run with the same structure and format finds and
						// overwrites the same entry.
						fileName = FriendlyURLNormalizerUtil.normalize(fileName);
						String folderName = OpenDataPortletKeys.OPENDATA_EXPORT_FOLDER;
						long parentFolderId = OpenDataPortletKeys.OPENDATA_EXPORT_PARENTFOLDER;
						boolean indexingEnabled = false;
						long classPK = ddmStructure.getStructureId();
						// The repository is created on first use; later iterations find it through
						// fetchPortletRepository.
						Repository repo = PortletFileRepositoryUtil.fetchPortletRepository(groupId, portletId);

						if (Validator.isNull(repo)) {
							repo = PortletFileRepositoryUtil.addPortletRepository(groupId, portletId, serviceContext);
						}

						Folder folder = null;
						// A missing folder makes getPortletFolder throw, and the catch creates it,
						// so the first export in a site sets up the folder.
						try {
							folder = PortletFileRepositoryUtil.getPortletFolder(repo.getRepositoryId(), parentFolderId,
									folderName);
						} catch (Exception e) {
							folder = PortletFileRepositoryUtil.addPortletFolder(userId, repo.getRepositoryId(),
									parentFolderId, folderName, serviceContext);
						}

						long folderId = folder.getFolderId();
						FileEntry fileEntry = PortletFileRepositoryUtil.fetchPortletFileEntry(groupId, folderId,
								fileName);
						if (_log.isTraceEnabled()) {
							_log.trace("name: " + name);
							_log.trace("extension: " + extension);
							_log.trace("ddmStructure: " + ddmStructure.getName());
							_log.trace("fileName: " + fileName + "." + extension);
							_log.trace("folderName: " + folderName);
							_log.trace("folder: " + folder);
							_log.trace("fileEntry: " + fileEntry);
						}

						// Existing entries are updated in place, keeping their stored file name,
						// MIME type, title and description and reusing the main friendly URL
						// title, so published links stay the same.
						if (Validator.isNotNull(bytes) && Validator.isNotNull(fileEntry)) {
							try {
								FriendlyURLEntry fileURLEntry = FriendlyURLEntryLocalServiceUtil
										.fetchMainFriendlyURLEntry(
												ClassNameLocalServiceUtil.getClassNameId(FileEntry.class),
												fileEntry.getFileEntryId());
								File file = FileUtil.createTempFile(bytes);
								try {
									String urlTitle = fileURLEntry.getUrlTitle();
									String changeLog = "UPDATE OpenData";
									// DLVersionNumberIncrease.NONE replaces the content without
									// bumping the version number.
									DLFileEntryLocalServiceUtil.updateFileEntry(userId,
											fileEntry.getFileEntryId(), fileEntry.getFileName(), fileEntry.getMimeType(),
											fileEntry.getTitle(), urlTitle, fileEntry.getDescription(), changeLog,
											DLVersionNumberIncrease.NONE, 0, null, file, null, file.length(), null, null,
											null, serviceContext);
								} finally {
									// The temporary file is deleted in finally so it is removed
									// whether or not the update throws.
									file.delete();
								}
								_log.debug("Generando backup estructura [UPDATE] {fileName: " + fileName + "}");
							} catch (IOException e) {
								_log.error(e);
							}

						} else {
							_log.debug("Generando backup estructura [NEW] {fileName: " + fileName + "}");
							// Entry is linked to the export class name with the structure id as
							// classPK.
							fileEntry = PortletFileRepositoryUtil.addPortletFileEntry(groupId, userId, className,
									classPK, portletId, folderId, bytes, fileName, mimeType, indexingEnabled);
						}

					} catch (Exception e) {
						_log.error(e);
					}

				}

			} // fi structures
				// --------------------------------------------------------------------
				// Calendar
				// --------------------------------------------------------------------
			_log.debug("Generando backups de calendarios");
			for (long calendarId : calendarIds) {
				for (String formatSelected : formatsSelected) {
					try {

						// Calendars use the same format list and update-or-add flow as structures,
						// with the calendar name as the file name.
						ExportType exportType = ExportType.valueOf(formatSelected);
						String type = exportType.name();
						String extension = exportType.extension;
						Calendar calendar = CalendarLocalServiceUtil.fetchCalendar(calendarId);

						// Calendars that no longer exist or whose id did not parse are skipped
						// without a log entry.
						if (Validator.isNotNull(calendar)) {
							// Bookings are filtered by the selected event agreements and all
							// positions are exported at once.
							byte[] bytes = CalendarBookingUtil.doExportCalendarBookings(group, calendarId, exportType,
									selectedEventsAgreements, locale, timeZone, QueryUtil.ALL_POS, QueryUtil.ALL_POS);

							// Unlike structures, a calendar sitemap is written even when it would
							// list nothing, because no count is checked first.
							if (Objects.equals(type, "sitemap")) {
								extension = "sitemap.xml";
							}
							String fileName = calendar.getName(locale) + "." + extension;
							String mimeType = MimeTypesUtil.getContentType(fileName);
							fileName = FriendlyURLNormalizerUtil.normalize(fileName);
							String folderName = OpenDataPortletKeys.OPENDATA_EXPORT_FOLDER;
							long parentFolderId = OpenDataPortletKeys.OPENDATA_EXPORT_PARENTFOLDER;
							boolean indexingEnabled = false;
							// The calendar id is the classPK, so each file entry points back to
							// its calendar.
							long classPK = calendarId;
							Repository repo = PortletFileRepositoryUtil.fetchPortletRepository(groupId, portletId);

							if (Validator.isNull(repo)) {
								repo = PortletFileRepositoryUtil.addPortletRepository(groupId, portletId,
										serviceContext);
							}

							Folder folder = null;
							try {
								folder = PortletFileRepositoryUtil.getPortletFolder(repo.getRepositoryId(),
										parentFolderId, folderName);
							} catch (Exception e) {
								folder = PortletFileRepositoryUtil.addPortletFolder(userId, repo.getRepositoryId(),
										parentFolderId, folderName, serviceContext);
							}

							long folderId = folder.getFolderId();
							FileEntry fileEntry = PortletFileRepositoryUtil.fetchPortletFileEntry(groupId, folderId,
									fileName);

							if (_log.isTraceEnabled()) {
								_log.trace("type: " + type);
								_log.trace("extension: " + extension);
								_log.trace("calendar: " + calendar.getName());

								_log.trace("fileName: " + fileName + "." + extension);
								_log.trace("folderName: " + folderName);
								_log.trace("folder: " + folder);
								_log.trace("fileEntry: " + fileEntry);
							}

							// Same overwrite rule as for structures: only the content is replaced
							// and the stored metadata and friendly URL title are kept.
							if (Validator.isNotNull(bytes) && Validator.isNotNull(fileEntry)) {
								try {

									FriendlyURLEntry fileURLEntry = FriendlyURLEntryLocalServiceUtil
											.fetchMainFriendlyURLEntry(
													ClassNameLocalServiceUtil.getClassNameId(FileEntry.class),
													fileEntry.getFileEntryId());

									File file = FileUtil.createTempFile(bytes);

									try {
										String urlTitle = fileURLEntry.getUrlTitle();
										String changeLog = "UPDATE OpenData";
										DLFileEntryLocalServiceUtil.updateFileEntry(userId,
												fileEntry.getFileEntryId(), fileEntry.getFileName(), fileEntry.getMimeType(),
												fileEntry.getTitle(), urlTitle, fileEntry.getDescription(), changeLog,
												DLVersionNumberIncrease.NONE, 0, null, file, null, file.length(), null,
												null, null, serviceContext);
									} finally {
										file.delete();
									}
									_log.debug("Generando backup calendar [UPDATE] {fileName: " + fileName + "}");
								} catch (IOException e) {
									_log.error(e);
								}

							} else {
								_log.debug("Generando backup calendar [NEW] {fileName: " + fileName + "}");
								fileEntry = PortletFileRepositoryUtil.addPortletFileEntry(groupId, userId, className,
										classPK, portletId, folderId, bytes, fileName, mimeType, indexingEnabled);
							}
						}

					} catch (Exception e) {
						_log.error(e);
					}

				}

			} // fi calendars

			// --------------------------------------------------------------------
			// Blog Entry
			// --------------------------------------------------------------------
			if (exportsBlogsEntry) {
				for (String formatSelected : formatsSelected) {
					try {

						ExportType exportType = ExportType.valueOf(formatSelected);	
						String type = exportType.name();
						String extension = exportType.extension;

						// Only approved entries are counted, over all positions.
						QueryDefinition<BlogsEntry> queryDefinition = new QueryDefinition<BlogsEntry>(
								WorkflowConstants.STATUS_APPROVED, QueryUtil.ALL_POS, QueryUtil.ALL_POS, null);

						int countBlogsEntries = BlogsEntryLocalServiceUtil.getGroupEntriesCount(scopeGroupId,
								queryDefinition);
						// Sites without approved blog entries get no blog export file.
						if (countBlogsEntries > 0) {
							byte[] bytes = BlogsEntryUtil.doExportBlogEntries(group, exportType, locale, timeZone,
									QueryUtil.ALL_POS, QueryUtil.ALL_POS);
							// The file name is the localized text of the blogs-entries language
							// key in the default locale, so changing that locale changes the name
							// and a new file is added instead of updating the old one.
							String fileName = LanguageUtil.get(locale, "blogs-entries") + "." + exportType.extension;
 
							String mimeType = MimeTypesUtil.getContentType(fileName);
							fileName = FriendlyURLNormalizerUtil.normalize(fileName);
							String folderName = OpenDataPortletKeys.OPENDATA_EXPORT_FOLDER;
							long parentFolderId = OpenDataPortletKeys.OPENDATA_EXPORT_PARENTFOLDER;
							boolean indexingEnabled = false;
							// Here classPK holds the class name id of FileEntry rather than an
							// entity id, as no single blog entry owns the file.
							long classPK = ClassNameLocalServiceUtil.getClassNameId(FileEntry.class);
							Repository repo = PortletFileRepositoryUtil.fetchPortletRepository(groupId, portletId);

							if (Validator.isNull(repo)) {
								repo = PortletFileRepositoryUtil.addPortletRepository(groupId, portletId,
										serviceContext);
							}

							Folder folder = null;
							try {
								folder = PortletFileRepositoryUtil.getPortletFolder(repo.getRepositoryId(),
										parentFolderId, folderName);
							} catch (Exception e) {
								folder = PortletFileRepositoryUtil.addPortletFolder(userId, repo.getRepositoryId(),
										parentFolderId, folderName, serviceContext);
							}

							long folderId = folder.getFolderId();
							FileEntry fileEntry = PortletFileRepositoryUtil.fetchPortletFileEntry(groupId, folderId,
									fileName);

							if (_log.isTraceEnabled()) {
								_log.trace("type: " + type);
								_log.trace("extension: " + extension);
								_log.trace("fileName: " + fileName + "." + extension);
								_log.trace("folderName: " + folderName);
								_log.trace("folder: " + folder);
								_log.trace("fileEntry: " + fileEntry);
							}

							// Same update path as the other sources; the temporary file is removed
							// in finally.
							if (Validator.isNotNull(bytes) && Validator.isNotNull(fileEntry)) {
								try {

									FriendlyURLEntry fileURLEntry = FriendlyURLEntryLocalServiceUtil
											.fetchMainFriendlyURLEntry(
													ClassNameLocalServiceUtil.getClassNameId(FileEntry.class),
													fileEntry.getFileEntryId());

									File file = FileUtil.createTempFile(bytes);

									try {
										String urlTitle = fileURLEntry.getUrlTitle();
										String changeLog = "UPDATE OpenData";
										DLFileEntryLocalServiceUtil.updateFileEntry(userId,
												fileEntry.getFileEntryId(), fileEntry.getFileName(), fileEntry.getMimeType(),
												fileEntry.getTitle(), urlTitle, fileEntry.getDescription(), changeLog,
												DLVersionNumberIncrease.NONE, 0, null, file, null, file.length(), null,
												null, null, serviceContext);
									} finally {
										file.delete();
									}

									_log.debug("Generando backup blogs [UPDATE] {fileName: " + fileName + "}");
								} catch (IOException e) {
									_log.error(e);
								}

							} else {
								_log.debug("Generando backup blogs [NEW] {fileName: " + fileName + "}");
								fileEntry = PortletFileRepositoryUtil.addPortletFileEntry(groupId, userId, className,
										classPK, portletId, folderId, bytes, fileName, mimeType, indexingEnabled);
							}
						}

					} catch (Exception e) {
						_log.error(e);
					}

				} // fi formatsSelected
			} // fi exportsBlogsEntry
		} catch (SystemException e1) {
			_log.error(e1);
		}

	}

}
