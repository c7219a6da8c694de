/**
 * Part of the Liferay stand-in (the host cannot run here): the portal's local services that the
 * module calls, answered in memory from the user's data file, and the portlet repository that
 * keeps the files, folders and friendly URLs that the module writes.
 */
package standin;

import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.service.persistence.AssetEntryQuery;
import com.liferay.blogs.model.BlogsEntry;
import com.liferay.calendar.model.Calendar;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLVersionNumberIncrease;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.kernel.DDMFormValues;
import com.liferay.friendly.url.model.FriendlyURLEntry;
import com.liferay.journal.exception.NoSuchArticleException;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.dao.orm.QueryDefinition;
import com.liferay.document.library.kernel.exception.NoSuchFolderException;
import com.liferay.portal.kernel.exception.NoSuchLayoutException;
import com.liferay.portal.kernel.exception.NoSuchRepositoryException;
import com.liferay.portal.kernel.exception.NoSuchRoleException;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.model.Repository;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.OrderByComparator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

public class Services {

	public Services(JSONObject data) {
		_data = data;

		for (Object group : data.getJSONArray("groups")) {
			JSONObject groupJSONObject = (JSONObject)group;

			long groupId = groupJSONObject.getLong("groupId");

			JSONObject layoutSet = groupJSONObject.optJSONObject(
				"layoutSet", new JSONObject());

			_layoutSets.put(groupId, layoutSet.put("groupId", groupId));

			for (Object layout :
					groupJSONObject.optJSONArray("layouts", new JSONArray())) {

				_layouts.add(((JSONObject)layout).put("groupId", groupId));
			}
		}
	}

	public FileEntry addPortletFileEntry(
		long groupId, long userId, String className, long classPK,
		String portletId, long folderId, byte[] bytes, String fileName,
		String mimeType, boolean indexingEnabled) {

		// One counter, starting at 100000, numbers file entries, folders and repositories alike,
		// so a repository, folder and file added in that order get 100000, 100001 and 100002;
		// className, classPK, portletId and indexingEnabled are ignored.
		long fileEntryId = _counter++;

		JSONObject fileEntry = new JSONObject(
		).put(
			"fileEntryId", fileEntryId
		).put(
			"groupId", groupId
		).put(
			"folderId", folderId
		).put(
			"fileName", fileName
		).put(
			"title", fileName
		).put(
			"mimeType", mimeType
		).put(
			"size", bytes.length
		).put(
			"userId", userId
		).put(
			"uuid", UUID.randomUUID().toString()
		).put(
			"createDate", Instant.now().toString()
		).put(
			"modifiedDate", Instant.now().toString()
		);

		_fileEntries.put(fileEntryId, fileEntry);
		_bytes.put(fileEntryId, bytes);
		_urlTitles.put(fileEntryId, fileName);

		return Beans.of(FileEntry.class, fileEntry);
	}

	public Folder addPortletFolder(
		long userId, long repositoryId, long parentFolderId, String folderName,
		ServiceContext serviceContext) {

		JSONObject folder = new JSONObject(
		).put(
			"folderId", _counter++
		).put(
			"repositoryId", repositoryId
		).put(
			"parentFolderId", parentFolderId
		).put(
			"name", folderName
		);

		_folders.add(folder);

		return Beans.of(Folder.class, folder);
	}

	public Repository addPortletRepository(
		long groupId, String portletId, ServiceContext serviceContext) {

		JSONObject repository = new JSONObject(
		).put(
			"repositoryId", _counter++
		).put(
			"groupId", groupId
		).put(
			"portletId", portletId
		);

		_repositories.add(repository);

		return Beans.of(Repository.class, repository);
	}

	public void deletePortletFolder(long folderId) {
		// Only the folder and the entries filed directly in it are removed; subfolders stay, and
		// getBytes and the URL titles still answer for the removed entries.
		_folders.removeIf(folder -> folder.getLong("folderId") == folderId);
		_fileEntries.values(
		).removeIf(
			fileEntry -> fileEntry.getLong("folderId") == folderId
		);
	}

