/*
 * Turns Liferay web content, blog entries and calendar bookings into downloadable open-data files,
 * and builds the links that point at those files. doExport reads portlet preferences and request
 * parameters, picks a content branch by class name, and streams the bytes back as an attachment.
 * For web content, doExportArticles loads the articles of one structure and chooses a writer: CSV,
 * Windows CSV, XLSX (written as CSV first and then converted), XML, JSON (built from that same
 * XML), KML or sitemap. The group type setting "<structureId>[openDataHiddenFields]" splits
 * structure fields into visible and hidden lists, and every writer honours it. The
 * getExportFileURL overloads and getExportFileEntry rebuild the same file names to find files
 * already stored in the portlet repository.
 */
package as.asac.opendata.util;

import as.asac.opendata.constants.Agreements;
import as.asac.opendata.constants.AgreementsEnumExcel;
import as.asac.opendata.constants.AgreementsEventsEnumExcel;
import as.asac.opendata.constants.ExportType;
import as.asac.opendata.constants.OpenDataPortletKeys;
import as.asac.opendata.export.json.JSONObject;
import as.asac.opendata.export.json.XML;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.blogs.model.BlogsEntry;
import com.liferay.calendar.model.Calendar;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMForm;
import com.liferay.dynamic.data.mapping.model.DDMFormField;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.model.Repository;
import com.liferay.portal.kernel.portlet.LiferayPortletURL;
import com.liferay.portal.kernel.portlet.LiferayWindowState;
import com.liferay.portal.kernel.portlet.PortletURLFactoryUtil;
import com.liferay.portal.kernel.portletfilerepository.PortletFileRepositoryUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutSetLocalServiceUtil;
import com.liferay.portal.kernel.servlet.ServletResponseUtil;
import com.liferay.portal.kernel.templateparser.TemplateNode;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.DateUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.FriendlyURLNormalizerUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HtmlParserUtil;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.HttpComponentsUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringBundler;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.xml.Attribute;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.DocumentException;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.Node;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import de.micromata.opengis.kml.v_2_2_0.Coordinate;
import de.micromata.opengis.kml.v_2_2_0.Data;
import de.micromata.opengis.kml.v_2_2_0.ExtendedData;
import de.micromata.opengis.kml.v_2_2_0.Kml;
import de.micromata.opengis.kml.v_2_2_0.KmlFactory;
import de.micromata.opengis.kml.v_2_2_0.Placemark;
import de.micromata.opengis.kml.v_2_2_0.Point;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

@SuppressWarnings({ "resource", "deprecation" })
public class ExportUtil {
	
	private static Log log = LogFactoryUtil.getLog(ExportUtil.class);
	
	/**
	 * Tipos de datos de campo que se exportan.
	 */
	private static final String[] types = new String[] { "string", "html", "number", "image", "document-library",
			"boolean", "list", "multi-list", "link-to-page", "date" };

	/**
	 * Extension de los ficheros de exportacion.
	 */
	public static final String FILE_EXTN = ".xlsx";

	/**
	 * Nombre de los ficheros de exportacion.
	 */
	public static final String FILE_NAME = "EXCEL_DATA";
	
	// Holds the same text as FILE_NAME.
	public static final String FORMATS = "EXCEL_DATA";
	
	// Column separator for both CSV writers. doExportExcell splits lines on a literal ";", so the
	// two must stay equal.
	public static final char FILE_DELIMITER = ';';
	
	/**
	 * Datos del articulo en Map.
	 */
	private static Map<String, List<String>> article;

	/**
	 * Cuando se realiza la exportacion.
	 * 
	 * @param request
	 * @param response
	 * @param themeDisplay
	 */
	public static void doExport(ResourceRequest request, ResourceResponse response, ThemeDisplay themeDisplay) {

		// Entry point of the "export" resource request that getExportFileURL links to. The "type"
		// parameter must hold an ExportType constant name. valueOf is called before the try, so a
		// missing or unknown value throws out of this method rather than being logged. If the
		// requested group cannot be found, or any branch fails, the error is only logged and no
		// file is sent.
		HttpServletRequest httpRequest = PortalUtil.getHttpServletRequest(request);
		HttpServletResponse httpResponse = PortalUtil.getHttpServletResponse(response);

		Locale locale = themeDisplay.getLocale();
		Group scopeGroup = themeDisplay.getScopeGroup();
		long companyId = themeDisplay.getCompanyId();
		long scopeGroupId = themeDisplay.getScopeGroupId();

		TimeZone timeZone = themeDisplay.getTimeZone();
		PermissionChecker permissionChecker = themeDisplay.getPermissionChecker();

		// Parametros de configuracion del portlet
		PortletPreferences preferences = request.getPreferences();
		// Both flags default to false when the preference is absent. Agreement and event-agreement
		// lists come from comma-separated preference values.
		boolean showStructureDescription = GetterUtil.getBoolean(preferences.getValue("showStructureDescription", "false"));
		boolean friendlyExportFormat = GetterUtil.getBoolean(preferences.getValue("friendlyExportFormat", "false"));
		String[] agreementsSelected = StringUtil.split(preferences.getValue("selectedAgreementsIds", ""));
		String[] selectedEventsAgreements = StringUtil.split(preferences.getValue("selectedEventsAgreementsIds", ""));

		// Parametros 
		long groupId = ParamUtil.getLong(request, "groupId");
		// className picks the export branch below. structureId is only used for web content and
		// calendarId only for bookings.
		String className = ParamUtil.getString(request, "className");
		long structureId = ParamUtil.getLong(request, "structureId");
		long calendarId = ParamUtil.getLong(request, "calendarId");
		// The parameter is the enum constant name, which getExportFileURL writes with
		// exportType.name(). It is not the lowercase exportType.name field that the format
		// switches compare against.
		ExportType exportType = ExportType.valueOf(ParamUtil.getString(request, "type"));
		boolean isConfig = ParamUtil.getBoolean(request, "isConfig");

		Group group = scopeGroup;
		
		// Either company admin or admin of the current scope group qualifies.
		boolean isAdmin = permissionChecker.isCompanyAdmin(companyId) || permissionChecker.isGroupAdmin(scopeGroupId);
		
		// Opened from the configuration pop-up by an admin: every agreement title of both enums is
		// exported, replacing the portlet's saved selection. Non-admins keep the saved selection
		// even with isConfig set.
		if(isConfig && isAdmin ) {
			agreementsSelected = new String[0];
			AgreementsEnumExcel[] agreements = AgreementsEnumExcel.values();
			for(AgreementsEnumExcel agreement: agreements) {
				String key = agreement.title;
				agreementsSelected = ArrayUtil.append(agreementsSelected, key);
			}
			selectedEventsAgreements = new String[0];
			AgreementsEventsEnumExcel[] agreementsEvents = AgreementsEventsEnumExcel.values();
			for(AgreementsEventsEnumExcel agreementsEvent: agreementsEvents) {
				String key = agreementsEvent.title;
				selectedEventsAgreements = ArrayUtil.append(selectedEventsAgreements, key);
			}
		}
		
		if (log.isTraceEnabled()) {
			log.trace("showStructureDescription: " + showStructureDescription);
			log.trace("friendlyExportFormat: " + friendlyExportFormat);
			log.trace("agreementsSelected: " + agreementsSelected);
			log.trace("groupId: " + groupId);
			log.trace("structureId: " + structureId);
			log.trace("calendarId: " + calendarId);
			log.trace("className: " + className);
			log.trace("exportType: " + exportType);
		}

		try {
			
			// Content can be exported from a group other than the page's scope group. An unknown
			// groupId throws here and reaches the generic catch, so nothing is written to the
			// response.
			if (!Objects.equals(scopeGroupId, groupId)) {
				group = GroupLocalServiceUtil.fetchGroup(groupId);
				if(Validator.isNull(group)) {
					throw new Exception();
				}
			}
			
			// Sitemaps get the compound extension "sitemap.xml", so a structure named "Museos"
			// becomes "Museos.sitemap.xml". The same rule is repeated in getExportFileURL and
			// getExportFileEntry so the stored names match.
			String extension = exportType.extension;
			
			if(Objects.equals(exportType.name, "sitemap")) {
				extension = "sitemap.xml";
			}
			
			// Fallback result. An unmatched class name, or a missing structure or calendar, sends
			// an empty file named after the translated class name.
			byte[] bytes = new byte[0];
			// Default name, overwritten by each branch that finds its source.
			String fileName = LanguageUtil.get(locale, className) + "." +  extension;
			
			// Each case label is the fully qualified class name the link passes, so renaming a
			// model class would drop into default.
			switch (className) {
			case "com.liferay.journal.model.JournalArticle":
				// When the structure is missing the empty default bytes and the translated
				// class-name file name are kept.
				DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(structureId);
				if (Validator.isNotNull(ddmStructure)) {
					log.info("Generando export estructura: " + "{ddmStructure: " + ddmStructure.getName(locale) + "}");
					// ALL_POS for start and end means every matching article is exported in one
					// pass.
					bytes = doExportArticles(group, ddmStructure, friendlyExportFormat, agreementsSelected, exportType, locale, timeZone, QueryUtil.ALL_POS, QueryUtil.ALL_POS);
					// The description is only used when the flag is set and it is non-empty.
					// cleanFileName is applied to the description only, not to the structure name.
					fileName = showStructureDescription && Validator.isNotNull(ddmStructure.getDescription(locale)) ? cleanFileName(ddmStructure.getDescription(locale)) : ddmStructure.getName(locale);
					fileName = fileName + "." +  extension;
				}
				break;
			case "com.liferay.blogs.model.BlogsEntry":
				log.info("Generando export blogs");
				// Blogs ignore the structure and calendar parameters and get a translated file
				// name.
				bytes = BlogsEntryUtil.doExportBlogEntries(group, exportType, locale, timeZone, QueryUtil.ALL_POS, QueryUtil.ALL_POS);
				fileName = LanguageUtil.get(httpRequest, "blogs-entries") + "." +  extension;
				break;
			case "com.liferay.calendar.model.CalendarBooking":
				Calendar calendar = CalendarLocalServiceUtil.fetchCalendar(calendarId);
				if (Validator.isNotNull(calendar)) {
					log.info("Generando calendario: " + "{calendar: " + calendar.getName(locale) + "}");
					// Calendar bookings use the event agreement selection, not the article one.
					bytes = CalendarBookingUtil.doExportCalendarBookings(group, calendarId, exportType, selectedEventsAgreements, locale, timeZone, QueryUtil.ALL_POS, QueryUtil.ALL_POS);
					// The file is named in the portal default locale rather than the request
					// locale, matching getExportFileEntry.
					fileName = calendar.getName(LocaleUtil.getDefault()) + "." + extension;
				}
				break;
			default:
				break;
			}

			// doExportArticles returns null when there are no articles or no visible fields. An
			// empty file is sent instead.
			if (Validator.isNull(bytes)) {
				bytes = new byte[0];
			}

			log.trace("bytes: " + bytes.length);
			
			InputStream is = new ByteArrayInputStream(bytes);
			// The content type is derived from the file name's extension.
			String contentType = MimeTypesUtil.getContentType(fileName);

			// Sends the bytes as a download. Checked failures are logged and never reach the
			// client.
			ServletResponseUtil.sendFile(httpRequest, httpResponse, fileName, is, contentType);

		} catch (SystemException e) {
			log.error(e);
		} catch (IOException e) {
			log.error(e);
		} catch (Exception e) {
			log.error(e);
		}

	}

