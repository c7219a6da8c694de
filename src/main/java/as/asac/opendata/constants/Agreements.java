/*
 * Defines the field keys used for exported content and groups them into two ordered lists,
 * agreements for article fields and agreementsEvents for calendar event fields. The values are the
 * mixed-case strings such as "ArticleId", while the constant names are upper case. Several keys,
 * such as TITLE, DESCRIPTION and CATEGORIES, appear in both lists, and some appear in neither.
 */
package as.asac.opendata.constants;

public interface Agreements {
	/**
	 * Interface fields are implicitly public, static and final, so each key is a compile-time
	 * constant and code that references it sees the string itself.
	 */
	public static final String MASTERCOLUMN = "MasterColumn";
	public static final String ARTICLEID = "ArticleId";
	public static final String TITLE = "Title";
	public static final String DESCRIPTION = "Description";
	public static final String PRIORITY = "Priority";
	public static final String CREATEDATE = "CreateDate";
	public static final String MODIFIEDDATE = "ModifiedDate";
	public static final String DISPLAYDATE = "DisplayDate";
	public static final String EXPIRATIONDATE = "ExpirationDate";
	public static final String PAGEICON = "PageIcon";
	public static final String PAGEPLID = "PagePlid";
	public static final String VISIBLE = "Visible";
	public static final String CONTENT = "Content";
	public static final String CATEGORIES = "Categories";
	public static final String TAGS = "Tags";
	public static final String ICON = "Icon";
	public static final String SCREENNAME = "ScreenName";
	public static final String USERID = "UserId";
	public static final String ASSETLINK = "AssetLink";
	public static final String URLTITLE = "UrlTitle";
	public static final String FRIENDLYURL = "FriendlyUrl";
	public static final String NAME = "Name";
	public static final String PRIVATELAYOUT = "PrivateLayout";
	public static final String IMAGE = "Image";
	public static final String BACKGROUND = "Background";
	public static final String CALENDARBOOKINGID = "CalendarBookingId";
	public static final String STARTDATE = "StartDate";
	public static final String ENDDATE = "EndDate";
	public static final String LOCATION = "Location";
	public static final String SUMMARY = "Summary";
	public static final String SCHEDULE = "Schedule";
	public static final String COORDINATES = "Coordinates";
	public static final String ADDRESS = "Address";
	public static final String ADDRESSNAME = "AddressName";
	public static final String ADDRESSDESCRIPTION = "AddressDescription";
	public static final String TICKETSURL = "TicketsUrl";
	public static final String GALLERY = "Gallery";
	public static final String DOCUMENTS = "Documents";
	
	/**
	 * Holds 27 keys in the same order as the constants of AgreementsEnum, so
	 * agreements[e.ordinal()] is the key for e; for example, VISIBLE is index 9 in both. This
	 * order differs from the declaration order above, where PAGEICON precedes VISIBLE.
	 */
	public static final String[] agreements = {
		MASTERCOLUMN,
		ARTICLEID,
		TITLE,
		DESCRIPTION,
		PRIORITY,
		CREATEDATE,
		MODIFIEDDATE,
		DISPLAYDATE,
		EXPIRATIONDATE,
		VISIBLE,
		PAGEICON,
		CONTENT,
		CATEGORIES,
		TAGS,
		ICON,
		SCREENNAME,
		PAGEPLID,
		ASSETLINK,
		URLTITLE,
		FRIENDLYURL,
		NAME,
		PRIVATELAYOUT,
		IMAGE,
		BACKGROUND,
		STARTDATE,
		ENDDATE,
		LOCATION
	};
	
	/**
	 * Holds 24 event keys, including CALENDARBOOKINGID, SUMMARY, ADDRESS and USERID, which are
	 * absent from agreements; MASTERCOLUMN again comes first.
	 */
	public static final String[] agreementsEvents = {
		MASTERCOLUMN,
		CALENDARBOOKINGID,
		TITLE,
		SUMMARY,
		DESCRIPTION,
		SCHEDULE,
		COORDINATES,
		TICKETSURL,
		CREATEDATE,
		MODIFIEDDATE,
		CATEGORIES,
		TAGS,
		ICON,
		SCREENNAME,
		USERID,
		IMAGE,
		GALLERY,
		DOCUMENTS,
		STARTDATE,
		ENDDATE,
		LOCATION,
		ADDRESS,
		ADDRESSNAME,
		ADDRESSDESCRIPTION
	};
	
}