	public Company fetchCompany(long companyId) {
		return _one(
			Company.class, "companies",
			company -> company.getLong("companyId") == companyId);
	}

	public Calendar fetchCalendar(long calendarId) {
		return _one(
			Calendar.class, "calendars",
			calendar -> calendar.getLong("calendarId") == calendarId);
	}

	public JournalArticle fetchArticle(long groupId, String articleId) {
		return _one(
			JournalArticle.class, "articles",
			article ->
				(article.getLong("groupId") == groupId) &&
				articleId.equals(article.getString("articleId")));
	}

	public DDMStructure fetchDDMStructure(long structureId) {
		return _one(
			DDMStructure.class, "structures",
			structure -> structure.getLong("structureId") == structureId);
	}

	public DLFileEntry fetchDLFileEntryByUuidAndGroupId(
		String uuid, long groupId) {

		return _one(
			DLFileEntry.class, "fileEntries",
			fileEntry ->
				uuid.equals(fileEntry.getString("uuid")) &&
				(fileEntry.getLong("groupId") == groupId));
	}

	public AssetEntry fetchEntry(String className, long classPK) {
		String key = className.equals(JournalArticle.class.getName()) ?
			"resourcePrimKey" : "calendarBookingId";

		JSONObject json = _find(
			className.equals(JournalArticle.class.getName()) ? "articles" :
				"bookings",
			entity -> entity.getLong(key) == classPK);

		if ((json == null) || !json.has("assetEntry")) {
			return null;
		}

		return Beans.of(
			AssetEntry.class,
			json.getJSONObject(
				"assetEntry"
			).put(
				"classPK", classPK
			));
	}

	public Group fetchGroup(long groupId) {
		return _one(
			Group.class, "groups",
			group -> group.getLong("groupId") == groupId);
	}

	public Layout fetchLayout(long plid) {
		return _layout(layout -> layout.getLong("plid") == plid);
	}

	public Layout fetchLayout(String uuid, long groupId, boolean privateLayout) {
		return fetchLayoutByUuidAndGroupId(uuid, groupId, privateLayout);
	}

	public Layout fetchLayoutByUuidAndGroupId(
		String uuid, long groupId, boolean privateLayout) {

		return _layout(
			layout ->
				uuid.equals(layout.getString("uuid")) &&
				(layout.getLong("groupId") == groupId) &&
				(layout.optBoolean("privateLayout") == privateLayout));
	}

	public LayoutSet fetchLayoutSet(long groupId, boolean privateLayout) {
		// Only public layout sets exist here: a private one is always null, though the portal
		// gives each site both.
		if (privateLayout || !_layoutSets.containsKey(groupId)) {
			return null;
		}

		return Beans.of(
			LayoutSet.class, _layoutSets.get(groupId),
			new Models(_layoutSets.get(groupId), this));
	}

	public FriendlyURLEntry fetchMainFriendlyURLEntry(
		long classNameId, long classPK) {

		// Entries are keyed by classPK alone; classNameId is ignored.
		if (!_urlTitles.containsKey(classPK)) {
			return null;
		}

		return Beans.of(
			FriendlyURLEntry.class,
			new JSONObject(
			).put(
				"classPK", classPK
			).put(
				"urlTitle", _urlTitles.get(classPK)
			));
	}

	public FileEntry fetchPortletFileEntry(
		long groupId, long folderId, String fileName) {

		for (JSONObject fileEntry : _fileEntries.values()) {
			if ((fileEntry.getLong("groupId") == groupId) &&
				(fileEntry.getLong("folderId") == folderId) &&
				fileEntry.getString("fileName").equals(fileName)) {

				return Beans.of(FileEntry.class, fileEntry);
			}
		}

		return null;
	}

	public Repository fetchPortletRepository(long groupId, String portletId) {
		for (JSONObject repository : _repositories) {
			if ((repository.getLong("groupId") == groupId) &&
				repository.getString("portletId").equals(portletId)) {

				return Beans.of(Repository.class, repository);
			}
		}

		return null;
	}

