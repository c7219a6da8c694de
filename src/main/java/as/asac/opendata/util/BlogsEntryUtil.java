/*
 * Exports a site's approved blog entries as a byte array in Excel, XML, JSON or CSV form. Each
 * entry is first flattened into a row of seven values whose order matches a fixed column list. The
 * row list is then handed to the format writer chosen by the export type. Excel output is built by
 * writing the CSV to a temporary file and reading it back into a streaming workbook. JSON is
 * produced by building the same XML tree and converting it.
 */
package as.asac.opendata.util;

import as.asac.opendata.constants.Agreements;
import as.asac.opendata.constants.ExportType;
import as.asac.opendata.export.json.JSONObject;
import as.asac.opendata.export.json.XML;

import com.liferay.blogs.model.BlogsEntry;
import com.liferay.blogs.service.BlogsEntryLocalServiceUtil;
import com.liferay.portal.kernel.dao.orm.QueryDefinition;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.HtmlParserUtil;
import com.liferay.portal.kernel.util.StringBundler;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.workflow.WorkflowConstants;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.DocumentException;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class BlogsEntryUtil {
	private static Log log = LogFactoryUtil.getLog(BlogsEntryUtil.class);
	
	/**
	 * The method returns null for kml, for the default branch, and after any caught IO, parser or
	 * document exception, so callers must handle a null result. The start and end arguments are
	 * not passed to the query.
	 */
	public static byte[] doExportBlogEntries(Group scopeGroup, ExportType exportType, Locale locale, TimeZone timeZone, int start, int end) {
		// QueryUtil.ALL_POS for both bounds disables paging, so every approved entry of the group
		// is loaded at once.
		QueryDefinition<BlogsEntry> queryDefinition = new QueryDefinition<BlogsEntry>(WorkflowConstants.STATUS_APPROVED, QueryUtil.ALL_POS, QueryUtil.ALL_POS, null);
		long groupId = scopeGroup.getGroupId();
		byte[] bytes = null;
		
		try {
			List<BlogsEntry> blogEntries = BlogsEntryLocalServiceUtil.getGroupEntries(groupId, queryDefinition);
			// These names serve as the CSV header, the Excel header cells and the XML or JSON
			// element names. They must therefore stay valid XML names and keep the same order as
			// the values in getBlogEntriesValues.
			List<String> columns = Arrays.asList("EntryId", "Title", "Subtitle", "Descripton", "Content", "DisplayDate", "UserName");
			List<List<Object>> values = getBlogEntriesValues(blogEntries, locale, timeZone);
			
			switch(exportType) {
			case excel:
				bytes = doExportCsv(values, columns, locale, timeZone);
				// The temporary CSV file exists only to feed doExportExcell and is deleted right
				// after. If doExportExcell fails, bytes becomes null.
				File csvFile = FileUtil.createTempFile(bytes);
				bytes = doExportExcell(csvFile);
				csvFile.delete();
				
				break;
			case xml:
				bytes = doExportXml(values, columns, locale, timeZone);
				break;
			case json:
				bytes = doExportJson(values, columns, locale, timeZone);
				break;
			case csv:
				bytes = doExportCsv(values, columns, locale, timeZone);
				break;
			case kml:
				break;
			default:
				log.debug("default");
				break;
			}
		} catch (IOException e) {
			log.error(e);
		} catch (ParserConfigurationException e) {
			log.error(e);
		} catch (DocumentException e) {
			log.error(e);
		}
		
		return bytes;
	}
	
	/**
	 * Reads the CSV line by line and splits each line on ";" into one cell per field. The first
	 * line becomes a bold header. A header cell whose text appears in Agreements.agreements gets
	 * the bold italic, underlined, dark blue style instead. On any failure the error is logged and
	 * null is returned.
	 */
	public static byte[] doExportExcell(File csvFile) {
		log.debug("doExportExcell");
		log.debug("csvFile: " + csvFile.length());
		byte[] bytes = null;
		SXSSFSheet sheet = null;
		Workbook workBook = null;
		ByteArrayOutputStream  baos = null;
		BufferedReader br = null;
		 try {
			// SXSSFWorkbook keeps only a window of rows in memory and flushes the rest to
			// temporary files. The dispose call in the finally block removes those files.
			workBook = new SXSSFWorkbook();
			sheet = (SXSSFSheet)workBook.createSheet("Sheet");
			 br = new BufferedReader(new FileReader(csvFile, StandardCharsets.UTF_8));
			 String line;
			 int row_count = 0;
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
				 line = br.readLine();
				 while(line != null) {
					// Only row 0 is treated as the header. The counter is read before createRow
					// increments it.
					boolean isHeader = row_count == 0;
					SXSSFRow row = sheet.createRow(row_count++);
					int column_count = 0;
					String [] values = StringUtil.split(line,";");
					for (int i = 0; i < values.length; i++) {
						
						Cell cell = row.createCell(column_count++);
						String value = values[i];
						
						if(isHeader) {
							log.debug("header: " + value);
							cell.setCellStyle(styleBold);
							if(ArrayUtil.contains(Agreements.agreements , value)) {
								cell.setCellStyle(styleBoldItalic);
							}							
						}
						
						cell.setCellValue(value);
					}
					line = br.readLine();
				}
			 } finally {
				 br.close();
			 }
			 baos = new ByteArrayOutputStream();
			 workBook.write(baos);
			 bytes = baos.toByteArray();
			 
		 } catch (Exception  exObj) {
			 log.error("Exception In convertCsvToXls() Method?=  "+exObj);
		 }finally {
			 // If the workbook was never created or the output stream was never opened, the null
			 // reference throws here. The second catch logs that exception instead of letting it
			 // escape.
			 try {
				 ((SXSSFWorkbook) workBook).dispose();
				 workBook.close();
				 baos.close();
			 } catch (IOException ioExObj) {
				 log.error("Exception While Closing I/O Objects In convertCsvToXls() Method?=  "+ioExObj);
			 } catch (Exception e) {
				log.error(e);
			}
		 }
		 
		return bytes;
	}
	
	/**
	 * Writes a header line and then one line per row, joining values with ";". setIndex(index - 1)
	 * drops the last appended piece, which is the trailing separator. For example, columns A and B
	 * give "A;B;", which is cut back to "A;B" before the newline. Errors while appending are
	 * logged, and whatever was built so far is returned.
	 */
	private static byte[] doExportCsv(List<List<Object>> values, List<String> columns,
			Locale locale, TimeZone timeZone) throws IOException, UnsupportedEncodingException {
		log.debug("doExportCsv");
		
		StringBundler sb = new StringBundler();
		final String CSV_SEPARATOR = ";";
		
		try {
		for (String columnName : columns) {
			sb.append(columnName);
            sb.append(CSV_SEPARATOR);
            log.debug("csvFile: --- [Column] : " + columnName);
		}
		
		sb.setIndex(sb.index() - 1);
		sb.append("\n");
		
		for (List<Object> value : values) {
			log.debug("-------------------------------");	
			for (Object val : value) {
				
			// Semicolons become commas, and CR or LF become spaces, so no value can split a row or
			// a column when doExportExcell re-reads the text. For example, "a;b\nc" becomes "a,b
			// c". A null value is written as "null".
			sb.append(StringUtil.replace(String.valueOf(val), new char[] {';', '\r', '\n'}, new char[] {',', ' ', ' '}));
			sb.append(CSV_SEPARATOR);
			log.debug("csvFile: --- [Value] : " + val);
		}
		
		sb.setIndex(sb.index() - 1);
		sb.append('\n');
		}
		
		} catch (Exception e) {
				log.error(e);
		}
		
		String csv = sb.toString();		
		log.debug("CSV: " + csv);
		// The UTF-8 encoding here matches the UTF-8 reader that doExportExcell opens on the
		// temporary file.
		return csv.getBytes("UTF-8");
	}
	
	/**
	 * Builds the same BlogEntries/BlogEntry tree as doExportXml and serialises it to an XML
	 * string. XML.toJSONObject then converts that string, and toString(4) prints the result with
	 * four-space indentation.
	 */
	private static byte[] doExportJson(List<List<Object>> values,
			List<String> columns, Locale locale, TimeZone timeZone) {
		Element blogEntriesXML = SAXReaderUtil.createElement("BlogEntries");
		for (List<Object> value : values) {
			log.debug("-------------------------------");	
			Element event = SAXReaderUtil.createElement("BlogEntry");
			int index = 0;
			for (Object val : value) {
				log.debug("xmlFile: --- [Value] : " + val);
				try {
					// Each value's position selects its element name. A row longer than the column
					// list makes columns.get throw, which is logged, and only that value is
					// skipped.
					Element dataElement = SAXReaderUtil.createElement(columns.get(index));
					dataElement.addText(String.valueOf(val));
					event.add(dataElement);
				} catch (Exception e) {
					log.error(e);
				}

				index++;
			}
			blogEntriesXML.add(event);
		}

		Document resultadosXMLDoc = SAXReaderUtil.createDocument(blogEntriesXML);
		String resultadosXMLDocString = resultadosXMLDoc.asXML();
		JSONObject xmlJSONObj = XML.toJSONObject(resultadosXMLDocString);
		String jsonPrettyPrintString = xmlJSONObj.toString(4);
		return jsonPrettyPrintString.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Each row becomes a BlogEntry element with one child per column, all under a single
	 * BlogEntries root. The document is returned as UTF-8 bytes.
	 */
	private static byte[] doExportXml(List<List<Object>> values,
			List<String> columns, Locale locale, TimeZone timeZone) throws IOException, ParserConfigurationException, DocumentException {
		Element blogEntriesXML = SAXReaderUtil.createElement("BlogEntries");
		for (List<Object> value : values) {
			log.debug("-------------------------------");	
			Element event = SAXReaderUtil.createElement("BlogEntry");
			int index = 0;
			for (Object val : value) {
				log.debug("xmlFile: --- [Value] : " + val);
				try {
					Element dataElement = SAXReaderUtil.createElement(columns.get(index));
					dataElement.addText(String.valueOf(val));
					event.add(dataElement);
				} catch (Exception e) {
					log.error(e);
				}
				index++;
			}
			blogEntriesXML.add(event);
		}

		Document resultadosXMLDoc = SAXReaderUtil.createDocument(blogEntriesXML);
		return resultadosXMLDoc.asXML().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Produces one list per entry, in the same order as the export columns. The content's HTML is
	 * reduced to plain text, and the display date is formatted in the given time zone as
	 * "yyyy-MM-dd HH:mm:ss". A new formatter is created on each call, so no formatter is shared
	 * between threads.
	 */
	private static List<List<Object>> getBlogEntriesValues(List<BlogsEntry> blogEntries,
			Locale locale, TimeZone timeZone) {
		List<List<Object>> blogEntriesValues = new ArrayList<List<Object>>();
		DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(timeZone);
		for (BlogsEntry blogEntry : blogEntries) {
			List<Object> blogEntriesListValues = new ArrayList<Object>();
			blogEntriesListValues.add(blogEntry.getEntryId());
			blogEntriesListValues.add(blogEntry.getTitle());
			blogEntriesListValues.add(blogEntry.getSubtitle());
			blogEntriesListValues.add(blogEntry.getDescription());
			blogEntriesListValues.add(HtmlParserUtil.extractText(blogEntry.getContent()));
			blogEntriesListValues.add(dateFormat.format(blogEntry.getDisplayDate()));
			blogEntriesListValues.add(blogEntry.getUserName());
			blogEntriesValues.add(blogEntriesListValues);
			log.debug("calendarBookingsListValues: " + blogEntriesListValues.toString());
		}
		return blogEntriesValues;
	}
}
