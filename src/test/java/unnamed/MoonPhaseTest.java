/*
 * Checks MoonPhase against known phase instants in universal time, each built by at() with a
 * chosen offset in minutes. formatAge is static and reads the age left by the last getIllumination
 * call, so every age check first calls getIllumination on the instance it means.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class MoonPhaseTest {

	private static MoonPhase at(int year, int month, int day, int hour, int minute, int offsetMinutes) {
		// A UTC calendar keeps these instants independent of the default time zone.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.clear();
		calendar.set(year, month, day, hour, minute);
		MoonSettings settings = new MoonSettings();
		settings.offsetMinutes = (short) offsetMinutes;
		return new MoonPhase(calendar, settings);
	}

	@Test
	public void knownPhasesOfJanuary2024() {
		MoonPhase newMoon = at(2024, Calendar.JANUARY, 11, 11, 57, 0);
		// A delta of 1 allows one percent of slack. The -50 below shows that last quarter is
		// reported as waning.
		assertEquals(0D, newMoon.getIllumination(), 1D);
		assertEquals(0, newMoon.getPhaseIndex());
		MoonPhase firstQuarter = at(2024, Calendar.JANUARY, 18, 3, 53, 0);
		assertEquals(50D, firstQuarter.getIllumination(), 1D);
		assertEquals(2, firstQuarter.getPhaseIndex());
		MoonPhase fullMoon = at(2024, Calendar.JANUARY, 25, 17, 54, 0);
		assertEquals(100D, fullMoon.getIllumination(), 1D);
		assertEquals(4, fullMoon.getPhaseIndex());
		assertTrue(MoonPhase.formatAge(), MoonPhase.formatAge().startsWith("14 days, 18 hours, "));
		MoonPhase lastQuarter = at(2024, Calendar.FEBRUARY, 2, 23, 18, 0);
		assertEquals(-50D, lastQuarter.getIllumination(), 1D);
		assertEquals(6, lastQuarter.getPhaseIndex());
	}

	@Test
	public void septemberFullMoonGetsIndex4() {
		assertEquals(4, at(2025, Calendar.SEPTEMBER, 7, 18, 9, 0).getPhaseIndex());
	}

	@Test
	public void formatAgeUsesSingularAndPluralWords() {
		// The return value is ignored; the call only sets the age that formatAge prints.
		at(2024, Calendar.JANUARY, 12, 10, 27, 0).getIllumination();
		assertEquals("1 day, 1 hour, 1 minute", MoonPhase.formatAge());
		at(2024, Calendar.JANUARY, 18, 3, 53, 0).getIllumination();
		assertEquals("7 days, 8 hours, 58 minutes", MoonPhase.formatAge());
	}

	@Test
	public void offsetIsTakenFromTheCalendarTime() {
		double atUT = at(2024, Calendar.JANUARY, 18, 3, 53, 0).getIllumination();
		// 04:53 with a 60-minute offset is the same instant as 03:53 UT. The offset is therefore
		// subtracted from the calendar time, and both illuminations match.
		assertEquals(atUT, at(2024, Calendar.JANUARY, 18, 4, 53, 60).getIllumination(), 1E-9);
	}
}
