/**
 * Stand-in for the maker's calendar-data module (as.asac.calendar.data), which no registry serves:
 * keeps each booking's calendar data in memory, found again by the booking's id.
 */
package as.asac.calendar.data.service;

import as.asac.calendar.data.model.CalendarData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CalendarDataLocalServiceUtil {

	public static CalendarData addCalendarData(CalendarData calendarData) {
		_calendarDatas.put(calendarData.getCalendarBookingId(), calendarData);

		return calendarData;
	}

	public static CalendarData getByCalendarBookingId(long calendarBookingId) {
		return _calendarDatas.get(calendarBookingId);
	}

	private static final Map<Long, CalendarData> _calendarDatas =
		new ConcurrentHashMap<>();

}
