/**
 * Stand-in for the maker's calendar-data module (as.asac.calendar.data), which no registry serves:
 * the extra data of a calendar booking, with the members that the Open Data module reads.
 */
package as.asac.calendar.data.model;

import java.util.Locale;
import java.util.Map;

public class CalendarData {

	public CalendarData(
		long calendarBookingId, String latitude, String longitude,
		String address, String addressName, String addressDescription,
		String typeSettings, Map<Locale, String> summaryMap,
		Map<Locale, String> scheduleMap, String imageUuid) {

		_calendarBookingId = calendarBookingId;
		_latitude = latitude;
		_longitude = longitude;
		_address = address;
		_addressName = addressName;
		_addressDescription = addressDescription;
		_typeSettings = typeSettings;
		_summaryMap = summaryMap;
		_scheduleMap = scheduleMap;
		_imageUuid = imageUuid;
	}

	public String getAddress() {
		return _address;
	}

	public String getAddressDescription() {
		return _addressDescription;
	}

	public String getAddressName() {
		return _addressName;
	}

	public long getCalendarBookingId() {
		return _calendarBookingId;
	}

	public String getImageUuid() {
		return _imageUuid;
	}

	public String getLatitude() {
		return _latitude;
	}

	public String getLongitude() {
		return _longitude;
	}

	public String getSchedule(Locale locale) {
		return _scheduleMap.getOrDefault(locale, "");
	}

	public String getSummary(Locale locale) {
		return _summaryMap.getOrDefault(locale, "");
	}

	public String getTypeSettings() {
		return _typeSettings;
	}

	private final String _address;
	private final String _addressDescription;
	private final String _addressName;
	private final long _calendarBookingId;
	private final String _imageUuid;
	private final String _latitude;
	private final String _longitude;
	private final Map<Locale, String> _scheduleMap;
	private final Map<Locale, String> _summaryMap;
	private final String _typeSettings;

}
