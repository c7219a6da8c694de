/*
 * Pairs 22 event fields with their Agreements keys; values() returns them in declaration order,
 * starting with CALENDARBOOKINGID, STARTDATE and ENDDATE. That order differs from
 * Agreements.agreementsEvents, and MASTERCOLUMN and ICON from that array are left out.
 */
package as.asac.opendata.constants;

public enum AgreementsEventsEnumExcel {
	
	CALENDARBOOKINGID(Agreements.CALENDARBOOKINGID),
	STARTDATE(Agreements.STARTDATE),
	ENDDATE(Agreements.ENDDATE),
	TITLE(Agreements.TITLE),
	SUMMARY(Agreements.SUMMARY),
	DESCRIPTION(Agreements.DESCRIPTION),
	SCHEDULE(Agreements.SCHEDULE),
	IMAGE(Agreements.IMAGE),
	GALLERY(Agreements.GALLERY),
	DOCUMENTS(Agreements.DOCUMENTS),
	LOCATION(Agreements.LOCATION),
	ADDRESS(Agreements.ADDRESS),
	ADDRESSNAME(Agreements.ADDRESSNAME),
	ADDRESSDESCRIPTION(Agreements.ADDRESSDESCRIPTION),
	COORDINATES(Agreements.COORDINATES),
	TICKETSURL(Agreements.TICKETSURL),
	CREATEDATE(Agreements.CREATEDATE),
	MODIFIEDDATE(Agreements.MODIFIEDDATE),
	CATEGORIES(Agreements.CATEGORIES),
	TAGS(Agreements.TAGS),
	SCREENNAME(Agreements.SCREENNAME),
	USERID(Agreements.USERID);
	
	AgreementsEventsEnumExcel(String title) {
		this.title = title;
	}
	
	/**
	 * Holds the key from Agreements, for example "TicketsUrl" for TICKETSURL, not the upper-case
	 * constant name.
	 */
	public final String title;
}
