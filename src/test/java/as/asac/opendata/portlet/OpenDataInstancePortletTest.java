/*
 * Calls the portlet's export resource through the shared test host and checks the files it writes.
 * The checks cover which columns and rows each format carries, coordinate order in KML, the
 * captcha check that hands out a download URL, and that Excel output leaves no Apache POI
 * temporary files behind. Every export goes through _export. It maps a short class name to the
 * full model class name, adds robots=nofollow and groupId=100, and reads the written file back as
 * UTF-8 text.
 */
package as.asac.opendata.portlet;

import static as.asac.opendata.OpenDataTestHost.file;
import static as.asac.opendata.OpenDataTestHost.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import as.asac.opendata.constants.AgreementsEventsEnumExcel;

import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.json.JSONObject;

import org.junit.jupiter.api.Test;

public class OpenDataInstancePortletTest {

	@Test
	public void testCalendarAndArticleKmlPutLongitudeFirst() throws Exception {

		// a booking south of the equator is placed too

		String kml = _export("CalendarBooking calendarId=31", "kml", "Agenda.kml");

		assertTrue(kml.contains("Placemark id=\"71\""));
		// KML writes longitude first, so 20.25 comes before 10.5; the CSV further down gives the
		// same place as 10.5,20.25.
		assertTrue(kml.contains("coordinates>20.25,10.5</"));
		assertTrue(kml.contains("address>Main square</"));
		assertTrue(kml.contains("coordinates>20.25,-3.5</"));

		kml = _export("JournalArticle structureId=12", "kml", "Places.kml");

		assertTrue(kml.contains("Placemark id=\"A2\""));
		assertTrue(kml.contains("coordinates>20.25,10.5</"));
	}

	@Test
	public void testCheckCaptchaUrlAnswersTheExportURLForTheRightText()
		throws Exception {

		run("build 100");

		// Fetching the captcha image stores its text in the session, which is read back next so
		// the check can be answered correctly.
		assertTrue(run("resource captchaURL").startsWith("file: captchaURL.png\t"));

		String captchaText = (String)PortalUtil.getHttpServletRequest(
			null
		).getSession(
		).getAttribute(
			WebKeys.CAPTCHA_TEXT
		);

		String check =
			"resource checkCaptchaUrl robots=nofollow groupId=100 " +
				"className=com.liferay.journal.model.JournalArticle " +
					"structureId=11 type=csv captchaText=";

		String url = run(check + captchaText);

		assertTrue(
			url.matches(
				"text: http://portal.test/documents/portlet_file_entry/100/" +
					"public-notices-csv/[-0-9a-f]+\n"),
			url);
		assertEquals("text: 0\n", run(check + "wrong"));

		// without the built file, the URL of the export resource

		run("remove 100");

		url = run(check + captchaText);

		assertTrue(url.contains("p_p_resource_id=export"), url);
	}