	/**
	 * 
	 * @param group
	 * @param ddmStructure
	 * @param friendlyExportFormat
	 * @param selectedAgreements
	 * @param exportType
	 * @param locale
	 * @param timeZone
	 * @param start
	 * @param end
	 * @return
	 */
	public static byte[] doExportArticles(Group group, DDMStructure ddmStructure, boolean friendlyExportFormat, String[] selectedAgreements,
			ExportType exportType, Locale locale, TimeZone timeZone, int start, int end) {
		// Returns null unless the structure has at least one article and at least one visible
		// field, and also for an unknown format. doExport turns that null into an empty file.
		long groupId = group.getGroupId();
		byte[] bytes = null;
		List<JournalArticle> articles = JournalArticleUtil.getJournalArticlesByStructureId(new long[] { groupId },
				ddmStructure.getStructureId(), start, end);
		
		if (Validator.isNotNull(articles) && articles.size() > 0) {

			// The visible fields drive the CSV and Excel columns. The hidden ones are removed from
			// the XML, JSON and KML content, which start from each article's whole content
			// document.
			List<DDMFormField> ddmFormFields = getDDMFormFieldsFilterByHiddenFields(group, ddmStructure);
			if (Validator.isNotNull(ddmFormFields) && ddmFormFields.size() > 0) {
				
				List<DDMFormField> ddmFormFieldsHidden = getHiddenFields(group, ddmStructure);
				
				try {
					
					if (log.isTraceEnabled()) {
						log.trace("-------- Generate FILE  [START]-------------");
						log.trace("type: " + exportType);
						log.trace("type value: " + exportType.name());
					}
					
					// Switches on the enum's name field, whose values are the lowercase format
					// keys listed here. A format without a case leaves bytes null.
					switch (exportType.name) {
			           case "excel": 
			        	   // Excel is produced in two steps: UTF-8 CSV bytes are written to a
			        	   // temporary file, which doExportExcell then reads line by line into a
			        	   // workbook. The temporary file is deleted right after conversion.
			        	   bytes = doExportCsv(groupId, ddmStructure.getName(locale), articles, ddmFormFields, friendlyExportFormat, selectedAgreements, locale, timeZone);
			        	   File csvFile = FileUtil.createTempFile(bytes);
			        	   bytes = doExportExcell(csvFile);
			        	   csvFile.delete();
			        	   break;
			           case "xml":
			        	   bytes = doExportXml(ddmStructure.getName(locale), articles, ddmFormFieldsHidden, friendlyExportFormat, selectedAgreements, locale, timeZone);
			               break;
			           case "json":
			        	   bytes = doExportJson(ddmStructure.getName(locale), articles, ddmFormFieldsHidden, friendlyExportFormat, selectedAgreements, locale, timeZone);
			               break;
			           case "csv":
			        	   // Same columns as the Excel path, but the bytes are encoded as
			        	   // Windows-1252.
			        	   bytes = doExportCsvWindows(groupId, ddmStructure.getName(locale), articles, ddmFormFields, friendlyExportFormat, selectedAgreements, locale, timeZone);
			               break; 
			           case "kml":
			        	   bytes = doExportKml(ddmStructure.getName(locale), articles, ddmFormFieldsHidden, selectedAgreements, locale, timeZone);
			               break;
			           case "sitemap":
			        	   // The sitemap needs the group id to list the group's available locales
			        	   // for alternate links.
			        	   bytes = doExportSiteMap(groupId, ddmStructure.getName(locale), articles, ddmFormFieldsHidden, selectedAgreements, locale, timeZone);
			         	break;
			           default: 
			        	   log.trace("default");
			           	break; 
					}
					
					log.trace("-------- Generate FILE  [END]-------------");
					
				} catch (ParserConfigurationException e) {
					log.error(e);
				} catch (IOException e) {
					log.error(e);
				}
				
			} else {
				// Only logs the count. The method then returns null.
				log.trace("DDMFormFields size: " + (Validator.isNotNull(ddmFormFields) ? ddmFormFields.size() : 0));
			}
		}
		
		
		return bytes;
	}