	public List<Group> getActiveGroups(
		long companyId, boolean site, boolean active, int start, int end,
		OrderByComparator<Group> orderByComparator) {

		// start, end and the comparator are ignored: every match is returned in the data's order.
		return _all(
			Group.class, "groups",
			group ->
				(group.getLong("companyId") == companyId) &&
				(group.optBoolean("site") == site) &&
				(group.optBoolean("active") == active));
	}

	public byte[] getBytes(long fileEntryId) {
		return _bytes.get(fileEntryId);
	}

	public List<CalendarBooking> getCalendarBookings(
		long calendarId, int[] statuses) {

		// A null statuses array accepts a booking of any status.
		return _all(
			CalendarBooking.class, "bookings",
			booking ->
				(booking.getLong("calendarId") == calendarId) &&
				((statuses == null) ||
				 ArrayUtil.contains(statuses, booking.optInt("status"))));
	}

	public long getClassNameId(Class<?> clazz) {
		return getClassNameId(clazz.getName());
	}

	public long getClassNameId(String className) {
		// IDs are 1, 2, 3 and so on in order of first request and live only in memory.
		return _classNameIds.computeIfAbsent(
			className, key -> (long)_classNameIds.size() + 1);
	}

	public List<Company> getCompanies() {
		return _all(Company.class, "companies", company -> true);
	}

	public String getDownloadPortletFileEntryURL(
			ThemeDisplay themeDisplay, FileEntry fileEntry, String queryString)
		throws PortalException {

		Group group = fetchGroup(fileEntry.getGroupId());

		return fetchCompany(
			group.getCompanyId()
		).getPortalURL(
			group.getGroupId()
		) + "/documents/portlet_file_entry/" + group.getGroupId() + "/" +
			URLEncoder.encode(fileEntry.getTitle(), StandardCharsets.UTF_8) +
				"/" + fileEntry.getUuid() + queryString;
	}

	public List<AssetEntry> getEntries(AssetEntryQuery assetEntryQuery) {
		List<AssetEntry> assetEntries = new ArrayList<>();

		// Only journal articles are searched: a query without their class name ID gets an empty
		// list, and tags, categories and ordering are not applied.
		if (!ArrayUtil.contains(
				assetEntryQuery.getClassNameIds(),
				getClassNameId(JournalArticle.class))) {

			return assetEntries;
		}

		for (Object object : _data.optJSONArray("articles", new JSONArray())) {
			JSONObject article = (JSONObject)object;

			JSONObject assetEntry = article.optJSONObject("assetEntry");

			if ((assetEntry != null) &&
				ArrayUtil.contains(
					assetEntryQuery.getGroupIds(), article.getLong("groupId")) &&
				ArrayUtil.contains(
					assetEntryQuery.getClassTypeIds(),
					article.getLong("ddmStructureId")) &&
				((assetEntryQuery.isVisible() == null) ||
				 (assetEntryQuery.isVisible() ==
					 assetEntry.optBoolean("visible", true)))) {

				assetEntries.add(
					fetchEntry(
						JournalArticle.class.getName(),
						article.getLong("resourcePrimKey")));
			}
		}

		int start = assetEntryQuery.getStart();
		int end = assetEntryQuery.getEnd();

		// A negative start or end, as with the portal's ALL_POS of -1, returns every match;
		// otherwise the range is clipped, so start 5 and end 20 over 8 entries give entries 5 to
		// 7.
		if ((start < 0) || (end < 0)) {
			return assetEntries;
		}

		return assetEntries.subList(
			Math.min(start, assetEntries.size()),
			Math.min(end, assetEntries.size()));
	}

	public List<BlogsEntry> getGroupEntries(
		long groupId, QueryDefinition<BlogsEntry> queryDefinition) {

		// The status match is flipped by isExcludeStatus: status 0 with exclusion off keeps the
		// status-0 entries, with it on keeps all the others; the query's range is ignored.
		return _all(
			BlogsEntry.class, "blogsEntries",
			blogsEntry ->
				(blogsEntry.getLong("groupId") == groupId) &&
				((blogsEntry.optInt("status") == queryDefinition.getStatus()) !=
					queryDefinition.isExcludeStatus()));
	}

