package unnamed;

import java.util.Calendar;

public final class MoonPhase {

	private Calendar calendar;
	private double julianDay;
	private double illumination;
	private static double age;
	private MoonSettings settings;
	
	static {
		int[] daysBeforeThisMonth = {
			0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334,
		};
		
		int[] gregorianCalendarStart = {
			1582, 10, 5, 14
		};
	}
	
	public MoonPhase(Calendar calendar, MoonSettings settings) {
		this.calendar = calendar;
		this.settings = settings;
	}
	
	private static double normalizeDegrees(double degrees) {
		// Maps any angle into [0, 360), negatives included; for example -30 gives 330 and 725
		// gives 5.
		return degrees - 360D * Math.floor(degrees / 360D);
	}

	private static double toRadians(double degrees) {
        return degrees * 0.017453292519943295D;
    }
	
	private static double toDegrees(double radians) {
        return radians * 57.295779513082323D;
    }
	
	/**
	 * Returns the eccentric anomaly in radians. It starts from E = M and stops once the residual
	 * is under 1e-6 radians.
	 */
	private static double solveKepler(double meanAnomaly) {
	    /* Newton's method on Kepler's equation (mean anomaly given in degrees):
	       E[j+1] = E[j] - (E[j] - e * sin(E[j]) - M) / (1 - e * cos(E[j]))
	    */
	    double eccentricity = 0.016718D;
	    double m = toRadians(meanAnomaly);
	    double e = m;
	    double delta;
	    do {
	        delta = e - eccentricity * Math.sin(e) - m;
	        e -= delta / (1.0D - eccentricity * Math.cos(e));
	    } while (Math.abs(delta) - 1.0E-06D > 0.0D);
	    return e;
	}
	
	/**
	 * Returns the percent illuminated, 0 to 100, negated while waning. As a side effect it sets
	 * the shared static age.
	 */
	private static double computeIllumination(double julianDay) /* Lunar ephemeris based upon perturbation theory */ {
	    double jd = julianDay - 2444238.5D /* days since epoch 1980.0 (JD 2444238.5) */; 
	    double sun_epoch_longitude = 278.83354D /* Sun's ecliptic longitude at epoch 1980.0 */; 
	    double sun_perigee_longitude = 282.596403D /* ecliptic longitude of the Sun's perigee */; 
	    double sun_motion = 0.9856473320990837D; /* Sun's angular motion per day */ 
	    double moon_epoch_longitude = 64.975464D /* Moon's mean longitude at epoch 1980.0 */; 
	    double moon_motion = 13.1763966D /* Moon's angular motion per day */; 
	    double moon_perigee_longitude = 349.383063D /* Moon's mean longitude of perigee at epoch 1980.0 */; 
	    double perigee_motion = 0.1114041D /* perigee's motion per day */; 
	    double n = normalizeDegrees(sun_motion * jd);
	    double m = normalizeDegrees(n + sun_epoch_longitude - sun_perigee_longitude);
	    double E = solveKepler(m);

	    // true anomaly of the Sun
	    double v = 2.0D * toDegrees(arcTan(Math.sqrt(1.0340044870138985D) * Math.tan(E / 2.0D)));
	    double L = v + sun_perigee_longitude; // Sun's ecliptic longitude
	    L = normalizeDegrees(L);


	    // lunar orbit computation
	    n = normalizeDegrees(moon_motion * jd + moon_epoch_longitude);
	    double M = normalizeDegrees(n - perigee_motion * jd - moon_perigee_longitude);
	    double evcor = 1.2739D /* Evection correction */ * Math.sin(toRadians(2.0D * (n - L) - M));

	    double A3 = 0.1858 /* Annual equation */ 
	            * Math.sin(toRadians(m));
	    double M1 = M + evcor - A3 - 0.37 /* third correction term */ * Math.sin(toRadians(m));
	    double mev = 6.2886 /* Equation of the centre */ * Math.sin(toRadians(M1));
	    double A4 = 0.214 /* fourth correction term */ * Math.sin(toRadians(2.0 * M1));
	    double lP = n + evcor + mev - A3 + A4; // moon's longitude

	    double Ev = 0.6583 /* Variation */ * Math.sin(toRadians(2.0 * (lP - L)));
	    lP = lP + Ev; // moon longitude corrected

	    double D = lP - L; // moon age: distance Sun-Moon
	    // D = 0 gives 0, D = 90 gives 50, and D = 180 gives 100.
	    double percent = 50.0D * (1.0D - Math.cos(toRadians(D))); // percent of visibility
	    
	    if (0D < normalizeDegrees(D) - 180.0D) {
	        // The Moon is waning.
	        percent = -percent; // in order to negate illumination percentage
	    }

	    // Age in days into a 29.53058868-day cycle; D = 180 gives about 14.77.
	    age = 29.53058868D * (normalizeDegrees(D) / 360D);

	    
	    return percent;
	}
	