	/**
	 * 
	 * @param csvFile
	 * @return xlsx file
	 */
	public static byte[] doExportExcell(File csvFile) {
		// Converts the ";"-separated UTF-8 file built by doExportCsv into a one-sheet XLSX. Row 0
		// is the header. On any failure during reading or writing it logs and returns null.
		log.trace("doExportExcell");	
		log.trace("csvFile: " + csvFile.length());
		byte[] bytes = null;
		SXSSFSheet sheet = null;
		Workbook workBook = null;
		ByteArrayOutputStream baos = null;
		try {

			// SXSSF streams rows to temporary files instead of keeping the whole sheet in memory.
			// dispose in the finally block deletes those files.
			workBook = new SXSSFWorkbook();
			sheet = (SXSSFSheet) workBook.createSheet("Sheet");
			int rowNum = 0;
			// Reads with UTF-8 because doExportCsv encodes its output that way.
			BufferedReader br = new BufferedReader(new FileReader(csvFile, StandardCharsets.UTF_8));
	
			// Two styles: bold for every header cell, and bold, italic, underlined dark blue for
			// header cells that name an agreement column.
			CellStyle styleBold = workBook.createCellStyle();
			CellStyle styleBoldItalic = workBook.createCellStyle();
			
			Font boldFont = workBook.createFont();
			Font boldItalicFont = workBook.createFont();
			
		    boldFont.setBold(true);
		    boldItalicFont.setBold(true);
		    
		    boldItalicFont.setItalic(true);
		    boldItalicFont.setUnderline(Font.U_SINGLE);
		    boldItalicFont.setColor(HSSFColor.HSSFColorPredefined.DARK_BLUE.getIndex());
		    
		    styleBold.setFont(boldFont);
		    styleBoldItalic.setFont(boldItalicFont);
	
			try {
				// Each CSV line becomes one row in file order, and each ";"-separated value
				// becomes one string cell. No numbers or dates are typed.
				for (String line = br.readLine(); line != null; line = br.readLine()) {
							
					// Captured before rowNum is incremented, so only the first line is treated as
					// the header.
					boolean isHeader = rowNum == 0;
					Row row = sheet.createRow(rowNum++);
					// Correct splitting relies on the CSV writers having replaced ";" with ","
					// inside every value.
					String[] values = StringUtil.split(line, ";");
					for (int i = 0; i < values.length; i++) {
	
						Cell cell = row.createCell(i);
						String value = values[i];
						if(isHeader) {
							log.trace("header: " + value);
							cell.setCellStyle(styleBold);
							// Header cells listed in Agreements.agreements get the second style,
							// replacing the plain bold one.
							if(ArrayUtil.contains(Agreements.agreements, value)) {
								cell.setCellStyle(styleBoldItalic);
							}
						}
						cell.setCellValue(value);
					}
				}
				
			} finally {
				// The reader is closed even if building a row fails.
				br.close();
			}
	
			// Write workbook to byte Stream
			baos = new ByteArrayOutputStream();
			
			// Serialises the workbook into memory so the caller receives plain bytes.
			workBook.write(baos);
			bytes = baos.toByteArray();
			
			
		} catch (Exception exObj) {
	
			log.error("Exception In convertCsvToXls() Method?=  " + exObj);
	
		} finally {
			// Disposes the streaming workbook's temporary files, then closes the workbook and the
			// byte stream. Close failures are only logged.
			try {
	
				((SXSSFWorkbook) workBook).dispose();
				workBook.close();
				baos.close();
				
			} catch (IOException ioExObj) {
	
				log.error("Exception While Closing I/O Objects In convertCsvToXls() Method?=  " + ioExObj);
				
			} catch (Exception e) {
				log.error(e);
			}
		}
		return bytes;
	}

	
	/**
	 * Exportacion a CSV.
	 * 
	 * @param groupId
	 * @param structureName
	 * @param articles
	 * @param ddFormFields
	 * @param friendlyExportFormat
	 * @param selectedAgreements
	 * @param locale
	 * @param timeZone
	 * @return
	 * @throws IOException
	 * @throws ParserConfigurationException
	 */
	@SuppressWarnings("unused")
	private static byte[] doExportCsv(long groupId, String structureName, List<JournalArticle> articles,
			List<DDMFormField> ddFormFields, boolean friendlyExportFormat, String[] selectedAgreements, Locale locale, TimeZone timeZone) throws IOException, ParserConfigurationException {

		// Builds a ";"-separated text with a header row and one row per article. Agreement columns
		// come first, in the selection order, followed by the structure fields whose data type is
		// listed in types. Rows come from getArticlesFieldsValues, a HashMap keyed by articleId,
		// so row order does not follow the article list. Articles sharing an articleId collapse
		// into one row.
		log.trace("doExportCsv");

		// Parses each article's content in the request locale into field name to value list.
		Map<String, Map<String, List<String>>> entries = getArticlesFieldsValues(articles, locale);

		StringBundler sb = new StringBundler();

		// Header
		for (String selectedAgreement : selectedAgreements) {
			// Agreement titles are written as they are in the header, whatever
			// friendlyExportFormat says.
			sb.append(selectedAgreement);
			sb.append(FILE_DELIMITER);
		}
		// Header and body apply the same type filter to the same field list, so each body value
		// lines up under its header name.
		for (DDMFormField ddFormField : ddFormFields) {
			String name = ddFormField.getName();
			if (friendlyExportFormat) {
				name = ddFormField.getLabel().getString(locale);
			}
			String type = ddFormField.getDataType();
			// Field types outside types (for example separators) get no column.
			if (!ArrayUtil.contains(types, type)) {
				continue;
			}
			sb.append(name);
			sb.append(FILE_DELIMITER);
		}
		// Removes the trailing delimiter written after the last column before ending the line.
		sb.setIndex(sb.index() - 1);
		sb.append("\n");

		// Body
		int total = entries.size();
		// Only feeds the progress figure in the debug log.
		int cur = 0;
		for (Entry<String, Map<String, List<String>>> entry : entries.entrySet()) {
			String articleId = entry.getKey();
			Map<String, List<String>> line = entry.getValue();
			// Looks the article up again by group and articleId to get its metadata. When that
			// lookup returns null the whole row is skipped.
			JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchArticle(groupId, articleId);
			if (Validator.isNotNull(journalArticle)) {
				log.debug("Exportando articulo[CSV]: {articleId: " + journalArticle.getArticleId() + ", urlTitle: " + journalArticle.getUrlTitle() + "}} (" + (++cur) + " de " + total + ")");
				for (String selectedAgreement : selectedAgreements) {
					// Builds the article's full agreement map. Only the selected titles are
					// written, and a title missing from the map is appended as whatever
					// StringBundler writes for null.
					Map<String, String> articleAgreements = getArticleAgreements(journalArticle, locale, timeZone);
					sb.append(articleAgreements.get(selectedAgreement));
					sb.append(FILE_DELIMITER);
				}
				for (DDMFormField ddFormField : ddFormFields) {
					String field = ddFormField.getName();
					List<String> values = line.get(field);
					String type = ddFormField.getDataType();
					if (!ArrayUtil.contains(types, type)) {
						continue;
					}
					// Repeated values are merged with commas, HTML is reduced to text, and ";"
					// becomes ",". For example, values "Madrid" and "Sevilla; centro" become
					// "Madrid,Sevilla, centro", keeping the column count intact.
					String text = Validator.isNull(values) || values.size() == 0 ? "" : StringUtil.replace(HtmlParserUtil.extractText(StringUtil.merge(values)), ";", ",");
					sb.append(text);
					sb.append(FILE_DELIMITER);
				}
				// Trims the last delimiter of the row, as in the header.
				sb.setIndex(sb.index() - 1);
				sb.append("\n");
			}
		}
		

		String csv = sb.toString();
		log.trace("CSV: " + csv);
		
		// UTF-8 is what doExportExcell expects when it reads the temporary file back.
		return csv.getBytes("UTF-8");
	}

	
	// Produces the same header and rows as doExportCsv, but encodes them as Windows-1252.
	// Characters outside that charset are replaced by String.getBytes.
	@SuppressWarnings("unused")
	private static byte[] doExportCsvWindows(long groupId, String structureName, List<JournalArticle> articles,
			List<DDMFormField> ddFormFields, boolean friendlyExportFormat, String[] selectedAgreements, Locale locale, TimeZone timeZone) throws IOException, ParserConfigurationException {

		log.trace("doExportCsvWindows");

		// Rows come from the same HashMap, so order and duplicate rules match doExportCsv.
		Map<String, Map<String, List<String>>> entries = getArticlesFieldsValues(articles, locale);

		StringBundler sb = new StringBundler();

		// Header
		for (String selectedAgreement : selectedAgreements) {
			sb.append(selectedAgreement);
			sb.append(FILE_DELIMITER);
		}
		for (DDMFormField ddFormField : ddFormFields) {
			String name = ddFormField.getName();
			if (friendlyExportFormat) {
				name = ddFormField.getLabel().getString(locale);
			}
			String type = ddFormField.getDataType();
			if (!ArrayUtil.contains(types, type)) {
				continue;
			}
			sb.append(name);
			sb.append(FILE_DELIMITER);
		}
		sb.setIndex(sb.index() - 1);
		sb.append("\n");

		// Body
		int total = entries.size();
		int cur = 1;
		for (Entry<String, Map<String, List<String>>> entry : entries.entrySet()) {
			String articleId = entry.getKey();
			Map<String, List<String>> line = entry.getValue();
			JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchArticle(groupId, articleId);
			if (Validator.isNotNull(journalArticle)) {
				log.debug("Exportando articulo[CSV]: {articleId: " + journalArticle.getArticleId() + ", urlTitle: " + journalArticle.getUrlTitle() + "}} (" + (++cur) + " de " + total + ")");
				for (String selectedAgreement : selectedAgreements) {
					Map<String, String> articleAgreements = getArticleAgreements(journalArticle, locale, timeZone);
					sb.append(articleAgreements.get(selectedAgreement));
					sb.append(FILE_DELIMITER);
				}
				for (DDMFormField ddFormField : ddFormFields) {
					String field = ddFormField.getName();
					List<String> values = line.get(field);
					String type = ddFormField.getDataType();
					if (!ArrayUtil.contains(types, type)) {
						continue;
					}
					String text = Validator.isNull(values) || values.size() == 0 ? "" : StringUtil.replace(HtmlParserUtil.extractText(StringUtil.merge(values)), ";", ",");
					sb.append(text);
					sb.append(FILE_DELIMITER);
				}
				sb.setIndex(sb.index() - 1);
				sb.append("\n");
			}
		}

		String csv = sb.toString();
		log.trace("CSV: " + csv);

		// Encoding is the only difference from doExportCsv's output.
		return csv.getBytes("Windows-1252");
	}
	
	// Builds the same element tree as doExportXml, serialises it to text and converts that XML
	// text to JSON. Element and attribute names become object keys, and the result is printed with
	// four-space indentation in UTF-8.
	@SuppressWarnings("unused")
	private static byte[] doExportJson(String structureName, List<JournalArticle> articles, List<DDMFormField> ddmFormFieldsHidden, boolean friendlyExportFormat, String[] selectedAgreements,
			Locale locale, TimeZone timeZone) throws IOException, ParserConfigurationException {
		
		// Build XML from articles
		Element articlesXML = _buildJournalArticlesXML(articles, ddmFormFieldsHidden, friendlyExportFormat, selectedAgreements, locale, timeZone);

		// Wrapping the articles element in a document lets asXML serialise the whole tree as one
		// string.
		Document resultadosXMLDoc = SAXReaderUtil.createDocument(articlesXML);

		// The JSON converter takes XML text, not the element tree.
		String resultadosXMLDocString = resultadosXMLDoc.asXML();

		// Conversion xml a json
		JSONObject xmlJSONObj = XML.toJSONObject(resultadosXMLDocString);
		
		// indentFactor - The number of spaces to add to each level of indentation
		String jsonPrettyPrintString = xmlJSONObj.toString(4);

		// Encoded as UTF-8 whatever the locale.
		return jsonPrettyPrintString.getBytes(StandardCharsets.UTF_8);
	}