	public Group getGroup(long groupId) throws PortalException {
		// A missing group raises a plain PortalException named after the type.
		return _only(
			Group.class, "groups",
			group -> group.getLong("groupId") == groupId);
	}

	public int getGroupEntriesCount(
		long groupId, QueryDefinition<BlogsEntry> queryDefinition) {

		return getGroupEntries(
			groupId, queryDefinition
		).size();
	}

	public User getGuestUser(long companyId) throws PortalException {
		return _only(
			User.class, "users",
			user ->
				(user.getLong("companyId") == companyId) &&
				user.optBoolean("guest"));
	}

	public JournalArticle getLatestArticle(long resourcePrimKey)
		throws PortalException {

		JournalArticle journalArticle = _one(
			JournalArticle.class, "articles",
			article -> article.getLong("resourcePrimKey") == resourcePrimKey);

		if (journalArticle == null) {
			throw new NoSuchArticleException(
				"No article with resourcePrimKey " + resourcePrimKey);
		}

		return journalArticle;
	}

	public Layout getLayoutByUuidAndGroupId(
			String uuid, long groupId, boolean privateLayout)
		throws PortalException {

		Layout layout = fetchLayoutByUuidAndGroupId(
			uuid, groupId, privateLayout);

		if (layout == null) {
			throw new NoSuchLayoutException("No layout with uuid " + uuid);
		}

		return layout;
	}

	public LayoutSet getLayoutSet(long groupId, boolean privateLayout)
		throws PortalException {

		LayoutSet layoutSet = fetchLayoutSet(groupId, privateLayout);

		if (layoutSet == null) {
			throw new PortalException("No layout set for group " + groupId);
		}

		return layoutSet;
	}

	public FileEntry getPortletFileEntry(
			long groupId, long folderId, String fileName)
		throws PortalException {

		FileEntry fileEntry = fetchPortletFileEntry(
			groupId, folderId, fileName);

		if (fileEntry == null) {
			throw new PortalException("No file entry " + fileName);
		}

		return fileEntry;
	}

	public Folder getPortletFolder(
			long repositoryId, long parentFolderId, String folderName)
		throws PortalException {

		for (JSONObject folder : _folders) {
			if ((folder.getLong("repositoryId") == repositoryId) &&
				(folder.getLong("parentFolderId") == parentFolderId) &&
				folder.getString("name").equals(folderName)) {

				return Beans.of(Folder.class, folder);
			}
		}

		throw new NoSuchFolderException("No folder " + folderName);
	}

	public Repository getPortletRepository(long groupId, String portletId)
		throws PortalException {

		Repository repository = fetchPortletRepository(groupId, portletId);

		if (repository == null) {
			throw new NoSuchRepositoryException("No repository " + portletId);
		}

		return repository;
	}

	public Role getRole(long companyId, String name) throws PortalException {
		Role role = _one(
			Role.class, "roles",
			json ->
				(json.getLong("companyId") == companyId) &&
				name.equals(json.getString("name")));

		if (role == null) {
			throw new NoSuchRoleException("No role " + name);
		}

		return role;
	}

	public List<User> getRoleUsers(long roleId) {
		return _all(
			User.class, "users",
			user -> ArrayUtil.contains(
				_longs(user.optJSONArray("roleIds", new JSONArray())), roleId));
	}

