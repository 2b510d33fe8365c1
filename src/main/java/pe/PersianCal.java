package pe;

/**
 * Converts Gregorian dates to the Persian (Jalali) calendar.
 */
public class PersianCal {
	private static final int[] DAYS_BEFORE_MONTH = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };

	/**
	 * @param year Gregorian year, month 1-12 and day 1-31.
	 * @return the Persian date as yyyy/MM/dd, for example 2024-03-20 gives "1403/01/01".
	 */
	public static String getPersianDate(int year, int month, int day) {
		// Days since a fixed epoch, counting Gregorian leap days up to this date
		int leapYear = (month > 2) ? year + 1 : year;
		int days = 355666 + 365 * year + (leapYear + 3) / 4 - (leapYear + 99) / 100 + (leapYear + 399) / 400
				+ day + DAYS_BEFORE_MONTH[month - 1];
		// 12053 days make a 33-year Persian leap cycle, 1461 days a 4-year one
		int pYear = -1595 + 33 * (days / 12053);
		days %= 12053;
		pYear += 4 * (days / 1461);
		days %= 1461;
		if (days > 365) {
			pYear += (days - 1) / 365;
			days = (days - 1) % 365;
		}
		// The first six months have 31 days, the next ones 30
		int pMonth;
		int pDay;
		if (days < 186) {
			pMonth = 1 + days / 31;
			pDay = 1 + days % 31;
		}
		else {
			pMonth = 7 + (days - 186) / 30;
			pDay = 1 + (days - 186) % 30;
		}
		return pYear + "/" + (pMonth < 10 ? "0" : "") + pMonth + "/" + (pDay < 10 ? "0" : "") + pDay;
	}
}
