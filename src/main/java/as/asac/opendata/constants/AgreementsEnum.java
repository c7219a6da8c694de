/*
 * Lists the same 27 article fields as Agreements.agreements, in the same order, so a constant's
 * ordinal indexes its key in that array; keep the two aligned when adding or moving a field.
 */
package as.asac.opendata.constants;

public enum AgreementsEnum {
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
}