	// Produces an XML document with one article element per parsed article, built by
	// _buildJournalArticlesXML. Selected agreements appear as attributes, hidden fields are
	// removed and each dynamic element is renamed after its field.
	@SuppressWarnings("unused")
	private static byte[] doExportXml(String structureName, List<JournalArticle> articles, List<DDMFormField> ddmFormFieldsHidden, boolean friendlyExportFormat, String[] selectedAgreements,
			Locale locale, TimeZone timeZone) throws IOException, ParserConfigurationException {

		// Build XML from articles
		Element articlesXML = _buildJournalArticlesXML(articles, ddmFormFieldsHidden, friendlyExportFormat, selectedAgreements, locale, timeZone);

		// The articles element becomes the document root.
		Document resultadosXMLDoc = SAXReaderUtil.createDocument(articlesXML);

		// Serialising the cleaned tree can leave whitespace-only lines where elements were
		// removed.
		String xml = resultadosXMLDoc.asXML();

		// Saltos de lineas vacios
		try {
			// Multiline mode makes ^ and $ match at each line, so every run of whitespace-only
			// lines and its line breaks is deleted. If the regex fails, the unmodified XML is
			// kept.
			xml = xml.replaceAll("(?m)(^\\s*$\\r?\\n)+", "");					
		} catch (Exception e) {
			log.error(e);
		}
		
		// Returned in UTF-8.
		return xml.getBytes(StandardCharsets.UTF_8);
	}	
	
	/**
	 * Exportacion a sitemap.
	 * 
	 * @param groupId
	 * @param structureName
	 * @param articles
	 * @param ddmFormFieldsHidden
	 * @param selectedAgreements
	 * @param locale
	 * @param timeZone
	 * @return
	 * @throws IOException
	 * @throws ParserConfigurationException
	 */
	private static byte[] doExportSiteMap(long groupId, String structureName, List<JournalArticle> articles,
			List<DDMFormField> ddmFormFieldsHidden, String[] selectedAgreements, Locale locale, TimeZone timeZone)
			throws IOException, ParserConfigurationException {

		// Lastmod values use the ISO 8601 format provided by DateUtil.
		DateFormat iso8601DateFormat = DateUtil.getISO8601Format();
		
		// Creates a document declared as UTF-8, matching the byte encoding used on return.
		Document document = SAXReaderUtil.createDocument("UTF-8");
		
		// The urlset root carries the sitemap namespace plus the XHTML namespace used by the
		// alternate-language links.
		Element articlesXML = document.addElement("urlset");
		articlesXML.addAttribute("xmlns", "http://www.sitemaps.org/schemas/sitemap/0.9");
		articlesXML.addAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");

		articlesXML.addAttribute("xsi:schemaLocation",
				"http://www.w3.org/1999/xhtml http://www.w3.org/2002/08/xhtml/xhtml1-strict.xsd");
		articlesXML.addAttribute("xmlns:xhtml", "http://www.w3.org/1999/xhtml");

		// Copies the group's available locales once so every URL entry lists the same alternates.
		List<Locale> groupAvailableLocales = new ArrayList<Locale>();
		for (Locale availableLocale : LanguageUtil.getAvailableLocales(groupId)) {
			groupAvailableLocales.add(availableLocale);
		}

		// total and cur only feed the debug progress log.
		int total = articles.size();
		int cur = 1;

		// Only articles linked to a page through layoutUuid are listed. The same filter is
		// repeated in doExportSiteMapCount and doExportSiteMapExists, so all three must be changed
		// together.
		for (JournalArticle article : articles) {

			log.debug("Exportando articulo[SITEMAP]: {articleId: " + article.getArticleId() + ", urlTitle: "
					+ article.getUrlTitle() + "}} (" + (++cur) + " de " + total + ")");

			if (Validator.isNotNull(article.getLayoutUuid())) {

				// false means only public pages of the article's own group are searched.
				Layout layout = LayoutLocalServiceUtil.fetchLayout(article.getLayoutUuid(), article.getGroupId(), false);

				// Missing or hidden pages produce no url entry.
				if (Validator.isNotNull(layout) && !layout.isHidden()) {

					Element articleElement = articlesXML.addElement("url");

					// The loc URL uses the request locale.
					String url = JournalArticleUtil.getArticleFullURL(article, locale);

					// When the page's layoutStyle type setting is "detail", the page URL in the
					// default locale replaces the article URL.
					if (Objects.equals(layout.getTypeSettingsProperty("layoutStyle"), "detail")) {
						url = LayoutUtil.getLayoutFullURLByLayout(layout, LocaleUtil.getDefault());
					}

					Element loc = articleElement.addElement("loc");
					loc.addText(url);

					Element lastmod = articleElement.addElement("lastmod");
					// lastmod comes from the article's modified date.
					lastmod.addText(iso8601DateFormat.format(article.getModifiedDate()));

					// changefreq is written only when the page has a sitemap-changefreq type
					// setting, and its value is copied as it is.
					if (Validator.isNotNull(layout.getTypeSettingsProperty("sitemap-changefreq"))) {
						Element changefreq = articleElement.addElement("changefreq");
						changefreq.addText(layout.getTypeSettingsProperty("sitemap-changefreq"));
					}

					// XHTML Links
					for (Locale groupAvailableLocale : groupAvailableLocales) {

						// One alternate link per group locale, following the same detail-page rule
						// with that locale.
						String urlLocale = JournalArticleUtil.getArticleFullURL(article, groupAvailableLocale);

						if (Objects.equals(layout.getTypeSettingsProperty("layoutStyle"), "detail")) {
							urlLocale = LayoutUtil.getLayoutFullURLByLayout(layout, groupAvailableLocale);
						}

						// The prefixed name with the XHTML namespace URI places the link in the
						// namespace declared on urlset.
						Element xhtml = articleElement.addElement("xhtml:link", "http://www.w3.org/1999/xhtml");
						xhtml.addAttribute("rel", "alternate");
						xhtml.addAttribute("hreflang", groupAvailableLocale.getLanguage());
						xhtml.addAttribute("href", urlLocale);
					}

					// A final x-default alternate points at the request-locale URL used for loc.
					Element xhtml = articleElement.addElement("xhtml:link", "http://www.w3.org/1999/xhtml");
					xhtml.addAttribute("rel", "alternate");
					xhtml.addAttribute("hreflang", "x-default");
					xhtml.addAttribute("href", url);
				}
			}
		}
		
		return document.asXML().getBytes(StandardCharsets.UTF_8);
	}
	
	// Counts the articles that doExportSiteMap would list: those whose layoutUuid resolves to a
	// public, non-hidden page of their group. The result can be zero.
	public static int doExportSiteMapCount(long groupId, long structureId) {
		
		int count = 0;
		
		List<JournalArticle> articles = JournalArticleUtil.getJournalArticlesByStructureId(new long[] { groupId },
				structureId, QueryUtil.ALL_POS, QueryUtil.ALL_POS);
		
		for (JournalArticle article : articles) {
			
			if (Validator.isNotNull(article.getLayoutUuid())) {

				Layout layout = LayoutLocalServiceUtil.fetchLayout(article.getLayoutUuid(), article.getGroupId(), false);

				if (Validator.isNotNull(layout) && !layout.isHidden()) {
					count ++;
				}
			}			
		}
		
		return count;
	}
	
	// Tells whether a sitemap would have entries. A non-zero structureId checks for at least one
	// article qualifying as in doExportSiteMap and stops at the first. Otherwise the calendar is
	// checked for a configured display page.
	public static boolean doExportSiteMapExists(long groupId, long structureId, long calendarId) {
		
		boolean flag = false;
		
		// Validator.isNotNull on a long is true for non-zero ids, so a structureId of 0 selects
		// the calendar branch.
		if(Validator.isNotNull(structureId)) {
			
			List<JournalArticle> articles = JournalArticleUtil.getJournalArticlesByStructureId(new long[] { groupId },
					structureId, QueryUtil.ALL_POS, QueryUtil.ALL_POS);
			
			for (JournalArticle article : articles) {
				
				if (Validator.isNotNull(article.getLayoutUuid())) {

					Layout layout = LayoutLocalServiceUtil.fetchLayout(article.getLayoutUuid(), article.getGroupId(), false);

					if (Validator.isNotNull(layout) && !layout.isHidden()) {
						flag = true;
						break;
					}
				}			
			}
			
		} else {
			
			// Stays empty unless a layout-set setting for this calendar is found.
			String calendarLayoutUuid = "";
			
			try {
				Calendar calendar = CalendarLocalServiceUtil.fetchCalendar(calendarId);
				if(Validator.isNotNull(calendar)) {
					
					Group calendarGroup = GroupLocalServiceUtil.fetchGroup(calendar.getGroupId());
					if(Validator.isNotNull(calendarGroup)) {
						
						// Public layout set of the calendar's group. Its settings map calendars to
						// display pages.
						LayoutSet layoutSet = LayoutSetLocalServiceUtil.fetchLayoutSet(calendar.getGroupId(), false);
						UnicodeProperties layoutSetTypeSettings = layoutSet.getSettingsProperties();
	
						Set<Entry<String, String>> setSettings = layoutSetTypeSettings.entrySet();
						
						for (Entry<String, String> entry : setSettings) {
							
							// Keys that begin with "calendar-" followed by the id are accepted.
							// When several match, the last one read wins.
							if (entry.getKey().startsWith("calendar-" + calendarId)) {
								// The page uuid is the first "|"-separated part of the value.
								String[] valueArray = StringUtil.split(entry.getValue(), "|");
								calendarLayoutUuid = valueArray[0];
							}
						}
	
						if(Validator.isNotNull(calendarLayoutUuid)) {
							// The page is looked up in the requested groupId, not in the
							// calendar's group, among public pages only.
							Layout displayLayout = LayoutLocalServiceUtil.fetchLayoutByUuidAndGroupId(calendarLayoutUuid, groupId, false);
							if(Validator.isNotNull(displayLayout)) {
								flag = true;
							}
						}
					}
				}	
			} catch (Exception e) {
				log.error(e);
			}
		}	
		
		return flag;
	}
	