	@Test
	public void testExportSendsEachFormatWithTheSelectedColumns()
		throws Exception {

		// articles: the columns the preferences select, labels, hidden fields left out; the
		// Excel exports leave no temporary files behind

		long poiFilesCount = _countPoiFiles();

		_export("JournalArticle structureId=11", "excel", "Public notices.xlsx");
		_export("CalendarBooking calendarId=31", "excel", "Agenda.xlsx");
		_export("BlogsEntry", "excel", "Blog Entries.xlsx");

		assertEquals(poiFilesCount, _countPoiFiles());

		try (XSSFWorkbook xssfWorkbook = new XSSFWorkbook(
				file("Public notices.xlsx"))) {

			Sheet sheet = xssfWorkbook.getSheetAt(0);

			// Row 0 holds the column labels and row 1 the first article's values, in the order the
			// preferences select.
			assertEquals(List.of("Title", "Heading"), _cells(sheet.getRow(0)));
			assertEquals(List.of("Notice one", "Water cut"), _cells(sheet.getRow(1)));
		}

		String xml = _export(
			"JournalArticle structureId=11", "xml", "Public notices.xml");

		assertTrue(xml.contains("<article Title=\"Notice one\">"));
		assertTrue(xml.contains("<heading title=\"Heading\">Water cut</heading>"));
		// Hidden-field text must stay out of the XML, and out of the KML checked next.
		assertFalse(xml.contains("Do not publish"));

		String kml = _export(
			"JournalArticle structureId=11", "kml", "Public notices.kml");

		assertTrue(kml.contains("Water cut"));
		assertFalse(kml.contains("Do not publish"));

		assertEquals(
			"Title;Coordinates\nStreet Fair;10.5,20.25\nRegatta;-3.5,20.25\n",
			_export("CalendarBooking calendarId=31", "csv", "Agenda.csv"));

		// blog entries: approved only

		JSONObject blogEntry = new JSONObject(
			_export("BlogsEntry", "json", "Blog Entries.json")
		).getJSONObject(
			"BlogEntries"
		).getJSONObject(
			"BlogEntry"
		);

		assertEquals("Open data is here", blogEntry.getString("Title"));

		// a semicolon or a line break in a value keeps the CSV row and its columns

		_assertColumns(_export("BlogsEntry", "csv", "Blog Entries.csv"), 2, 7);

		// an admin in the configuration gets every column

		List<String> titles = new ArrayList<>();

		// Builds the expected header from every AgreementsEventsEnumExcel title in declaration
		// order, later joined with semicolons.
		for (AgreementsEventsEnumExcel agreement :
				AgreementsEventsEnumExcel.values()) {

			titles.add(agreement.title);
		}

		String csv = _export(
			"CalendarBooking calendarId=31 admin=true isConfig=true", "csv",
			"Agenda.csv");

		assertEquals(StringUtil.merge(titles, ";"), csv.split("\n")[0]);

		// Three lines, a header plus two bookings, each with as many cells as there are titles.
		_assertColumns(csv, 3, titles.size());

		// a visitor without isConfig, or a request without robots=nofollow, gets the selection

		assertTrue(
			_export(
				"CalendarBooking calendarId=31 isConfig=true", "csv",
				"Agenda.csv"
			).startsWith(
				"Title;Coordinates\n"
			));
		// Without robots=nofollow the resource prints nothing and writes no file.
		assertEquals(
			"",
			run(
				"resource export groupId=100 className=" +
					"com.liferay.blogs.model.BlogsEntry type=csv"));
	}

	/**
	 * Splits on semicolons with limit -1 so trailing empty cells still count; a value that broke
	 * its row or added a separator would change the line or cell count.
	 */
	private void _assertColumns(String csv, int rows, int columns) {
		String[] lines = csv.split("\n");

		assertEquals(rows, lines.length, csv);

		for (String line : lines) {
			assertEquals(columns, line.split(";", -1).length, line);
		}
	}

	private List<String> _cells(Row row) {
		List<String> cells = new ArrayList<>();

		row.forEach(cell -> cells.add(cell.getStringCellValue()));

		return cells;
	}

	/**
	 * Counts entries in the JVM temp directory's poifiles folder, where POI keeps temporary files.
	 * A missing folder counts as 0, so the before and after counts still compare.
	 */
	private long _countPoiFiles() {
		String[] fileNames = new File(
			System.getProperty("java.io.tmpdir"), "poifiles"
		).list();

		return (fileNames == null) ? 0 : fileNames.length;
	}

	/**
	 * The first word of parameters is the short class name, and anything after the first space is
	 * passed through unchanged. It fails unless the host reports writing fileName, then returns
	 * that file's content.
	 */
	private String _export(String parameters, String type, String fileName)
		throws Exception {

		String[] className = parameters.split(" ", 2);

		String output = run(
			"resource export robots=nofollow groupId=100 type=" + type +
				" className=" + _CLASS_NAMES.get(className[0]) +
					((className.length > 1) ? " " + className[1] : ""));

		assertTrue(output.startsWith("file: " + fileName + "\t"), output);

		return new String(
			Files.readAllBytes(file(fileName).toPath()),
			StandardCharsets.UTF_8);
	}

	private static final java.util.Map<String, String> _CLASS_NAMES =
		java.util.Map.of(
			"BlogsEntry", "com.liferay.blogs.model.BlogsEntry",
			"CalendarBooking", "com.liferay.calendar.model.CalendarBooking",
			"JournalArticle", "com.liferay.journal.model.JournalArticle");

}
