/*
 * Reads Liferay web content: it counts or lists the articles of one structure through asset entry
 * queries, joins an article's category titles or tag names into ';'-separated strings, turns a
 * dynamic-element XML tree into TemplateNode lists, and builds a friendly URL for an article. The
 * public category and tag methods first map a group ID and article ID to the article's resource
 * key and asset entry, then hand that entry to private helpers that do the joining. All methods
 * are static and share only the logger; most failures are logged or printed and returned as an
 * empty string, zero or null instead of thrown.
 */
package as.asac.opendata.util;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetTagLocalServiceUtil;
import com.liferay.asset.kernel.service.persistence.AssetEntryQuery;
import com.liferay.journal.exception.NoSuchArticleException;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.journal.service.JournalArticleResourceLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.service.CompanyLocalServiceUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutSetLocalServiceUtil;
import com.liferay.portal.kernel.templateparser.TemplateNode;
import com.liferay.portal.kernel.templateparser.TransformException;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.MapUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.xml.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class JournalArticleUtil {

	private static Log _log = LogFactoryUtil
		.getLog(JournalArticleUtil.class);
	/**
	 * Counts matching entries by fetching them in the window 0 to 10000 and taking the list size,
	 * so the result never exceeds 10000; a SystemException is logged and yields 0.
	 */
	public static int getJournalArticlesByStructureIdCount(long[] groupIds, long structureId) {
		int count = 0;
        AssetEntryQuery assetEntryQuery = new AssetEntryQuery();
        assetEntryQuery.setClassName(JournalArticle.class.getName());
        assetEntryQuery.setGroupIds(groupIds);
        assetEntryQuery.setClassTypeIds(new long[]{structureId});
        assetEntryQuery.setStart(0);
        assetEntryQuery.setEnd(10000);
	    try {
	         List<AssetEntry> assetEntryList = AssetEntryLocalServiceUtil.getEntries(assetEntryQuery);
	     	count = assetEntryList.size();
		} catch (SystemException e) {
			_log.error(e);
		}
		return count;
	}	
	
	/**
	 * Returns the latest version of each visible article of the given structure within the
	 * requested start..end window of asset entries, passing each entry's classPK to
	 * getLatestArticle. Entries with no article are dropped, so the list can be shorter than end
	 * minus start. When the query fails it returns null rather than an empty list, so callers must
	 * check for null.
	 */
	public static List<JournalArticle> getJournalArticlesByStructureId(long[] groupIds, long structureId, int start, int end) {
        _log.trace("getJournalArticlesByStructureId");

		AssetEntryQuery assetEntryQuery = new AssetEntryQuery();
        assetEntryQuery.setClassName(JournalArticle.class.getName());
        assetEntryQuery.setGroupIds(groupIds);
        assetEntryQuery.setClassTypeIds(new long[]{structureId});
        assetEntryQuery.setStart(start);
        assetEntryQuery.setEnd(end);
        assetEntryQuery.setVisible(true);
	    try {
	         List<AssetEntry> assetEntryList = AssetEntryLocalServiceUtil.getEntries(assetEntryQuery);
	        _log.trace("list: " + assetEntryList.size());
	         List<JournalArticle> journalArticleList = new ArrayList<JournalArticle>();
	        for(AssetEntry ae: assetEntryList){
	            try {
	                JournalArticle journalArticleObj = JournalArticleLocalServiceUtil.getLatestArticle(ae.getClassPK());
	                journalArticleList.add(journalArticleObj);
	            }catch (NoSuchArticleException e){
	                // entries without an article are skipped
                }

        }
	         return journalArticleList;
		} catch (PortalException e) {
			_log.error(e);
		} catch (SystemException e) {
			_log.error(e);
		}

	    return null;
	}
	
	/**
	 * Joins the entry's category titles in the given locale with ';'. For example, titles Roads
	 * and Water give "Roads;Water", and no categories give "". The first title is taken as is and
	 * each later one gets a ';' prefix, so there is no trailing separator.
	 */
	private static String getCategoryNames(AssetEntry assetEntry, Locale locale) {
		
		String categories = "";
		
		try {

	    	List<AssetCategory> assetCategories = AssetCategoryLocalServiceUtil.getCategories(JournalArticle.class.getName(), assetEntry.getClassPK());

	    	int index = 0;
	    	for (AssetCategory category : assetCategories) {
	    		
	    		if (index == 0) {
	    			categories = category.getTitle(locale);
	    	    }
	    		else {
	    			categories = categories+";"+category.getTitle(locale);
	    		}
	    		index++;
	    	}                      
			
		} catch (SystemException e) {
			e.printStackTrace();
		}
		return categories;
	}
	
	/**
	 * Resolves the article's resource primary key from the group ID and article ID, loads the
	 * asset entry stored under that key, and delegates to the private overload; any lookup failure
	 * prints the trace and returns "".
	 */
	public static String getCategoryNames(long groupId, String articleId, Locale locale) {

		try {
			long journalArticleResourcePK = JournalArticleResourceLocalServiceUtil.getArticleResourcePrimKey(groupId, articleId);

			AssetEntry assetEntry = AssetEntryLocalServiceUtil.getEntry(JournalArticle.class.getName(), journalArticleResourcePK);
			
			return getCategoryNames(assetEntry, locale);
			
		} catch (SystemException e) {
			e.printStackTrace();
		} catch (PortalException e) {
			e.printStackTrace();
		}

		return "";
		
	}	
	
	/**
	 * Joins tag names the same way as the category helper, but tag names are not localized; for
	 * example, tags a, b, c give "a;b;c".
	 */
	private static String getTagNames(AssetEntry assetEntry) {
		
		String tags = "";
		
		try {

	    	List<AssetTag> assetTags = AssetTagLocalServiceUtil.getTags(JournalArticle.class.getName(), assetEntry.getClassPK());

	    	int index = 0;
	    	for (AssetTag assetTag : assetTags) {
	    		
	    		if (index == 0) {
	    			tags = assetTag.getName();
	    		}
	    		else {
	    			tags = tags+";"+assetTag.getName();
	    		}
	    		index++;
	    	}                      
			
		} catch (SystemException e) {
			e.printStackTrace();
		}
		return tags;
	}	
	
	/**
	 * Does the same resource-key and asset-entry lookup as the public getCategoryNames and returns
	 * "" on failure.
	 */
	public static String getTagNames(long groupId, String articleId) {

		try {
			long journalArticleResourcePK = JournalArticleResourceLocalServiceUtil.getArticleResourcePrimKey(groupId, articleId);

			AssetEntry assetEntry = AssetEntryLocalServiceUtil.getEntry(JournalArticle.class.getName(), journalArticleResourcePK);
			
			return getTagNames(assetEntry);
			
		} catch (SystemException e) {
			e.printStackTrace();
		} catch (PortalException e) {
			e.printStackTrace();
		}

		return "";
		
	}
	
	
	/**
	 * Recursively turns each dynamic-element child into a TemplateNode with its name, type and
	 * CDATA-stripped content. Elements that share a name are grouped: only the first occurrence
	 * goes into the result, and every occurrence, the first included, is appended as its sibling.
	 * For example, children a, a, b give the list [a1, b1], where a1 has siblings a1 and a2. Each
	 * call has its own map, so grouping happens per level. Throws TransformException when a
	 * dynamic-element has no name.
	 */
	public static List<TemplateNode> getTemplateNodes(Element element)
            throws Exception {

		List<TemplateNode> templateNodes = new ArrayList<TemplateNode>();
        Map<String, TemplateNode> prototypeTemplateNodes = new HashMap<String, TemplateNode>();

		List<Element> dynamicElementElements = element.elements("dynamic-element");

		for (Element dynamicElementElement : dynamicElementElements) {
			Element dynamicContentElement = dynamicElementElement.element("dynamic-content");

			// Stays empty when there is no dynamic-content child, so the node gets blank data.
			String data = "";

			if (dynamicContentElement != null) {
				data = dynamicContentElement.getText();
			}

			String name = dynamicElementElement.attributeValue("name", "");

			if (name.length() == 0) {
				throw new TransformException("Element missing \"name\" attribute");
			}

			String type = dynamicElementElement.attributeValue("type", "");

			TemplateNode templateNode = new TemplateNode(null, name, stripCDATA(data), type, null);

			// Nested dynamic-elements take precedence, so options are never read for an element
			// that has them.
			if (dynamicElementElement.element("dynamic-element") != null) {

				templateNode.appendChildren(getTemplateNodes(dynamicElementElement));
			}
			else if ((dynamicContentElement != null) &&
					(dynamicContentElement.element("option") != null)) {

				List<Element> optionElements = dynamicContentElement.elements("option");

				for (Element optionElement : optionElements) {
					templateNode.appendOption(stripCDATA(optionElement.getText()));
				}
			}

            TemplateNode prototypeTemplateNode = prototypeTemplateNodes.get(name);

            if (prototypeTemplateNode == null) {
                prototypeTemplateNode = templateNode;

                prototypeTemplateNodes.put(name, prototypeTemplateNode);

                templateNodes.add(templateNode);
            }

            // Also runs for the first occurrence, so the prototype lists itself among its own
            // siblings.
            prototypeTemplateNode.appendSibling(templateNode);

		}

		return templateNodes;

	}
	
	/**
	 * Removes one wrapping CDATA marker pair only when both markers are present; for example,
	 * "<![CDATA[x]]>" becomes "x", and any other string is returned unchanged.
	 */
	private static String stripCDATA(String s) {
		if (s.startsWith("<![CDATA[") && s.endsWith("]]>")) {
			s = s.substring("<![CDATA[".length(), s.length() - "]]>".length());
		}

		return s;
	}	
	
	/**
	 * Uses the portal default locale as the locale that gets no language prefix.
	 */
	public static String getArticleFullURL(JournalArticle journalArticle, Locale locale) {
		 return getArticleFullURL(journalArticle, locale, LocaleUtil.getDefault());
	}	
	
	/**
	 * Joins the portal URL of the group's company, a "/"+language prefix when locale differs from
	 * defaultLocale, and "/-/" plus the article's URL title. If the layout set has no virtual
	 * hostnames, it also inserts "/group" or "/web" and the group friendly URL. For example,
	 * portal URL P, locale es, a public set, group "/site" and title "news" give P +
	 * "/es/web/site/-/news". A null article or any exception leaves the result "".
	 */
	private static String getArticleFullURL(JournalArticle journalArticle, Locale locale, Locale defaultLocale) {
	   String friendlyURL = "";
		if (Validator.isNotNull(journalArticle)) {			
			try {
				   long groupId = journalArticle.getGroupId();
				   Group group = GroupLocalServiceUtil.fetchGroup(groupId);
				   // Passes false to fetch the group's public layout set, whose virtual hostnames
				   // decide which URL form is built.
				   LayoutSet layoutSet = LayoutSetLocalServiceUtil.fetchLayoutSet(groupId, false);
				   Company company = CompanyLocalServiceUtil.fetchCompany(group.getCompanyId());
				   
				   boolean privateLayoutSet = layoutSet.getPrivateLayout();
				   
				   	String localePath = Objects.equals(locale, defaultLocale) ? "" :
				   		"/" + locale.getLanguage();				   
				   	String privateLayoutSetPath = privateLayoutSet ? "/group" :
				   		"/web";
					
					if (!MapUtil.isEmpty(layoutSet.getVirtualHostnames())) {
						friendlyURL =  company.getPortalURL(group.getGroupId()) + localePath + "/-/"
								+ journalArticle.getUrlTitle(locale);
					}
					else {
						friendlyURL = company.getPortalURL(group.getGroupId()) + localePath + privateLayoutSetPath +
								group.getFriendlyURL() + "/-/" + journalArticle.getUrlTitle(locale);
					}
		            _log.debug("friendlyURL: " + friendlyURL);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}

	    }
		return friendlyURL;
	 }

}