	/**
	 * Exportacion a KML.
	 * 
	 * @param structureName
	 * @param articles
	 * @param ddmFormFieldsHidden
	 * @param selectedAgreements
	 * @param locale
	 * @param timeZone
	 * @return
	 * @throws IOException
	 * @throws ParserConfigurationException
	 */
	private static byte[] doExportKml(String structureName, List<JournalArticle> articles, List<DDMFormField> ddmFormFieldsHidden, String[] selectedAgreements, Locale locale, TimeZone timeZone)
			throws IOException, ParserConfigurationException {

		// Builds a KML document with one placemark per article whose content parses. Each
		// placemark carries the article's coordinates, title and description, plus its content XML
		// (hidden fields removed) as one extended data value named "content". The marshaller
		// writes formatted UTF-8 as a full document rather than a fragment.
		Kml kml = KmlFactory.createKml();

		Marshaller marshaller = null;
		try {
			marshaller = JAXBContext.newInstance(Kml.class).createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
			marshaller.setProperty(Marshaller.JAXB_FRAGMENT, false);
		} catch (PropertyException e1) {
			log.error(e1);
		} catch (JAXBException e) {
			log.error(e);
		}

		String coordinates = "";
		StringWriter sw = new StringWriter();

		de.micromata.opengis.kml.v_2_2_0.Document doc = kml.createAndSetDocument();

		int total = articles.size();
		int cur = 1;

		for (JournalArticle article : articles) {

			log.debug("Exportando articulo[KML]: {articleId: " + article.getArticleId() + ", urlTitle: "
					+ article.getUrlTitle() + "}} (" + (++cur) + " de " + total + ")");

			// Las coordenadas son propias de cada articulo
			coordinates = "";

			// Building content xml

			String xmlContent = article.getContentByLocale(LanguageUtil.getLanguageId(locale));

			// Articles whose content cannot be parsed are logged and left out of the KML.
			Document documentTemp = null;

			try {

				// XML string
				documentTemp = SAXReaderUtil.read(new StringReader(xmlContent));

				// Getting coordinate field
				List<Node> nodes = documentTemp
						.selectNodes("/root/dynamic-element[@type='ddm-geolocation']/dynamic-content");
				// When several geolocation fields have text, the last non-empty one is used.
				for (Node node : nodes) {
					if (node.getText().length() > 0) {
						coordinates = node.getText();
					}
				}
			} catch (DocumentException e) {

				log.error(e);
				continue;
			}

			// Quitamos los campos ocultos del XML
			Element articleElement = documentTemp.getRootElement();
			// The parsed content root is renamed, then serialised below as the extended data
			// value.
			articleElement.setName("ExtendedData");

			for (DDMFormField structureField : ddmFormFieldsHidden) {
				List<Node> nodes = articleElement
						.selectNodes("//*/dynamic-element[@name='" + structureField.getName() + "']");
				for (Node node : nodes) {
					node.getParent().remove(node);
				}
			}

			ExtendedData extendedData = KmlFactory.createExtendedData();

			List<Data> data = new ArrayList<Data>();

			Data d = new Data(articleElement.asXML());
			d.setName("content");

			data.add(d);
			extendedData.setData(data);

			// create place mark
			Placemark placemark = doc.createAndAddPlacemark();

			// Placemark id is the articleId. Name and description use the request locale.
			placemark.setId(article.getArticleId());
			placemark.setName(article.getTitle(locale));
			placemark.setDescription(article.getDescription(locale));

			// Gestionamos las coordenadas
			Point point = KmlFactory.createPoint();
			// Coordinates are added only when the geolocation text splits into 2 or 3 numbers.
			// Otherwise the point has none.
			point.setExtrude(false);
			if (Validator.isNotNull(coordinates)) {
				// Splits on commas into doubles. The first two numbers are swapped because KML
				// coordinates take longitude first. For example, "40.4,-3.7" becomes
				// Coordinate(-3.7, 40.4), and a third number passes through as altitude.
				double[] coordinatesArray = StringUtil.split(coordinates, 0d);
				if (coordinatesArray.length == 2) {
					point.getCoordinates().add(new Coordinate(coordinatesArray[1], coordinatesArray[0]));
				}
				if (coordinatesArray.length == 3) {
					point.getCoordinates()
							.add(new Coordinate(coordinatesArray[1], coordinatesArray[0], coordinatesArray[2]));
				}
			}
			placemark.setGeometry(point);
			placemark.setExtendedData(extendedData);
		}

		try {
			marshaller.marshal(kml, sw);
		} catch (JAXBException e) {
			log.error(e);
		}

		log.trace("Cuerpo del .kml: " + sw.toString());
		
		return sw.toString().getBytes(StandardCharsets.UTF_8);
	}
	
	/**
	 * 
	 * @param articles
	 * @param locale
	 * @return
	 */
	private static Map<String, Map<String, List<String>>> getArticlesFieldsValues(List<JournalArticle> articles, Locale locale) {

		// Maps each articleId to its field name to value list map, parsed from the content in the
		// request locale. An article with an unparsable content document is logged and left out. A
		// later article with the same articleId replaces an earlier one.
		Map<String, Map<String, List<String>>> entries = new HashMap<String, Map<String, List<String>>>();

		for (JournalArticle article : articles) {

			log.trace("Exportando articulo: " + article.getTitle(locale));

			String xmlContent = article.getContentByLocale(LanguageUtil.getLanguageId(locale));
			try {

				Document document = SAXReaderUtil.read(xmlContent);

				// Template nodes expose names, types, data, children and siblings, which
				// getArticle flattens.
				List<TemplateNode> templatesNodes = JournalArticleUtil.getTemplateNodes(document.getRootElement());
								
				Map<String, List<String>> articleMap = getArticle(templatesNodes);

				// Only traces each field, shortened to 250 characters, and changes nothing.
				for (Entry<String, List<String>> entry : articleMap.entrySet()) {
					String fieldName = entry.getKey();
					List<String> values = entry.getValue();
					String data = Validator.isNotNull(values) && values.size() > 0 ? StringUtil.merge(values) : "";
					log.trace("Field: " + fieldName + "; Value: " + StringUtil.shorten(HtmlParserUtil.extractText(data), 250));
				}

				entries.put(article.getArticleId(), articleMap);

			} catch (Exception e) {
				log.error(e);
			}
		}

		log.trace("FIN Articulos exportados");

		return entries;
	}

	// Resets the shared static article map and fills it through getArticleContent and addValue,
	// which write into that map. Within this file they are reached only through this synchronized
	// method, so one fill runs at a time. The returned map object is replaced by the next call,
	// not cleared.
	private static synchronized Map<String, List<String>> getArticle(List<TemplateNode> templateNodes) {
		article = new HashMap<String, List<String>>();
		for (TemplateNode templateNode : templateNodes) {
			getArticleContent(templateNode);
		}

		return article;
	}

	// Flattens one template node into article. A node with no children and at most one sibling
	// adds its own value. Otherwise children are visited recursively, then either the node's own
	// value is added or, with several siblings, the node's value is added in place of the sibling
	// at index 0 and the remaining siblings are visited. Repeated fields therefore end up as
	// several values under one name.
	private static void getArticleContent(TemplateNode templateNode) {

		String name = templateNode.getName();
		String type = templateNode.getType();
		String data = templateNode.getData();

		List<TemplateNode> siblings = templateNode.getSiblings();
		List<TemplateNode> children = templateNode.getChildren();

		log.trace("templateNode: " + name + "; data: " + data + "; type: " + type + "; siblings: " + siblings.size() + "; children: " + children.size());

		if (children.size() <= 0 && siblings.size() <= 1) {
			addValue(type, name, data);
		} else {
			log.trace("Complex field");

			// Recorrido recursivo de los children
			if (children.size() > 0) {
				for (TemplateNode child : children) {
					getArticleContent(child);
				}
			}

			if (siblings.size() > 1) {
				int siblingsCount = 0;
				for (TemplateNode sibling : siblings) {
					if (siblingsCount != 0) {
						log.trace("sibling: " + sibling.getName() + "; data: " + sibling.getData());
						getArticleContent(sibling);
					} else {
						addValue(type, name, data);
					}
					siblingsCount++;
				}
			} else {
				addValue(type, name, data);
			}
		}
	}

