/*
 * Picks 13 of the article fields, leaving out MASTERCOLUMN and the page and layout ones, and pairs
 * each with its Agreements key; values() returns them in declaration order.
 */
package as.asac.opendata.constants;

public enum AgreementsEnumExcel {
	
	ARTICLEID(Agreements.ARTICLEID),
	TITLE(Agreements.TITLE),
	DESCRIPTION(Agreements.DESCRIPTION),
	PRIORITY(Agreements.PRIORITY),
	CREATEDATE(Agreements.CREATEDATE),
	MODIFIEDDATE(Agreements.MODIFIEDDATE),
	DISPLAYDATE(Agreements.DISPLAYDATE),
	EXPIRATIONDATE(Agreements.EXPIRATIONDATE),
	CATEGORIES(Agreements.CATEGORIES),
	TAGS(Agreements.TAGS),
	URLTITLE(Agreements.URLTITLE),
	IMAGE(Agreements.IMAGE),
	SCREENNAME(Agreements.SCREENNAME);
	
	AgreementsEnumExcel(String title) {
		this.title = title;
	}
	
	/**
	 * Holds the mixed-case key, for example "CreateDate" for CREATEDATE, which differs from
	 * name().
	 */
	public final String title;
}
