/*
 * Checks ExportUtil and the URL helpers against the site data the shared test host loads. It
 * covers the file names getExportFileEntry finds after a build, article, layout and booking URLs
 * with and without a virtual host and in another locale, and two concurrent article CSV exports
 * that must not mix fields. Each test runs "build 100" first so site 100's exports folder exists.
 */
package as.asac.opendata.util;

import static as.asac.opendata.OpenDataTestHost.PORTLET_ID;
import static as.asac.opendata.OpenDataTestHost.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import as.asac.opendata.OpenDataTestHost;
import as.asac.opendata.constants.ExportType;

import com.liferay.blogs.model.BlogsEntry;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.model.Repository;
import com.liferay.portal.kernel.portletfilerepository.PortletFileRepositoryUtil;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.LocaleUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.portlet.PortletRequest;

import org.junit.jupiter.api.Test;

import standin.Beans;

public class ExportUtilTest {

	@Test
	public void testExportFileEntryFindsTheFileThatTheJobBuilt()
		throws Exception {

		run("build 100");

		// named after the structure's description, else its name; sitemaps end in sitemap.xml

		assertEquals(
			"public-notices-sitemap-xml",
			_getExportFileEntryName(JournalArticle.class, ExportType.sitemap, 0, 11));
		assertEquals(
			"places-kml",
			_getExportFileEntryName(JournalArticle.class, ExportType.kml, 0, 12));
		// For calendar bookings the calendar id picks the file and the structure id is 0; blog
		// entries need neither.
		assertEquals(
			"agenda-sitemap-xml",
			_getExportFileEntryName(CalendarBooking.class, ExportType.sitemap, 31, 0));
		assertEquals(
			"blog-entries-json",
			_getExportFileEntryName(BlogsEntry.class, ExportType.json, 0, 0));

		// The resource names the download with spaces and a .sitemap.xml ending, while the stored
		// entry name above is lower-case and hyphenated.
		assertTrue(
			run(
				"resource export robots=nofollow groupId=100 type=sitemap " +
					"className=com.liferay.journal.model.JournalArticle structureId=11"
			).startsWith(
				"file: Public notices.sitemap.xml\t"
			));

		String sitemap = Files.readString(
			OpenDataTestHost.file(
				"Public notices.sitemap.xml"
			).toPath());

		assertTrue(
			sitemap.contains("<loc>http://portal.test/web/town/-/notice-one</loc>"));
		// Each other locale gets an alternate link carrying its own localized URL.
		assertTrue(
			sitemap.contains(
				"hreflang=\"es\" href=\"http://portal.test/es/web/town/-/aviso-uno\""));

		// an article without a display page gets no url

		run(
			"resource export robots=nofollow groupId=100 type=sitemap " +
				"className=com.liferay.journal.model.JournalArticle structureId=12");

		assertFalse(
			Files.readString(
				OpenDataTestHost.file(
					"Places.sitemap.xml"
				).toPath()
			).contains(
				"<url/>"
			));
	}

