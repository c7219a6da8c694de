/*
 * Drives the shared test host with text commands ("build", "remove", "job") and checks which
 * export files each site ends up with. It reads these both from the listing each command prints
 * and from the "exports" folder of the portlet repository. _EXPORTS is the exact file set site 100
 * is expected to hold, and site 200 is expected to have none, not even a repository. The host is
 * created once and shared, so files left by one command carry into later ones.
 */
package as.asac.opendata.internal.messaging;

import static as.asac.opendata.OpenDataTestHost.PORTLET_ID;
import static as.asac.opendata.OpenDataTestHost.fileNames;
import static as.asac.opendata.OpenDataTestHost.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.liferay.portal.kernel.model.Repository;
import com.liferay.portal.kernel.portletfilerepository.PortletFileRepositoryUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.Folder;

import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

public class OpenDataSchedulerJobConfigurationTest {

	@Test
	public void testBuildAndRemoveRewriteAndClearTheSiteExports()
		throws Exception {

		assertEquals(_EXPORTS, fileNames(run("build 100"), 100));
		// Remove prints nothing, and the build after it must produce the same full set again.
		assertEquals("", run("remove 100"));
		assertEquals(_EXPORTS, fileNames(run("build 100"), 100));
		// Site 200 yields an empty listing, so a build writes nothing for it.
		assertEquals("", run("build 200"));
	}

	@Test
	public void testJobWritesEachEnabledSiteExportsAndUpdatesThemOnTheNextRun()
		throws Exception {

		String listing = run("job");

		assertTrue(listing.startsWith("trigger: 0 0 1 * * ?\n"));

		// kml only for the structure with a coordinates field and for the calendar, sitemap only
		// where an article has a visible display page and for the calendar with a display page;
		// a deleted structure (99), an unknown format (pdf) and another calendar's deleted
		// display page leave the rest exported

		assertEquals(_EXPORTS, fileNames(listing, 100));

		// generation is off in site 200

		assertFalse(listing.contains("200/exports/"));
		assertNull(PortletFileRepositoryUtil.fetchPortletRepository(200, PORTLET_ID));

		FileEntry fileEntry = _fetchFileEntry("public-notices-csv");

		Date modifiedDate = fileEntry.getModifiedDate();

		listing = run("job");

		assertEquals(_EXPORTS, fileNames(listing, 100));
		// Every listing line but the trigger line must be one of site 100's exports, so the second
		// run adds no duplicate files.
		assertEquals(_EXPORTS.size(), listing.split("\n").length - 1);

		FileEntry updatedFileEntry = _fetchFileEntry("public-notices-csv");

		// The same file entry id with a later modified date shows the second run updates the
		// existing entry in place rather than adding a new one.
		assertEquals(
			fileEntry.getFileEntryId(), updatedFileEntry.getFileEntryId());
		assertTrue(updatedFileEntry.getModifiedDate().after(modifiedDate));
	}

	private FileEntry _fetchFileEntry(String fileName) throws Exception {
		Repository repository = PortletFileRepositoryUtil.getPortletRepository(
			100, PORTLET_ID);

		Folder folder = PortletFileRepositoryUtil.getPortletFolder(
			repository.getRepositoryId(), 0, "exports");

		return PortletFileRepositoryUtil.fetchPortletFileEntry(
			100, folder.getFolderId(), fileName);
	}

	private static final Set<String> _EXPORTS = new TreeSet<>(
		Set.of(
			"agenda-csv", "agenda-json", "agenda-kml", "agenda-sitemap-xml",
			"agenda-xlsx", "agenda-xml", "blog-entries-csv",
			"blog-entries-json", "blog-entries-xlsx", "blog-entries-xml",
			"places-csv", "places-json", "places-kml", "places-xlsx",
			"places-xml", "public-notices-csv", "public-notices-json",
			"public-notices-sitemap-xml", "public-notices-xlsx",
			"public-notices-xml"));

}