	// Appends data to the list for name, creating the list on first use. Nodes of type
	// "selection_break" add nothing. Duplicate names keep every value in visit order.
	private static void addValue(String type, String name, String data) {

		if (!type.equals("selection_break")) {

			if (article.containsKey(name)) {
				List<String> values = article.get(name);
				values.add(data);
				article.put(name, values);
			} else {
				List<String> values = new ArrayList<>();
				values.add(data);
				article.put(name, values);
			}
		}
	}
	
	// Linear search by exact field name. Returns the first match, or null when none matches or the
	// list is empty.
	private static DDMFormField getDDMFormField( List<DDMFormField> structureFields, String name ) {
		
		for (DDMFormField structureField : structureFields) {
			if(structureField.getName().equals(name)) {
				return structureField;
			}
		}
		return null;
	}
	/**
	 * 
	 * @param fileName
	 * @return nombre del fichero limpio de carácteres no permitidos en un
	 *         fichero del SO Windows
	 */
	public static String cleanFileName(String fileName) {
		// ILLEGAL FILENAME CHARACTERS
		final int[] illegalChars = { 34, 60, 62, 124, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18,
				19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 58, 42, 63, 92, 47 };

		// Arrays.binarySearch needs a sorted array, and the literal is not in ascending order.
		// Without this sort the lookups could miss listed characters.
		Arrays.sort(illegalChars);

		StringBuilder newName = new StringBuilder();

		// Keeps every character whose code is not in the table, in its original order. An input
		// made only of listed characters returns an empty string.
		for (int i = 0; i < fileName.length(); i++) {
			int c = fileName.charAt(i);
			if (Arrays.binarySearch(illegalChars, c) < 0) {
				newName.append((char) c);
			}
		}
		return newName.toString();
	}
	
	/**
	 * 
	 * @param journalArticle
	 * @param locale
	 * @param timeZone
	 * @return
	 */
	private static Map<String, String> getArticleAgreements(JournalArticle journalArticle, Locale locale, TimeZone timeZone) {
		
		// Returns a map keyed by AgreementsEnumExcel titles holding the article's metadata as
		// text. The CSV writers and the XML builder pick the selected titles from it.
		log.trace("START getArticleAgreements");

		// Dates are written as "yyyy-MM-dd HH:mm:ss" in the caller's time zone rather than the
		// server's.
		DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		dateFormat.setTimeZone(timeZone);
		
		Map<String, String> fields = new HashMap<String, String>();
		
		AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(), journalArticle.getResourcePrimKey());

		fields.put(AgreementsEnumExcel.ARTICLEID.title, journalArticle.getArticleId());
		// Title and description have ";" replaced by "," so they cannot split a CSV column.
		fields.put(AgreementsEnumExcel.TITLE.title, StringUtil.replace(journalArticle.getTitle(locale), ";", ","));
		fields.put(AgreementsEnumExcel.DESCRIPTION.title, StringUtil.replace(journalArticle.getDescription(locale), ";", ","));
		fields.put(AgreementsEnumExcel.URLTITLE.title, journalArticle.getUrlTitle());
		// Empty unless the article is flagged to use a small image.
		fields.put(AgreementsEnumExcel.IMAGE.title, journalArticle.isSmallImage() ? journalArticle.getSmallImageURL() : "");
		// Priority falls back to "0" when the article has no asset entry.
		fields.put(AgreementsEnumExcel.PRIORITY.title, Validator.isNotNull(assetEntry) ? String.valueOf(assetEntry.getPriority()) : String.valueOf(0));
		fields.put(AgreementsEnumExcel.SCREENNAME.title, journalArticle.getUserName());
		fields.put(AgreementsEnumExcel.CREATEDATE.title, dateFormat.format(journalArticle.getCreateDate()));
		fields.put(AgreementsEnumExcel.MODIFIEDDATE.title, dateFormat.format(journalArticle.getModifiedDate()));
		fields.put(AgreementsEnumExcel.DISPLAYDATE.title, dateFormat.format(journalArticle.getDisplayDate()));
		// Articles without an expiration date get an empty value.
		fields.put(AgreementsEnumExcel.EXPIRATIONDATE.title, Validator.isNotNull(journalArticle.getExpirationDate()) ? dateFormat.format(journalArticle.getExpirationDate()) : "");
		fields.put(AgreementsEnumExcel.TAGS.title, getTagsNames(journalArticle));
		fields.put(AgreementsEnumExcel.CATEGORIES.title, getCategoriesNames(journalArticle));
		
		log.trace("END getArticleAgreements");