	/**
	 * The files of a folder: name, size and mime type, with their bytes.
	 */
	public List<JSONObject> getFolderFileEntries(long groupId, String folderName) {
		List<JSONObject> fileEntries = new ArrayList<>();

		// Folders match by name in any repository of the group, so every folder called exports
		// under that group's repositories adds its direct files.
		for (JSONObject folder : _folders) {
			if (!folder.getString("name").equals(folderName)) {
				continue;
			}

			for (JSONObject repository : _repositories) {
				if ((repository.getLong("groupId") == groupId) &&
					(repository.getLong("repositoryId") ==
						folder.getLong("repositoryId"))) {

					for (JSONObject fileEntry : _fileEntries.values()) {
						if (fileEntry.getLong("folderId") ==
								folder.getLong("folderId")) {

							fileEntries.add(fileEntry);
						}
					}
				}
			}
		}

		return fileEntries;
	}

	public DLFileEntry updateFileEntry(
			long userId, long fileEntryId, String sourceFileName,
			String mimeType, String title, String urlTitle, String description,
			String changeLog, DLVersionNumberIncrease dlVersionNumberIncrease,
			long fileEntryTypeId, Map<String, DDMFormValues> ddmFormValuesMap,
			File file, InputStream inputStream, long size, Date displayDate,
			Date expirationDate, Date reviewDate,
			ServiceContext serviceContext)
		throws IOException {

		JSONObject fileEntry = _fileEntries.get(fileEntryId);

		// Bytes are read only from file, while inputStream and size are ignored, and the entry is
		// overwritten in place rather than gaining a version.
		byte[] bytes = Files.readAllBytes(file.toPath());

		fileEntry.put(
			"fileName", sourceFileName
		).put(
			"mimeType", mimeType
		).put(
			"title", title
		).put(
			"description", description
		).put(
			"size", bytes.length
		).put(
			"modifiedDate", Instant.now().toString()
		);

		_bytes.put(fileEntryId, bytes);
		_urlTitles.put(fileEntryId, urlTitle);

		return Beans.of(DLFileEntry.class, fileEntry);
	}

	private <T> List<T> _all(
		Class<T> type, String key, Predicate<JSONObject> predicate) {

		List<T> list = new ArrayList<>();

		for (Object object : _data.optJSONArray(key, new JSONArray())) {
			JSONObject json = (JSONObject)object;

			if (predicate.test(json)) {
				list.add(Beans.of(type, json, new Models(json, this)));
			}
		}

		return list;
	}

	private JSONObject _find(String key, Predicate<JSONObject> predicate) {
		for (Object object : _data.optJSONArray(key, new JSONArray())) {
			if (predicate.test((JSONObject)object)) {
				return (JSONObject)object;
			}
		}

		return null;
	}

	private Layout _layout(Predicate<JSONObject> predicate) {
		for (JSONObject layout : _layouts) {
			if (predicate.test(layout)) {
				return Beans.of(Layout.class, layout, new Models(layout, this));
			}
		}

		return null;
	}

	private long[] _longs(JSONArray jsonArray) {
		long[] longs = new long[jsonArray.length()];

		for (int i = 0; i < longs.length; i++) {
			longs[i] = jsonArray.getLong(i);
		}

		return longs;
	}

	private <T> T _one(
		Class<T> type, String key, Predicate<JSONObject> predicate) {

		JSONObject json = _find(key, predicate);

		if (json == null) {
			return null;
		}

		return Beans.of(type, json, new Models(json, this));
	}

	private <T> T _only(
			Class<T> type, String key, Predicate<JSONObject> predicate)
		throws PortalException {

		T t = _one(type, key, predicate);

		if (t == null) {
			throw new PortalException("No " + type.getSimpleName());
		}

		return t;
	}

	private final Map<Long, byte[]> _bytes = new HashMap<>();
	private final Map<String, Long> _classNameIds = new HashMap<>();
	private long _counter = 100000;
	private final JSONObject _data;
	private final Map<Long, JSONObject> _fileEntries =
		new LinkedHashMap<>();
	private final List<JSONObject> _folders = new ArrayList<>();
	private final List<JSONObject> _layouts = new ArrayList<>();
	private final Map<Long, JSONObject> _layoutSets = new HashMap<>();
	private final List<JSONObject> _repositories = new ArrayList<>();
	private final Map<Long, String> _urlTitles = new HashMap<>();

}
