/*
 * Turns the bookings of one calendar into downloadable bytes in one of several open-data formats.
 * doExportCalendarBookings loads the bookings and, for the tabular formats, first flattens each
 * booking through getCalendarBookingsValues into a row of values ordered like the selected column
 * names. The CSV, XML and JSON writers then pair each value with the column name at the same
 * position, and the Excel path reads the CSV output back line by line. The KML and sitemap writers
 * work on the bookings directly; the sitemap resolves each booking's public page through
 * getCalendarProperties and getCalendarBookingURL. Most failures are logged instead of thrown, so
 * callers may get null or partial output.
 */
package as.asac.opendata.util;

import as.asac.calendar.data.model.CalendarData;
import as.asac.calendar.data.service.CalendarDataLocalServiceUtil;
import as.asac.opendata.constants.Agreements;
import as.asac.opendata.constants.ExportType;
import as.asac.opendata.export.json.JSONObject;
import as.asac.opendata.export.json.XML;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.calendar.model.Calendar;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.calendar.service.CalendarLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.service.CompanyLocalServiceUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutSetLocalServiceUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.DateUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.FriendlyURLNormalizerUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HtmlParserUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.MapUtil;
import com.liferay.portal.kernel.util.StringBundler;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.DocumentException;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import de.micromata.opengis.kml.v_2_2_0.Coordinate;
import de.micromata.opengis.kml.v_2_2_0.Data;
import de.micromata.opengis.kml.v_2_2_0.ExtendedData;
import de.micromata.opengis.kml.v_2_2_0.Kml;
import de.micromata.opengis.kml.v_2_2_0.KmlFactory;
import de.micromata.opengis.kml.v_2_2_0.Placemark;
import de.micromata.opengis.kml.v_2_2_0.Point;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class CalendarBookingUtil {
	
	private static Log log = LogFactoryUtil.getLog(CalendarBookingUtil.class);
	
	/**
	 * Keys looked up in the properties loaded from a booking's CalendarData typeSettings; the
	 * documents and gallery values hold lists that StringUtil.split breaks into document UUIDs.
	 */
	public static final String CALENDAR_DATA_DOCUMENTS = "documents";
	public static final String CALENDAR_DATA_GALLERY = "gallery";
	public static final String CALENDAR_DATA_TICKETSURL = "ticketsURL";
	
	/**
	 * doExportCalendarBookings
	 * @param scopeGroup
	 * @param calendarId
	 * @param exportType
	 * @param selectedEventsAgreements
	 * @param locale
	 * @param timeZone
	 * @return
	 * @throws SystemException
	 */
	public static byte[] doExportCalendarBookings(Group scopeGroup,long calendarId,ExportType exportType, final String[] selectedEventsAgreements,Locale locale,TimeZone timeZone,int start,int end) throws SystemException {
		// groupId is used only by the sitemap branch, to find the calendar's display page and the
		// site's locales.
		long groupId = scopeGroup.getGroupId();
		byte[] bytes = null;
		int[] statuses = null;
		try{
			List<CalendarBooking> calendarBookings = CalendarBookingLocalServiceUtil.getCalendarBookings(calendarId, statuses);
			// A null or empty booking list skips every branch, so the method then returns null
			// rather than an empty file.
			if(Validator.isNotNull(calendarBookings) && !ListUtil.isEmpty(calendarBookings)){
				// Column names are the selected agreement keys in the caller's order; each tabular
				// writer looks a name up by the value's position in a row, so rows and columns
				// must stay aligned.
				List<String> columns = Arrays.asList(selectedEventsAgreements);
				// Rows are built once for every format, though the KML and sitemap branches ignore
				// them and reread the bookings.
				List<List<Object>> values = CalendarBookingUtil.getCalendarBookingsValues(calendarBookings,selectedEventsAgreements,locale,timeZone);
				
				// The switch matches on the export type's name string; an unmatched name falls to
				// default and leaves bytes null.
				switch(exportType.name){
				case "excel":
					// The CSV export is written to a temporary file and converted to a workbook
					bytes = CalendarBookingUtil.doExportCsv(values,columns,locale,timeZone);
					// The temporary file exists because doExportExcell reads its input from a File
					// rather than from bytes.
					File csvFile = FileUtil.createTempFile(bytes);
					bytes = CalendarBookingUtil.doExportExcell(csvFile);
					csvFile.delete();
					break;
				case "xml":
					bytes = CalendarBookingUtil.doExportXml(values, columns, locale, timeZone);
					break;
				case "json":
					bytes = CalendarBookingUtil.doExportJson(values, columns, locale, timeZone);
					break;
				case "csv":
					bytes = CalendarBookingUtil.doExportCsv(values,columns,locale,timeZone);
					break;
				case "kml":
					bytes = CalendarBookingUtil.doExportKml(calendarBookings, selectedEventsAgreements, locale, timeZone);
					break;
				case "sitemap":
					bytes = CalendarBookingUtil.doExportSiteMap(groupId, calendarId, calendarBookings, locale, timeZone);
					break;
				default:
					log.trace("default");
					break;
				}
			}
		}catch(IOException e){
			// Each checked failure is only logged, and bytes is returned as it stands. In the
			// excel branch, a failure after the CSV step returns the CSV bytes instead of a
			// workbook.
			log.error(e);
		}catch (DocumentException e) {
			log.error(e);
		} catch (ParserConfigurationException e) {
			log.error(e);
		} catch (PortalException e) {
			log.error(e);
		}
		return bytes;
	}
	
	/**
	 * 
	 * @param csvFile
	 * @return bytesOut
	 */
	public static byte[] doExportExcell(File csvFile){
		 // Builds a single-sheet streaming workbook from the semicolon CSV that doExportCsv
		 // writes: the first line becomes a styled header row and each later line a data row,
		 // filled left to right.
		 log.trace("doExportExcell");
		 log.trace("csvFile: "+csvFile.length());
		 byte[] bytesOut = null;
		 SXSSFSheet sheet = null;
		 Workbook workBook = null;
		 ByteArrayOutputStream baos = null;  
		 try{  
			 // SXSSFWorkbook streams rows to temporary storage instead of keeping them all in
			 // memory; dispose in the finally block releases that storage.
			 workBook = new SXSSFWorkbook();  
	         sheet = (SXSSFSheet)workBook.createSheet("Sheet");
	         // The reader decodes UTF-8 to match the bytes doExportCsv produced; any other charset
	         // would garble non-ASCII text.
	         BufferedReader br = new BufferedReader(new FileReader(csvFile, StandardCharsets.UTF_8));  
		      
	         // Two header styles: plain bold for ordinary columns, and bold, italic, underlined
	         // dark blue for columns listed in Agreements.agreementsEvents.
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
		    	int rowNum = 0;
		        for (String line = br.readLine(); line != null; line = br.readLine()) {
		          // Only the first line is a header, since doExportCsv writes the column names
		          // first.
		          boolean isHeader = rowNum == 0;  
		          SXSSFRow row = sheet.createRow(rowNum++);  
		          // Cells line up with headers because the CSV export leaves no ';' or line break
		          // inside a value.
		          String[] values = StringUtil.split(line, ";"); 
		          for (int i = 0; i < values.length; i++) {  
		           Cell cell = row.createCell(i);  
		           String value = values[i];  
		              	if(isHeader){  
		              		log.trace("header: "+value);
		              		cell.setCellStyle(styleBold);
		              		// For a listed column the bold italic style replaces the plain bold
		              		// one set just before; the styles are not combined.
		              		if(ArrayUtil.contains(Agreements.agreementsEvents, value)){
		              			cell.setCellStyle(styleBoldItalic);
		              		}
		              	}
		              	// Every cell gets a string value, so ids and dates land in the sheet as
		              	// text rather than as numbers or dates.
		              	cell.setCellValue(value);
		             }  
		         }  
		     }  finally {  
		    	// Closing in this inner finally releases the file even when a row fails to build.
		    	br.close();  
		     }  
		      
		    baos = new ByteArrayOutputStream();  
		    // The whole workbook is written to memory; if anything in the outer try fails, the
		    // catch logs it and bytesOut stays null.
		    workBook.write(baos);  
		    bytesOut = baos.toByteArray();  
		   } catch (Exception exObj) {  
			   log.error("Exception In convertCsvToXls() Method?=  "+ exObj);   
		   }  
		   finally {  
		    	try {  
		    		((SXSSFWorkbook) workBook).dispose();
		    		workBook.close();  
		    		baos.close();  
		    	}catch (IOException ioExObj) { 
		    		log.error("Exception While Closing I/O Objects In convertCsvToXls() Method?=  " + ioExObj);  
		    	}catch (Exception e) {
		    		log.error(e);  
				}  
		     }  
		
		return bytesOut;
	}

	/**
	 * doExportCsv
	 * @param values
	 * @param columns
	 * @param locale
	 * @param timeZone
	 * @return
	 * @throws IOException
	 * @throws UnsupportedEncodingException
	 */
	private static byte[] doExportCsv(List<List<Object>> values,List<String> columns,Locale locale,TimeZone timeZone) throws IOException, UnsupportedEncodingException {
		// Writes a header line of column names, then one line per row, with fields separated by
		// ';', lines ended by a newline, and the result encoded as UTF-8.
		log.trace("doExportCsv");
			final StringBundler sb = new StringBundler();
			final String CSV_SEPARATOR = ";";
			
			try {
					// HEADER 
					for (String columnName : columns) {
						sb.append(columnName);
						sb.append(CSV_SEPARATOR);
						log.trace("csvFile: --- [Column] : "+columnName);
					}
					// Moving the bundler's index back by one drops the last appended string, the
					// trailing separator: columns Title and StartDate give the header
					// Title;StartDate before the newline.
					sb.setIndex(sb.index() - 1);
					sb.append("\n");
					// DATA
					for(List<Object> value : values){
						log.trace("-------------------------------");
						for (Object val : value) {
							// Semicolons and line breaks inside a value are rewritten so each row
							// stays on one line with the right field count: a value with a
							// semicolon, a space and a newline between words comes out with a
							// comma, the space and a space. A null value becomes the text null.
							sb.append(StringUtil.replace(String.valueOf(val), new char[] {';', '\r', '\n'}, new char[] {',', ' ', ' '}));
							sb.append(CSV_SEPARATOR);
							log.trace("csvFile: --- [Value] : "+val);
						}
						// Remove last ';'
						sb.setIndex(sb.index() - 1);
						sb.append('\n');
					}
			} catch(Exception e) {
				// A failure is logged, and the text built up to that point is still returned.
				log.error(e);
			}
			final String csv = sb.toString();
			log.trace("CSV: "+csv);
			
            return csv.getBytes("UTF-8");
	}
	
	/**
	 * doExportJson
	 * @param values
	 * @param columns
	 * @param locale
	 * @param timeZone
	 * @return
	 */
	private static byte[] doExportJson(List<List<Object>> values,List<String> columns,Locale locale,TimeZone timeZone){
		// Builds the same element tree as doExportXml and converts its XML text to JSON, so the
		// JSON shape follows the XML: a CalendarBookings root holding CalendarBooking entries
		// keyed by column name.
		Element calendarBookingsXML = SAXReaderUtil.createElement("CalendarBookings");
		// DATA 
		for(List<Object> value : values){
			log.trace("-------------------------------");
			Element event = SAXReaderUtil.createElement("CalendarBooking");
			// Liste column
			int index=0;
			for (Object val : value) {
				log.trace("xmlFile: --- [Value] : "+val);
				try {
					// Column names become element names, so a name that is not a valid XML name
					// makes this step fail; that value is logged and left out, while index still
					// advances and keeps later values under their own columns.
					Element dataElement = SAXReaderUtil.createElement(columns.get(index));
					dataElement.addText(String.valueOf(val));
					event.add(dataElement);
				} catch (Exception e) {
					log.error(e);
				}
				index++;
			}
			calendarBookingsXML.add(event);
		}
		Document resultadosXMLDoc = SAXReaderUtil.createDocument(calendarBookingsXML);
    	String resultadosXMLDocString = resultadosXMLDoc.asXML();
    	JSONObject xmlJSONObj = XML.toJSONObject(resultadosXMLDocString);
    	// The JSON text is pretty-printed with an indent factor of 4 before it is encoded.
    	String jsonPrettyPrintString = xmlJSONObj.toString(4);
    	
    	return jsonPrettyPrintString.getBytes(StandardCharsets.UTF_8);
	
	}
	
	/**
	 * Writes one CalendarBooking element per row under a CalendarBookings root; each row element
	 * holds one child per column, named after the column and carrying the value as text.
	 */
	private static byte[] doExportXml(List<List<Object>> values,List<String> columns,Locale locale,TimeZone timeZone) throws IOException, DocumentException{
		Element calendarBookingsXML = SAXReaderUtil.createElement("CalendarBookings");
		// DATA 
		for(List<Object> value : values){
			log.trace("-------------------------------");
			Element event = SAXReaderUtil.createElement("CalendarBooking");
			// Liste column
			int index=0;
			for (Object val : value) {
				log.trace("xmlFile: --- [Value] : "+val);
				try {
					// As in doExportJson, a value whose column name cannot become an element is
					// logged and skipped without shifting the later columns.
					Element dataElement = SAXReaderUtil.createElement(columns.get(index));
					dataElement.addText(String.valueOf(val));
					event.add(dataElement);
				} catch (Exception e) {
					log.error(e);
				}
				index++;
			}
			calendarBookingsXML.add(event);
		}
		
		Document resultadosXMLDoc = SAXReaderUtil.createDocument(calendarBookingsXML);
		// asXML serialises the whole tree, and the text is encoded as UTF-8.
		return resultadosXMLDoc.asXML().getBytes(StandardCharsets.UTF_8);
	}
	
	/**
	 * doExportKml
	 * @param calendarBookings
	 * @param selectedAgreements
	 * @param locale
	 * @param timeZone
	 * @return
	 * @throws IOException
	 * @throws ParserConfigurationException
	 */
	private static byte[] doExportKml(List<CalendarBooking> calendarBookings,String[] selectedAgreements,Locale locale,TimeZone timeZone) throws IOException, ParserConfigurationException {
		// Set des donnees
		 Kml kml = KmlFactory.createKml();
		 // The marshaller is set for indented UTF-8 output with the XML declaration included,
		 // since JAXB_FRAGMENT is false.
		 Marshaller marshaller = null;
		 try{
			   marshaller = JAXBContext.newInstance( Kml.class ).createMarshaller();
			   marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			   marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
			   marshaller.setProperty(Marshaller.JAXB_FRAGMENT, false);
			}catch( PropertyException e ){
				log.error(e);
			}catch (JAXBException e) {
				log.error(e);
			}
		 
		 // The coordinates string is reused across bookings and is reassigned only inside the
		 // guarded branch below.
		 String coordinates = "";
		 StringWriter sw = new StringWriter();
		 // All placemarks are added to this one KML Document element.
		 de.micromata.opengis.kml.v_2_2_0.Document doc = kml.createAndSetDocument();
		 for (CalendarBooking calendarBooking : calendarBookings) {
			 // Location data is stored in the separate CalendarData record, fetched once per
			 // booking.
			 CalendarData calendarData = CalendarDataLocalServiceUtil.getByCalendarBookingId(calendarBooking.getCalendarBookingId());
			 // A placemark is made only when both latitude and longitude parse to values other
			 // than zero. Zero or unparsable coordinates drop the booking from the KML.
			 if(Validator.isNotNull(calendarData) && Validator.isNotNull(calendarData.getLatitude()) && GetterUtil.getDouble(calendarData.getLatitude()) != 0
					 && Validator.isNotNull(calendarData.getLongitude()) && GetterUtil.getDouble(calendarData.getLongitude()) != 0){
				 // Stored as latitude, then longitude, for example 43.3,-2.9.
				 coordinates = calendarData.getLatitude()+","+calendarData.getLongitude();
				 ExtendedData extendedData = KmlFactory.createExtendedData();
	        	 List<Data> datas = new ArrayList<Data>();
	        	 // The localized description goes both into an ExtendedData entry named content
	        	 // and into the placemark's own description.
	        	 Data data = new Data(calendarBooking.getDescription(locale));
	        	 data.setName("content");
	        	 datas.add(data);
	        	 extendedData.setData(datas);
	        	 Placemark placemark = doc.createAndAddPlacemark();
	        	 placemark.setId(String.valueOf(calendarBooking.getCalendarBookingId()));
	        	 placemark.setName(calendarBooking.getTitle(locale));
	        	 // The named address is preferred; the raw address is used only when no name is
	        	 // set.
	        	 if(Validator.isNotNull(calendarData.getAddressName())){
	        		 placemark.setAddress(calendarData.getAddressName());
	        	 }else{
	        		 placemark.setAddress(calendarData.getAddress());
	        	 }
	        	
	        	 placemark.setDescription(calendarBooking.getDescription(locale));
	        	 Point point = KmlFactory.createPoint();
	        	 point.setExtrude(false);
	        	 if(Validator.isNotNull(coordinates)){
	        		 // Splitting with a 0.0 default turns each comma-separated piece into a
	        		 // double, and a piece that cannot be parsed becomes 0.0.
	        		 double[] coordinatesArray = StringUtil.split(coordinates, 0.0);
					 if(coordinatesArray.length==2){
						 // KML orders coordinates longitude first, so the pair is swapped:
						 // 43.3,-2.9 becomes Coordinate(-2.9, 43.3).
						 point.getCoordinates().add(new Coordinate(coordinatesArray[1], coordinatesArray[0]));
					 }
					 // Three pieces appear only when a stored latitude or longitude holds its own
					 // comma; the third piece is then passed as the altitude.
					 if(coordinatesArray.length==3){
						 point.getCoordinates().add(new Coordinate(
							coordinatesArray[1],coordinatesArray[0],coordinatesArray[2]
						 ));
					 }
	        	 }
				
	        	 placemark.setGeometry(point);
	        	 placemark.setExtendedData(extendedData);
			 }
		 }
		 try{
			// The whole Kml tree is written into the StringWriter; a marshalling failure is logged
			// and whatever text was written is returned.
			marshaller.marshal(kml, sw);
		 }catch(JAXBException e){
				log.error(e);
		 }
		log.trace("Cuerpo del .kml: "+sw.toString());
		
		//devuelvo un byte array del archivo.kml
		return sw.toString().getBytes(StandardCharsets.UTF_8);
	}
	
	/**
	 * doExportSiteMap
	 * @param groupId
	 * @param calendarId
	 * @param calendarBookings
	 * @param locale
	 * @param timeZone
	 * @return
	 * @throws IOException
	 * @throws PortalException
	 */
	private static byte[] doExportSiteMap(long groupId,long calendarId,List<CalendarBooking> calendarBookings,Locale locale,TimeZone timeZone) throws IOException,PortalException {
		// lastmod values use the ISO 8601 format that DateUtil supplies.
		DateFormat iso8601DateFormat = DateUtil.getISO8601Format();
		
		Document document = SAXReaderUtil.createDocument("UTF-8");
		final String urlXmlns = "http://www.sitemaps.org/schemas/sitemap/0.9";
		final String urlXsi = "http://www.w3.org/2001/XMLSchema-instance";
		final String urlXsiSchemaLocation = "http://www.w3.org/1999/xhtml http://www.w3.org/2002/08/xhtml/xhtml1-strict.xsd";
		final String urlXhtmlXmlns = "http://www.w3.org/1999/xhtml";
		// The sitemap and xhtml namespaces are declared as plain attributes on the urlset root
		// element.
		Element articlesXML = document.addElement("urlset");
		articlesXML.addAttribute("xmlns", urlXmlns);
		articlesXML.addAttribute("xmlns:xsi", urlXsi);
		articlesXML.addAttribute("xsi:schemaLocation", urlXsiSchemaLocation);
		articlesXML.addAttribute("xmlns:xhtml", urlXhtmlXmlns);
		
		// The group's locales are collected once; each url entry later gets one alternate link per
		// locale.
		List<Locale> groupAvailableLocales = new ArrayList<Locale>();
        for (Locale availableLocale : LanguageUtil.getAvailableLocales(groupId)) {
        	groupAvailableLocales.add(availableLocale);
        }
		
		// The calendar's display page and portlet come from the layout-set settings parsed by
		// getCalendarProperties. With no entry for this calendar, no plid, or a page that cannot
		// be found, the result is an empty urlset.
		Map<Long, Properties> calendarsPropertiesMap = getCalendarProperties(groupId);
		if(calendarsPropertiesMap.containsKey(calendarId)) {
			Properties properties = calendarsPropertiesMap.get(calendarId);
			String porltetID = properties.getProperty("portletId");
			String plid = properties.getProperty("plid");
			if(Validator.isNotNull(plid)) {
				Layout calendarLayout = LayoutLocalServiceUtil.fetchLayout(GetterUtil.getLong(plid));
				if(Validator.isNotNull(calendarLayout)) {
					for (CalendarBooking calendarBooking : calendarBookings) {
						Element articleElement = articlesXML.addElement("url");
						// loc uses the requested locale, which gets a language prefix unless it
						// equals the portal default.
						String url = getCalendarBookingURL(groupId, porltetID, calendarLayout,calendarBooking, locale);
						Element loc = articleElement.addElement("loc");
						loc.addText(url);
						Element lastmod = articleElement.addElement("lastmod");
						lastmod.addText(iso8601DateFormat.format(calendarBooking.getModifiedDate()));
						Element changefreq = articleElement.addElement("changefreq");
						// changefreq is the same fixed value for every booking.
						changefreq.addText("daily");
						
						// One hreflang alternate per group locale; the alternate for the portal
						// default locale has no language prefix.
						for (Locale groupAvailableLocale : groupAvailableLocales) {
							String urlLocale = getCalendarBookingURL(groupId, porltetID, calendarLayout,calendarBooking, groupAvailableLocale);
							Element xhtml = articleElement.addElement("xhtml:link", urlXhtmlXmlns);
							xhtml.addAttribute("rel","alternate");
							xhtml.addAttribute("hreflang", groupAvailableLocale.getLanguage());
							xhtml.addAttribute("href",urlLocale);
						}
						
					    // The x-default alternate points at the same URL as loc.
					    Element xhtml = articleElement.addElement("xhtml:link", urlXhtmlXmlns);
					    xhtml.addAttribute("rel","alternate");
					    xhtml.addAttribute("hreflang", "x-default");
					    xhtml.addAttribute("href",url);
					}
				}
			}
		}
		
		return document.asXML().getBytes(StandardCharsets.UTF_8);
	}
	
	/**
	  * getCalendarBookingsValues
	  * @param calendarBookings
	  * @param selectedEventsAgreements
	  * @param locale
	  * @param timeZone
	  * @return
	  */
	 private static List<List<Object>> getCalendarBookingsValues(List<CalendarBooking> calendarBookings,String[] selectedEventsAgreements,Locale locale,TimeZone timeZone){
		 // Produces one row per booking, with one value per selected agreement in the selected
		 // order. A key matching no case adds nothing, so every selected key must be one of the
		 // cases below for rows to stay aligned with the column names.
		 List<List<Object>> calendarBookingValues = new ArrayList<List<Object>>();
		 //Formato fecha
		 DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
         dateFormat.setTimeZone(timeZone);
         
		 for (CalendarBooking calendarBooking : calendarBookings) {
			 List<Object> calendarBookingsListValues = new ArrayList<Object>();
			 
			 // The asset entry supplies categories and tags, and may be null, in which case those
			 // columns are empty.
			 AssetEntry assetEntry = AssetEntryLocalServiceUtil.fetchEntry(CalendarBooking.class.getName(),calendarBooking.getCalendarBookingId());
			 
			 CalendarData calendarData = CalendarDataLocalServiceUtil.getByCalendarBookingId(calendarBooking.getCalendarBookingId());
			 // The properties stay empty when the booking has no CalendarData, so Gallery,
			 // Documents and TicketsUrl then yield empty strings.
			 UnicodeProperties unicodeProperties = new UnicodeProperties();
			 if(Validator.isNotNull(calendarData)){
				 String typeSettings = calendarData.getTypeSettings();
				 unicodeProperties.fastLoad(typeSettings);
			 }
			 	for (String selectedEventsAgreement : selectedEventsAgreements) { 
			 		switch (selectedEventsAgreement) {
			 		case "CalendarBookingId":
			 			calendarBookingsListValues.add(calendarBooking.getCalendarBookingId());
			 			break;
					case "StartDate":
						calendarBookingsListValues.add(dateFormat.format(calendarBooking.getStartTime()));
						break;
					case "EndDate":
						calendarBookingsListValues.add(dateFormat.format(calendarBooking.getEndTime()));
						break;
					case "Title":
						calendarBookingsListValues.add(calendarBooking.getTitle(locale));
						break;
					case "Summary":
						// HTML markup is reduced to plain text; a booking without CalendarData
						// gets an empty string.
						calendarBookingsListValues.add(Validator.isNotNull(calendarData)?HtmlParserUtil.extractText(calendarData.getSummary(locale)):"");
						break;
					case "Description":
						calendarBookingsListValues.add(HtmlParserUtil.extractText(calendarBooking.getDescription(locale)));	
						break;
					case "Schedule":
						calendarBookingsListValues.add(Validator.isNotNull(calendarData)?HtmlParserUtil.extractText(calendarData.getSchedule(locale)):"");
						break;
					case "Image":
						String imagePath = "";
						String imageUuid = Validator.isNotNull(calendarData)?calendarData.getImageUuid():"";
						// The file entry is looked up in the booking's own group; the path, shaped
						// /documents/{groupId}/{uuid}, stays empty when no entry is found.
						DLFileEntry imageDLFileEntry = DLFileEntryLocalServiceUtil.fetchDLFileEntryByUuidAndGroupId(imageUuid, calendarBooking.getGroupId());
						if(Validator.isNotNull(imageDLFileEntry)){
							imagePath = ("/" + "documents" + "/" + calendarBooking.getGroupId() + "/" + imageDLFileEntry.getUuid());
						}
						calendarBookingsListValues.add(imagePath);
						break;
					case "Gallery":
						String[] calendarGalleryPaths = new String[0];
						try{ 
							// Each gallery UUID is resolved in the booking's group, and only
							// entries that exist become paths: two UUIDs with one of them missing
							// give a single path.
							if(unicodeProperties.containsKey(CALENDAR_DATA_GALLERY)) {
								String[] calendarGallery = StringUtil.split(unicodeProperties.getProperty(CALENDAR_DATA_GALLERY));
								for(String uuid : calendarGallery) {
									DLFileEntry dlfileEntry = DLFileEntryLocalServiceUtil.fetchDLFileEntryByUuidAndGroupId(uuid, calendarBooking.getGroupId());
									if(Validator.isNotNull(dlfileEntry)) {
										String calendarGalleryPath = ("/" + "documents" + "/" + calendarBooking.getGroupId() + "/" + dlfileEntry.getUuid());
										 calendarGalleryPaths = ArrayUtil.append(calendarGalleryPaths, calendarGalleryPath);	
									}
								}
							}
						}catch(Exception e) {
							log.error(e);
						}
						// The collected paths are joined into one string by StringUtil.merge,
						// giving an empty string when none were found.
						calendarBookingsListValues.add(StringUtil.merge(calendarGalleryPaths));
						break;
					case "Documents":
						String[] calendarDocumentsPaths = new String[0];
						try{ 
							// Document UUIDs are resolved the same way as the gallery, with
							// unmatched ones dropped before the join.
							if(unicodeProperties.containsKey(CALENDAR_DATA_DOCUMENTS)) {
								String[] calendarDocuments = StringUtil.split(unicodeProperties.getProperty(CALENDAR_DATA_DOCUMENTS));	
								for(String calendarDocumentUuid : calendarDocuments) {
									DLFileEntry dlfileEntryDocument = DLFileEntryLocalServiceUtil.fetchDLFileEntryByUuidAndGroupId(calendarDocumentUuid , calendarBooking.getGroupId());
									if(Validator.isNotNull(dlfileEntryDocument)) {
										String calendarDocumentPath = ("/" + "documents" + "/" + calendarBooking.getGroupId() + "/" + dlfileEntryDocument.getUuid());
										calendarDocumentsPaths = ArrayUtil.append(calendarDocumentsPaths, calendarDocumentPath);	
									}
								}
							}
						}catch(Exception e) {
							log.error(e);
						}
						calendarBookingsListValues.add(StringUtil.merge(calendarDocumentsPaths));
						break;
					case "Location":
						calendarBookingsListValues.add(calendarBooking.getLocation());
						break;
					case "Address":
						String address = Validator.isNotNull(calendarData)?calendarData.getAddress():"";
						calendarBookingsListValues.add(address);
						break;
					case "AddressName":
						String addressName = Validator.isNotNull(calendarData)?calendarData.getAddressName():"";
						calendarBookingsListValues.add(addressName);
						break;
					case "AddressDescription":
						String addressDescription = Validator.isNotNull(calendarData)?calendarData.getAddressDescription():"";
						calendarBookingsListValues.add(addressDescription);
						break;
					case "Coordinates":
						// Latitude then longitude joined by a comma, or an empty string unless
						// both are present.
						String coordinates = Validator.isNotNull(calendarData) && Validator.isNotNull(calendarData.getLatitude()) && Validator.isNotNull(calendarData.getLongitude())?calendarData.getLatitude()+","+calendarData.getLongitude():"";
						calendarBookingsListValues.add(coordinates);
						break;
					case "TicketsUrl":
						String ticketsURL = "";
						if(unicodeProperties.containsKey("ticketsURL")) {
							 ticketsURL =  unicodeProperties.getProperty(CALENDAR_DATA_TICKETSURL);
						}
						calendarBookingsListValues.add(ticketsURL);
						break;
					case "CreateDate":
						calendarBookingsListValues.add(dateFormat.format(calendarBooking.getCreateDate()));
						break;
					case "ModifiedDate":
						calendarBookingsListValues.add(dateFormat.format(calendarBooking.getModifiedDate()));
						break;
					case "Categories":
						String[] categoryNames = new String[0];
						if(Validator.isNotNull(assetEntry)){
			            	List<AssetCategory> assetCategories = assetEntry.getCategories();
			            	for (AssetCategory assetCategory : assetCategories) {
			            		// Category titles are taken in the requested locale.
			            		categoryNames = ArrayUtil.append(categoryNames, assetCategory.getTitle(locale));
							}
			            }
						calendarBookingsListValues.add(StringUtil.merge(categoryNames));
						break;
					case "Tags":
						String[] tagNames = new String[0];
						if(Validator.isNotNull(assetEntry)){
							tagNames = assetEntry.getTagNames();
			            }
						calendarBookingsListValues.add(StringUtil.merge(tagNames));
						break;
					case "ScreenName":
						// The ScreenName column carries the user name stored on the booking.
						calendarBookingsListValues.add(calendarBooking.getUserName());
						break;
					case "UserId":
						calendarBookingsListValues.add(calendarBooking.getUserId());
						break;
					default:
						break;
			 		}
				}
			// A row is added for every booking, even one whose values came out empty.
			calendarBookingValues.add(calendarBookingsListValues);
			log.trace("calendarBookingsListValues: "+calendarBookingsListValues.toString());
		 }
		 return calendarBookingValues;
	 }
	
	/**
	 * 
	 * @param groupId
	 * @param portletId
	 * @param layout
	 * @param calendarBooking
	 * @param locale
	 * @return
	 * @throws PortalException
	 */
	public static String getCalendarBookingURL(long groupId,String portletId,Layout layout,CalendarBooking calendarBooking, Locale locale ) throws PortalException {
		// The portal default locale is the one whose URLs get no language prefix.
		return getCalendarBookingURL(groupId, portletId, layout, calendarBooking, locale, LocaleUtil.getDefault());
	}
	
	
	/**
	 * 
	 * @param groupId
	 * @param portletId
	 * @param layout
	 * @param calendarBooking
	 * @param locale
	 * @param defaultLocale
	 * @return
	 * @throws PortalException
	 */
	public static String getCalendarBookingURL(long groupId,String portletId,Layout layout,CalendarBooking calendarBooking, Locale locale, Locale defaultLocale) throws PortalException {
		// Built as portal URL, optional language segment, site path, page friendly URL and an
		// event path. With locale es, default en, a public site /mysite, page /events, title
		// Summer Fair, id 123 and a portlet id ending INSTANCE_abc, the result is portal URL +
		// /es/web/mysite/events/-/calendarsuite/event/summer-fair/123/abc.
		String calendarBookingURL = "";
		if(Validator.isNotNull(calendarBooking)) {
			try {
				Group group = GroupLocalServiceUtil.fetchGroup(groupId);
				LayoutSet layoutSet = LayoutSetLocalServiceUtil.fetchLayoutSet(groupId, false);
				Company company = CompanyLocalServiceUtil.fetchCompany(group.getCompanyId());
				boolean privateLayoutSet = layoutSet.getPrivateLayout();
				
				// Two letters of the language code, such as /fr, are added only for a non-default
				// locale.
				String localePath = Objects.equals(locale,defaultLocale)?"":"/" + locale.getLanguage();
				String privateLayoutSetPath = (privateLayoutSet?"/group":"/web");
				
				// With a virtual host the site path and group friendly URL are left out, since the
				// host itself selects the site.
				if (!MapUtil.isEmpty(layoutSet.getVirtualHostnames())) {
					calendarBookingURL = company.getPortalURL(group.getGroupId()) + localePath + layout.getFriendlyURL();
				}else{
					calendarBookingURL = company.getPortalURL(group.getGroupId()) + localePath + privateLayoutSetPath + group.getFriendlyURL() + layout.getFriendlyURL();
				}
				
			    // The title slug always comes from the default locale, so every language variant
			    // of a booking shares the same slug.
			    String title = calendarBooking.getTitle(LocaleUtil.getDefault());
			    String urlTitle = FriendlyURLNormalizerUtil.normalizeWithPeriodsAndSlashes(title);
			    // The instance id is the text after the last INSTANCE_ in the portlet id.
			    String instanceId = StringUtil.extractLast(portletId, "INSTANCE_");
			    
			    calendarBookingURL += "/-/calendarsuite/event/" + urlTitle + "/" + calendarBooking.getCalendarBookingId() + "/" + instanceId;

			    log.debug("calendarBookingURL: " + calendarBookingURL);
				
			}catch(Exception e) {
				// Any failure is printed, and the URL built up to that point, or an empty string,
				// is returned.
				e.printStackTrace();
			}
		}
		
		return calendarBookingURL;
	}
	
	/**
	 * getCalendarProperties
	 * @param groupId
	 * @return
	 * @throws PortalException
	 */
	public static Map<Long, Properties> getCalendarProperties(long groupId) throws PortalException {
		// <CalendarId, properties>
		Map<Long, Properties> calendarURLs = new HashMap<Long, Properties>();
		
		// Only the public layout set is read; its settings map keys of the form
		// calendar-{calendarId} to a value of the form layoutUuid|portletId.
		LayoutSet layoutSet = LayoutSetLocalServiceUtil.getLayoutSet(groupId, false);
		if(Validator.isNotNull(layoutSet)) {
			UnicodeProperties layoutSetTypeSettings = layoutSet.getSettingsProperties();
			Set<Map.Entry<String, String>> setSettings = layoutSetTypeSettings.entrySet(); 
			for (Map.Entry<String, String> entry : setSettings) {
				if(entry.getKey().startsWith("calendar-")){
					// For example, the key calendar-42 yields 42; text that is not a number
					// becomes 0 through GetterUtil.
					String calendarIdStr = entry.getKey().replaceAll("calendar-", "");
					long configCalendarId = GetterUtil.getLong(calendarIdStr);
					 
					try{
						Calendar calendar = CalendarLocalServiceUtil.fetchCalendar(configCalendarId);
						if(Validator.isNotNull(calendar)) {
					
							// Only values that split into exactly two parts on the pipe are used;
							// anything else is skipped silently.
							String[] valueArray = StringUtil.split(entry.getValue(),"|");
							
							String portletId  = "";

							if(valueArray.length==2){
									String uuid = valueArray[0];
									// A display page that no longer exists is logged and skipped.
									Layout displayLayout = LayoutLocalServiceUtil.getLayoutByUuidAndGroupId(uuid, groupId, layoutSet.isPrivateLayout());
									if(Validator.isNotNull(displayLayout)) {
										portletId = valueArray[1];
										Properties property = new Properties();
										property.setProperty("portletId", portletId);
										property.setProperty("plid", String.valueOf(displayLayout.getPlid()));
										// portletId and plid are stored as strings, and
										// doExportSiteMap reads them back under these same
										// property names.
										calendarURLs.put(configCalendarId, property);
									}
							}
						}
					} catch (PortalException e) {
						log.error(e);
					}
				}
			}	
		}
		return calendarURLs;
	}
}