	/**
	 * Calendar fields 1, 2, 5, 11, 12 and 13 are YEAR, MONTH (0-based), DAY_OF_MONTH, HOUR_OF_DAY,
	 * MINUTE and SECOND.
	 */
	private static double toJulianDay(Calendar calendar) {
		long year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		int gregorianCorrection = 0;
		int adjustedMonth = month + 1;
		long adjustedYear = year;
		// January and February count as months 13 and 14 of the previous year, so any leap day
		// falls at the end of the counted year.
		if (adjustedMonth <= 2) {
			adjustedYear--;
			adjustedMonth += 12;
		}
		// dates from 5 October 1582 on get the Gregorian correction
		if ((year >= 1582L) && ((year != 1582L) || ((month >= 9) && ((month != 9) || (day >= 5))))) {
			int century = (int) (adjustedYear / 100L);
			gregorianCorrection = 2 - century + century / 4;
		}
		// Example: 1 January 2000 00:00 gives 2452653 + 428 + 1 - 13 - 1524.5 = 2451544.5.
		return (long) (365.25D * (adjustedYear + 4716L)) + (int) (30.600100000000001D * (adjustedMonth + 1)) + day + gregorianCorrection - 1524.5D + (hour * 3600L + minute * 60L + second) / 86400D;
	}
	
	
	public final double getIllumination() {
		julianDay = toJulianDay(calendar) - settings.offsetMinutes / 1440D;
		return illumination = computeIllumination(julianDay);
	}
	
	public final int getPhaseIndex() {
		return moonPhaseIndex(calendar);
	}
	
	private static int moonPhaseIndex(Calendar calendar) {		
		// Days before each 1-based month, minus one, so 1 January becomes day 0 and 1 February
		// becomes day 31.
		int[] daysBeforeMonth = new int[]{ -1, -1, 30, 58, 89, 119, 150, 180, 211, 242, 272, 303, 333 };

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);

		double days = day + (hour / 24) + (minute / 1440) + (second / 86400); // days past beginning of month
		if ((month < 0) || (month > 12))
			month = 0;
		days = days + daysBeforeMonth[month];

		if ((month > 2) && isLeapYear(year))
			days = days + 1;

		/* calculate when the new moon occurred in the year */
		int C = year / 100 + 1;
		int golden = (year % 19) + 1;
		int G = (8 * C + 5) / 25;
		int X = (3 * C) / 4;
		int Z = X - 12;
		int epact = (11 * golden + 20 + G - 5 - Z) % 30;

		// Keeps the epact within 1 to 30.
		if (epact <= 0)
			epact = epact + 30;

		if (((epact == 25) && (golden > 11)) || (epact == 24))
			epact = epact + 1;

		// The sum mod 177, divided by 22, gives 0 to 8. The mask folds 8 back to 0, so phases run
		// 0 to 7.
		return ((((int) days + epact) * 6) + 11) % 177 / 22 & 7;
	}
	
	private static boolean isLeapYear(int year) {
		// 2000 is a leap year, 1900 is not.
		return ((year % 4) == 0) && (((year % 400) == 0) || ((year % 100) != 0));
	}

	public final void setCalendar(Calendar calendar) {
		this.calendar = calendar;
		julianDay = toJulianDay(calendar) - settings.offsetMinutes / 1440D;
		illumination = computeIllumination(julianDay);
	}
	
	/**
	 * Reads the age from the most recent computation on any instance. For example, 14.77 days
	 * gives "14 days, 18 hours, 28 minutes".
	 */
	public static String formatAge() {
		int days = (int) age;
		int hours = (int) ((age - Math.floor(age)) * 24.0);
		int minutes = (int) ((age - Math.floor(age)) * 1440.0) % 60;
		return days + ((days == 1) ? " day, " : " days, ") + hours
				+ ((hours == 1) ? " hour, " : " hours, ") + minutes	+ ((minutes == 1) ? " minute" : " minutes");
	}
	
	private static double arcTan(double x) {
        // arc tangent approximation: range reduction by 30 degree steps and a rational polynomial

        double I3 = 1.7320508075688772;
        double Pi6 = 0.5235987755982988;
        double Pi12 = 0.2617993877991494;
        double val;
        int sign, complement, region;
        val = x;
        sign = 0;
        if (val < 0) { sign = 1; val = -val; }
        complement = 0;
        // For values above 1, uses atan(x) = pi/2 - atan(1/x), undone below.
        if (val > 1.0) { complement = 1; val = (1.0/val); }
        region = 0;
        while (val > Pi12) {
            region = region + 1;
            // atan(x) = pi/6 + atan((x*sqrt3 - 1)/(x + sqrt3)), so each step adds pi/6 back later.
            val = (((val * I3) - 1.0) * (1.0 / (val + I3)));
        }

        val = (((((0.55913709 / (1.4087812 + (val * val)))
                   + 0.60310579) - (0.05160454 * (val * val))) * val));
        while (region > 0) {
            val = val + Pi6;
            region = region - 1;
        }

        if (complement != 0) { val = (1.5707963267948966 - val); }
        if (sign != 0) { val = -val; }

        return(val);
    }	
}