	@Test
	public void testURLsWithAndWithoutVirtualHostAndInAnotherLocale()
		throws Exception {

		run("build 100");

		Locale spanish = LocaleUtil.fromLanguageId("es_ES");

		JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchArticle(
			100, "A1");

		// The default locale gets no language prefix; es_ES adds /es and uses the Spanish friendly
		// URL.
		assertEquals(
			"http://portal.test/web/town/-/notice-one",
			JournalArticleUtil.getArticleFullURL(journalArticle, LocaleUtil.US));
		assertEquals(
			"http://portal.test/es/web/town/-/aviso-uno",
			JournalArticleUtil.getArticleFullURL(journalArticle, spanish));
		// Site 200's article is expected on its own host with no /web/ site path, as a virtual
		// host gives.
		assertEquals(
			"http://harbour.test/-/ferry",
			JournalArticleUtil.getArticleFullURL(
				JournalArticleLocalServiceUtil.fetchArticle(200, "H1"),
				LocaleUtil.US));

		assertEquals(
			"http://harbour.test/es/home",
			LayoutUtil.getLayoutFullURLByLayout(
				LayoutLocalServiceUtil.fetchLayout(4), spanish));

		// The first booking of calendar 31; the expected URL below shows its id is 71.
		CalendarBooking calendarBooking =
			CalendarBookingLocalServiceUtil.getCalendarBookings(
				31, null
			).get(
				0
			);

		// The layout's Spanish URL, then the calendar's friendly path with the booking's title
		// slug, booking id and the portlet instance suffix c1.
		assertEquals(
			"http://portal.test/es/web/town/agenda/-/calendarsuite/event/" +
				"street-fair/71/c1",
			CalendarBookingUtil.getCalendarBookingURL(
				100, "calendar_INSTANCE_c1", LayoutLocalServiceUtil.fetchLayout(2),
				calendarBooking, spanish));
	}

	@Test
	public void testTwoArticleExportsAtOnceKeepTheirOwnFields()
		throws Exception {

		run("build 100");

		// Keys are each structure's reference CSV, exported on the main thread before any worker
		// starts.
		Map<String, Future<String>> futures = new HashMap<>();
		ExecutorService executorService = Executors.newFixedThreadPool(2);

		// If one export's fields leaked into the other's, a run's CSV would differ from its
		// reference.
		for (long structureId : new long[] {11, 12}) {
			DDMStructure ddmStructure =
				DDMStructureLocalServiceUtil.fetchDDMStructure(structureId);

			String csv = _exportCsv(ddmStructure);

			futures.put(
				csv,
				executorService.submit(
					() -> {
						// Repeats up to 500 times and returns the first CSV that differs, else the
						// reference, so the assertion below passes only if every run matched.
						for (int i = 0; i < 500; i++) {
							String otherCsv = _exportCsv(ddmStructure);

							if (!otherCsv.equals(csv)) {
								return otherCsv;
							}
						}

						return csv;
					}));
		}

		executorService.shutdown();

		for (Map.Entry<String, Future<String>> entry : futures.entrySet()) {
			assertEquals(entry.getKey(), entry.getValue().get());
		}
	}

	/**
	 * Exports site 100's articles of one structure as CSV in en_US with only the ArticleId field
	 * passed, using the same arguments on every call so runs compare.
	 */
	private String _exportCsv(DDMStructure ddmStructure) {
		return new String(
			ExportUtil.doExportArticles(
				GroupLocalServiceUtil.fetchGroup(100), ddmStructure, false,
				new String[] {"ArticleId"}, ExportType.csv, LocaleUtil.US,
				TimeZone.getDefault(), -1, -1),
			StandardCharsets.UTF_8);
	}

	/**
	 * Gives ExportUtil a PortletRequest whose getAttribute returns one en_US ThemeDisplay for any
	 * name, plus site 100's exports folder, and returns the name of the entry it matches.
	 */
	private String _getExportFileEntryName(
			Class<?> clazz, ExportType exportType, long calendarId,
			long structureId)
		throws Exception {

		ThemeDisplay themeDisplay = new ThemeDisplay();

		themeDisplay.setLocale(LocaleUtil.US);

		PortletRequest portletRequest = Beans.of(
			PortletRequest.class, null,
			new Object() {

				public Object getAttribute(String name) {
					return themeDisplay;
				}

			});

		Repository repository = PortletFileRepositoryUtil.getPortletRepository(
			100, PORTLET_ID);

		Folder folder = PortletFileRepositoryUtil.getPortletFolder(
			repository.getRepositoryId(), 0, "exports");

		return ExportUtil.getExportFileEntry(
			portletRequest, PORTLET_ID, 100, 1, clazz.getName(), exportType,
			calendarId, DDMStructureLocalServiceUtil.fetchDDMStructure(structureId),
			true, true, repository, folder
		).getFileName();
	}

}