		return fields;
	}
	
	/**
	 * 
	 * @param journalArticle
	 * @return
	 */
	private static String getTagsNames(JournalArticle journalArticle) {
		// Returns the asset entry's tag names joined with commas. Only SystemException is caught,
		// falling back to an empty string.
		String names = "";

		try {
			AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(),
					journalArticle.getResourcePrimKey());
			String[] tagNames = assetEntry.getTagNames();
			names = StringUtil.merge(tagNames);
		} catch (SystemException e) {
			log.error(e);
		}

		return names;
	}
	
	/**
	 * 
	 * @param journalArticle
	 * @return
	 */
	private static String getCategoriesNames(JournalArticle journalArticle) {
		// Returns the names of the asset entry's categories joined by ListUtil.toString using
		// their "name" property. Only SystemException is caught.
		String names = "";

		try {
			AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(JournalArticle.class.getName(),
					journalArticle.getResourcePrimKey());
			List<AssetCategory> assetCategories = assetEntry.getCategories();
			names = ListUtil.toString(assetCategories, "name");
		} catch (SystemException e) {
			log.error(e);
		}

		return names;
	}
	
	// Returns the structure's top-level fields (nested fields excluded) minus those named in the
	// group type setting "<structureId>[openDataHiddenFields]". For example, with structure id
	// 12345 and value "phone,email", both fields are dropped. With no setting the full list is
	// returned unchanged.
	public static List<DDMFormField> getDDMFormFieldsFilterByHiddenFields(Group group, DDMStructure ddmStructure) {
		
		List<DDMFormField> ddmFormFields = ddmStructure.getDDMFormFields(false);
		
		String openDataHiddenFieldsKey = ddmStructure.getStructureId()
				+ "[openDataHiddenFields]";
		
		String[] openDataHiddenFieldsValue = StringUtil
				.split(group.getTypeSettingsProperty(openDataHiddenFieldsKey));
		
		if (!ArrayUtil.isEmpty(openDataHiddenFieldsValue)) {
			
			List<DDMFormField> ddmFormFieldsFilter = new ArrayList<DDMFormField>();
			
			for (DDMFormField ddmFormField : ddmFormFields) {
				if (!ArrayUtil.contains(openDataHiddenFieldsValue, ddmFormField.getName())) {
					ddmFormFieldsFilter.add(ddmFormField);
				}
			}
			
			ddmFormFields = ddmFormFieldsFilter;
		}
		
		return ddmFormFields;
	}
	
	// Complement of getDDMFormFieldsFilterByHiddenFields: the top-level fields whose names appear
	// in the same group setting, in structure order. Returns an empty list when the setting is
	// absent.
	public static List<DDMFormField> getHiddenFields(Group group, DDMStructure ddmStructure) {
		
		List<DDMFormField> ddmFormFields = ddmStructure.getDDMFormFields(false);
		
		List<DDMFormField> ddmFormFieldsHidden = new ArrayList<DDMFormField>();
		
		String openDataHiddenFieldsKey = ddmStructure.getStructureId()
				+ "[openDataHiddenFields]";
		
		String[] openDataHiddenFieldsValue = StringUtil
				.split(group.getTypeSettingsProperty(openDataHiddenFieldsKey));
		
		// Setting names that match no field are ignored.
		if (!ArrayUtil.isEmpty(openDataHiddenFieldsValue)) {
				
			for (DDMFormField ddmFormField : ddmFormFields) {
				if (ArrayUtil.contains(openDataHiddenFieldsValue, ddmFormField.getName())) {
					ddmFormFieldsHidden.add(ddmFormField);
				}
			}
			
		}
		
		return ddmFormFieldsHidden;
	}	
	
	/**
	 * 
	 * @param portletRequest
	 * @param portletId
	 * @param groupId
	 * @param plid
	 * @param className
	 * @param exportType
	 * @param calendarId
	 * @param ddmStructure
	 * @param showStructureDescription
	 * @param hasRepositoryURL
	 * @return
	 */
	public static String getExportFileURL(PortletRequest portletRequest, String portletId, long groupId, long plid, String className, ExportType exportType, long calendarId,
			DDMStructure ddmStructure, boolean showStructureDescription, boolean hasRepositoryURL ) {
		
		// Returns a resource URL back to doExport carrying the same parameters it reads. When
		// hasRepositoryURL is set, it instead returns the download URL of the matching stored
		// file. If the repository, folder or file is missing, the get calls throw PortalException,
		// which is logged, and the resource URL is kept.
		String exportURL = "";
		
		HttpServletRequest httpServletRequest = PortalUtil.getHttpServletRequest(portletRequest);
		
		ThemeDisplay themeDisplay = (ThemeDisplay) portletRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();
		
		// RESOURCE_PHASE with resource id "export" routes the request to the export handler.
		LiferayPortletURL exportExcellPortletURL = PortletURLFactoryUtil.create(portletRequest, portletId, plid,
				PortletRequest.RESOURCE_PHASE);

		// structureId is added only when a structure is given. doExport then reads 0 for it.
		exportExcellPortletURL.setResourceID("export");

		exportExcellPortletURL.setParameter("groupId", String.valueOf(groupId));
		exportExcellPortletURL.setParameter("className", className);
		// event
		exportExcellPortletURL.setParameter("calendarId", String.valueOf(calendarId));
		// articles
		if(Validator.isNotNull(ddmStructure)) {
			exportExcellPortletURL.setParameter("structureId", String.valueOf(ddmStructure.getStructureId()));
		}
		exportExcellPortletURL.setParameter("type", exportType.name());
		
		exportExcellPortletURL.setParameter("robots", "nofollow");
		
		// isConfig is true when the current page is rendered in a pop-up. doExport combines it
		// with an admin check.
		exportExcellPortletURL.setParameter("isConfig", String.valueOf(LiferayWindowState.isPopUp(httpServletRequest)));
		
		exportURL = exportExcellPortletURL.toString();
		
		// The file name is rebuilt the same way doExport names its download, then normalised with
		// FriendlyURLNormalizerUtil to match the stored file's title.
		if(hasRepositoryURL) {
			try {
				log.info("PORTLETURL");
				String queryString = "";
				String folderName = OpenDataPortletKeys.OPENDATA_EXPORT_FOLDER;
				long parentFolderId = OpenDataPortletKeys.OPENDATA_EXPORT_PARENTFOLDER;
				// TODO: Sustituir por asset y recuperar el titulo del asset
				String fileName = LanguageUtil.get(locale, className) +  "." + exportType.extension;
				// Uses the request locale for structure name and description. getExportFileEntry
				// uses the default locale, so the two can name different files.
				if(Objects.equals(className, JournalArticle.class.getName())) {
					
					String extension = exportType.extension;
					
					if(Objects.equals(exportType.name, "sitemap")) {
						extension = "sitemap.xml";
					}
					
					fileName = showStructureDescription && Validator.isNotNull(ddmStructure.getDescription(locale)) ? cleanFileName(ddmStructure.getDescription(locale)) : ddmStructure.getName(locale);
					fileName = fileName + "." +  extension;
				}
				if(Objects.equals(className, CalendarBooking.class.getName())) {
					Calendar calendar = CalendarLocalServiceUtil.fetchCalendar(calendarId);
					fileName = calendar.getName(LocaleUtil.getDefault()) + "." + (Objects.equals(exportType.name, "sitemap") ? "sitemap.xml" : exportType.extension);
				}
				// Normalisation must match the name under which the file was stored, or the lookup
				// fails.
				fileName = FriendlyURLNormalizerUtil.normalize(fileName);
				// Repository and folder are resolved by fixed keys from OpenDataPortletKeys.
				Repository repo = PortletFileRepositoryUtil.getPortletRepository(groupId, OpenDataPortletKeys.OPENDATA_INSTANCE);
				Folder folder = PortletFileRepositoryUtil.getPortletFolder(repo.getRepositoryId(), parentFolderId, folderName);
				// Throws PortalException when no entry has that name. The catch keeps the resource
				// URL.
				FileEntry fileEntry = PortletFileRepositoryUtil.getPortletFileEntry(groupId, folder.getFolderId(), fileName);
				exportURL = PortletFileRepositoryUtil.getDownloadPortletFileEntryURL(themeDisplay, fileEntry, queryString);		
			} catch (PortalException e) {
				log.error(e);
			}
		}
		
		return exportURL;
	}
	
	/**
	 * 
	 * @param portletRequest
	 * @param portletId
	 * @param groupId
	 * @param plid
	 * @param className
	 * @param exportType
	 * @param calendarId
	 * @param ddmStructure
	 * @param showStructureDescription
	 * @param hasRepositoryURL
	 * @param forceHasRepositoryURL
	 * @param repository
	 * @param folder
	 * @return
	 */
	public static String getExportFileURL(PortletRequest portletRequest, String portletId, long groupId, long plid, String className, ExportType exportType, long calendarId,
			DDMStructure ddmStructure, boolean showStructureDescription, boolean hasRepositoryURL, boolean forceHasRepositoryURL, Repository repository, Folder folder) {
		// Same as the full overload with isDebug false.
		return getExportFileURL(portletRequest, portletId, groupId, plid, className, exportType, calendarId, ddmStructure, showStructureDescription, hasRepositoryURL, forceHasRepositoryURL, repository, folder, false);
	}	
	
	/**
	 * 
	 * @param portletRequest
	 * @param portletId
	 * @param groupId
	 * @param plid
	 * @param className
	 * @param exportType
	 * @param calendarId
	 * @param ddmStructure
	 * @param showStructureDescription
	 * @param hasRepositoryURL
	 * @param forceHasRepositoryURL
	 * @param repository
	 * @param folder
	 * @param isDebug
	 * @return
	 */
	public static String getExportFileURL(PortletRequest portletRequest, String portletId, long groupId, long plid, String className, ExportType exportType, long calendarId,
			DDMStructure ddmStructure, boolean showStructureDescription, boolean hasRepositoryURL, boolean forceHasRepositoryURL, Repository repository, Folder folder, boolean isDebug) {
		
		// Returns the doExport resource URL unless forceHasRepositoryURL is set. When
		// hasRepositoryURL, repository and folder are all given and a stored file matches, the
		// file's download URL replaces it. With forceHasRepositoryURL set and no file found, the
		// result is an empty string. All exceptions are logged and return whatever URL was built
		// so far.
		String exportURL = "";
		
		HttpServletRequest httpServletRequest = PortalUtil.getHttpServletRequest(portletRequest);
				
		ThemeDisplay themeDisplay = (ThemeDisplay) portletRequest.getAttribute(WebKeys.THEME_DISPLAY);
		
		Locale locale = themeDisplay.getLocale();
		
		try {
			
			if(log.isTraceEnabled()) {
				log.trace("portletId: " + portletId);
				log.trace("groupId: " + groupId);
				log.trace("plid: " + plid);
				log.trace("className: " + className);
				log.trace("calendarId: " + calendarId);
				log.trace("ddmStructure: " + ddmStructure);
				log.trace("showStructureDescription: " + showStructureDescription);
				log.trace("hasRepositoryURL: " + hasRepositoryURL);
				log.trace("forceHasRepositoryURL: " + forceHasRepositoryURL);
				log.trace("groupId: " + groupId);
				log.trace("repository: " + repository);
				log.trace("folder: " + folder);
			}
			
			// Builds the same parameters as the first overload. Skipping this step leaves
			// exportURL empty until a stored file is found.
			if (!forceHasRepositoryURL) {

				LiferayPortletURL exportPortletURL = PortletURLFactoryUtil.create(portletRequest, portletId, plid,
						PortletRequest.RESOURCE_PHASE);

				exportPortletURL.setResourceID("export");
				exportPortletURL.setParameter("groupId", String.valueOf(groupId));
				exportPortletURL.setParameter("className", className);
				// event
				exportPortletURL.setParameter("calendarId", String.valueOf(calendarId));
				// articles
				if (Validator.isNotNull(ddmStructure)) {
					exportPortletURL.setParameter("structureId", String.valueOf(ddmStructure.getStructureId()));
				}

				exportPortletURL.setParameter("type", exportType.name());
				exportPortletURL.setParameter("robots", "nofollow");
				exportPortletURL.setParameter("isConfig",
						String.valueOf(LiferayWindowState.isPopUp(httpServletRequest)));

				exportURL = exportPortletURL.toString();
			}
			
			// The repository argument is only checked for null. The file is looked up in the given
			// folder.
			if (hasRepositoryURL && Validator.isNotNull(repository) && Validator.isNotNull(folder)) {

				String queryString = "";
				String fileName = LanguageUtil.get(locale, className) + "." + exportType.extension;
				if (Objects.equals(className, JournalArticle.class.getName())) {
					
					String extension = exportType.extension;
					
					if(Objects.equals(exportType.name, "sitemap")) {
						extension = "sitemap.xml";
					}
					
					fileName = showStructureDescription && Validator.isNotNull(ddmStructure.getDescription(locale))
							? cleanFileName(ddmStructure.getDescription(locale))
							: ddmStructure.getName(locale);
					fileName = fileName + "." + extension;
				}
				if (Objects.equals(className, CalendarBooking.class.getName())) {
					Calendar calendar = CalendarLocalServiceUtil.fetchCalendar(calendarId);
					fileName = calendar.getName(LocaleUtil.getDefault()) + "." + (Objects.equals(exportType.name, "sitemap") ? "sitemap.xml" : exportType.extension);
				}
				// Unlike the first overload, blog entries get their stored name from the
				// "blogs-entries" key in the default locale.
				if (Objects.equals(className, BlogsEntry.class.getName())) {
					fileName = LanguageUtil.get(LocaleUtil.getDefault(), "blogs-entries") + "." + exportType.extension;
				}		 
				// The normalised name must match the title used when the file was stored.
				fileName = FriendlyURLNormalizerUtil.normalize(fileName);

				log.trace("fileName: " + fileName);
				
				// fetch returns null instead of throwing, so a missing file keeps the resource
				// URL.
				FileEntry fileEntry = PortletFileRepositoryUtil.fetchPortletFileEntry(groupId, folder.getFolderId(),
						fileName);
				
				if(Validator.isNotNull(fileEntry)) {
					exportURL = PortletFileRepositoryUtil.getDownloadPortletFileEntryURL(themeDisplay, fileEntry,
							queryString);
					// Debug mode appends the file entry id to the download URL.
					if(isDebug) {
						exportURL =  HttpComponentsUtil.addParameter(exportURL, "fileEntryId", fileEntry.getFileEntryId());
					}
				} else {
					log.trace("Fichero NO encontrado");
				}
			}
			
		} catch (Exception e) {
			log.error(e);
		}

		return exportURL;
	}
	
	/**
	 * 
	 * @param portletRequest
	 * @param portletId
	 * @param groupId
	 * @param plid
	 * @param className
	 * @param exportType
	 * @param calendarId
	 * @param ddmStructure
	 * @param showStructureDescription
	 * @param hasRepositoryURL
	 * @param repository
	 * @param folder
	 * @return
	 */
	public static FileEntry getExportFileEntry(PortletRequest portletRequest, String portletId, long groupId, long plid, String className, ExportType exportType, long calendarId,
			DDMStructure ddmStructure, boolean showStructureDescription, boolean hasRepositoryURL, Repository repository, Folder folder) {
		
		// Finds the stored export file with no URL building. Returns null when any of
		// hasRepositoryURL, repository or folder is missing, or when no file has the computed name
		// in the folder.
		FileEntry fileEntry = null;
		
		ThemeDisplay themeDisplay = (ThemeDisplay) portletRequest.getAttribute(WebKeys.THEME_DISPLAY);
		
		Locale locale = themeDisplay.getLocale();
		
		if(log.isTraceEnabled()) {
			log.trace("portletId: " + portletId);
			log.trace("groupId: " + groupId);
			log.trace("plid: " + plid);
			log.trace("className: " + className);
			log.trace("calendarId: " + calendarId);
			log.trace("ddmStructure: " + ddmStructure);
			log.trace("showStructureDescription: " + showStructureDescription);
			log.trace("hasRepositoryURL: " + hasRepositoryURL);
			log.trace("groupId: " + groupId);
			log.trace("repository: " + repository);
			log.trace("folder: " + folder);
		}
		
		if (hasRepositoryURL && Validator.isNotNull(repository) && Validator.isNotNull(folder)) {

			String queryString = "";
			String fileName = LanguageUtil.get(locale, className) + "." + exportType.extension;
			if (Objects.equals(className, JournalArticle.class.getName())) {
				// Named as the scheduled job names the file: default locale, sitemap extension.
				Locale defaultLocale = LocaleUtil.getDefault();
				// Sitemaps get "sitemap.xml". For example, a structure named "Museos" with
				// description display off is looked up as the normalised form of
				// "Museos.sitemap.xml".
				fileName = (showStructureDescription && Validator.isNotNull(ddmStructure.getDescription(defaultLocale))
						? cleanFileName(ddmStructure.getDescription(defaultLocale))
						: ddmStructure.getName(defaultLocale)) + "." + (Objects.equals(exportType.name, "sitemap") ? "sitemap.xml" : exportType.extension);
			}
			// Calendars are named from the default-locale calendar name.
			if (Objects.equals(className, CalendarBooking.class.getName())) {
				Calendar calendar = CalendarLocalServiceUtil.fetchCalendar(calendarId);
				fileName = calendar.getName(LocaleUtil.getDefault()) + "." + (Objects.equals(exportType.name, "sitemap") ? "sitemap.xml" : exportType.extension);
			}
			
			fileName = FriendlyURLNormalizerUtil.normalize(fileName);
			
			log.trace("fileName: " + fileName);
			
			fileEntry = PortletFileRepositoryUtil.fetchPortletFileEntry(groupId, folder.getFolderId(),
					fileName);

		}

		return fileEntry;
	}
	
	// Builds an articles element with one article child per parsable article. The root is renamed
	// "article", language attributes are dropped, and selected agreements are added as escaped
	// attributes. Hidden field elements are removed, and each remaining dynamic-element is renamed
	// after its field. An article whose content fails to parse is logged and omitted.
	private static Element _buildJournalArticlesXML(List<JournalArticle> articles, List<DDMFormField> ddmFormFieldsHidden, boolean friendlyExportFormat, String[] selectedAgreements,
			Locale locale, TimeZone timeZone) {
		
		// Build XML file for each journal article
		Element articlesXML = SAXReaderUtil.createElement("articles");		
		
		// total and cur only feed the debug progress log.
		int total = articles.size();
		int cur = 0;
		
		for (JournalArticle article : articles) {

			log.debug("Exportando articulo[XML]: {articleId: " + article.getArticleId() + ", urlTitle: "
					+ article.getUrlTitle() + "}} (" + (++cur) + " de " + total + ")");

			String xmlContent = article.getContentByLocale(LanguageUtil.getLanguageId(locale));
			
			try {
				
				Map<String, String> articleAgreements = getArticleAgreements(article, locale, timeZone);

				DDMStructure ddmStructure = article.getDDMStructure();
				
				DDMForm ddmForm = ddmStructure.getDDMForm();
				
				// true includes nested fields, so elements inside repeatable or parent fields are
				// renamed too.
				Map<String, DDMFormField> ddmFormFieldsMap = ddmForm.getDDMFormFieldsMap(true);
				
				Document xmlContentDoc = SAXReaderUtil.read(xmlContent);
				Element articleElement = xmlContentDoc.getRootElement();
				
				// Cambiamos el nombre de la raiz
				articleElement.setName("article");
				
				// Quitamos los atributos de idioma por defecto y disponibles
				Attribute defaultLocale = articleElement.attribute("default-locale");
				// Both locale attributes describe the stored content rather than the exported
				// values, so they are removed.
				if (Validator.isNotNull(defaultLocale)) {
					articleElement.remove(defaultLocale);
				}
				Attribute availableLocales = articleElement.attribute("available-locales");
				if (Validator.isNotNull(availableLocales)) {
					articleElement.remove(availableLocales);
				}

				// Agreements
				for (String selectedAgreement : selectedAgreements) {
					
					// Agreement titles become attribute names, so each title must be a valid XML
					// name. A title missing from the map passes null to the escape call.
					String value = articleAgreements.get(selectedAgreement);
					articleElement.addAttribute(selectedAgreement, HtmlUtil.escapeAttribute(value));
				}
				
				// Hidden fields are removed first, before the renaming below. The XPath finds
				// dynamic elements with that name at any depth.
				for (DDMFormField structureField : ddmFormFieldsHidden) {
					List<Node> nodes = articleElement.selectNodes("//*/dynamic-element[@name='" + structureField.getName() + "']");
					for (Node node : nodes) {
						node.getParent().remove(node);
					}
				}
				
				// Removal must happen before this step, because afterwards the elements no longer
				// carry a name attribute or the dynamic-element tag.
				for (Entry<String, DDMFormField> entry : ddmFormFieldsMap.entrySet()) {
					
					DDMFormField ddmFormField = entry.getValue();
					
					List<Node> nodes = articleElement.selectNodes("//*/dynamic-element[@name='" + ddmFormField.getName() + "']");
					for (Node node : nodes) {
						
						Element dynamicElement = (Element) node; 
						
						// The element takes the field name as its tag, and the label in the
						// request locale becomes a title attribute.
						dynamicElement.setName(ddmFormField.getName());
						dynamicElement.addAttribute("title", ddmFormField.getLabel().getString(locale));
						
						Attribute name = dynamicElement.attribute("name");
						if (Validator.isNotNull(name)) {
							dynamicElement.remove(name);
						}
						Attribute type = dynamicElement.attribute("type");
						if (Validator.isNotNull(type)) {
							dynamicElement.remove(type);
						}					
						Attribute indexType = dynamicElement.attribute("index-type");
						if (Validator.isNotNull(indexType)) {
							dynamicElement.remove(indexType);
						}	
						Attribute instanceId = dynamicElement.attribute("instance-id");
						if (Validator.isNotNull(instanceId)) {
							dynamicElement.remove(instanceId);
						}		
						// The value moves out of dynamic-content onto the field element itself,
						// and dynamic-content is then removed.
						Element dynamicContent = (Element) dynamicElement.selectSingleNode("dynamic-content");
						if (Validator.isNotNull(dynamicContent)) {
							
							String value = dynamicContent.getText();
							
							List<DDMFormField> nestedDDMFormFields = ddmFormField.getNestedDDMFormFields();
							// Fields with nested fields get the value as a "value" attribute. Leaf
							// fields get it as element text.
							if(Validator.isNotNull(nestedDDMFormFields) && nestedDDMFormFields.size() > 0) {
								dynamicElement.addAttribute("value", value);
							} else {
								dynamicElement.setText(value);
							}
							
							dynamicElement.remove(dynamicContent);
							
						}
						Element metaDatas = (Element) dynamicElement.selectSingleNode("meta-data");
						if (Validator.isNotNull(metaDatas)) {
							dynamicElement.remove(metaDatas);
						}
					}
				}
				
				// Unimos el articulo al xml final
				articlesXML.add(articleElement);
				
			} catch (DocumentException e) {
				// A content document that fails to parse skips this article and continues with the
				// next.
				log.error(e);
			}

		}
		
		return articlesXML;
	}
}
