/*
 * Starts the MIDlet headless once for the whole class, then drives it the way the phone would: it
 * calls the listener methods directly and reads what ends up on the forms. The static midlet and
 * form are shared by every test, so saved settings and the current screen carry over from one test
 * to the next. waitFor covers the delay between a setCurrent call and the screen actually
 * changing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator as the phone does, with the record store in memory. */
public class MoonPhaseMIDletTest {

	private static MoonPhaseMIDlet midlet;
	private static Form form;

	@BeforeClass
	public static void startMIDlet() throws Exception {
		// With UTC as the default, the Calendar built in itemStateChanged reads the date field as
		// universal time, so the full-moon instant used below is the real one.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// Loading the MIDlet with the system class loader makes it the same MoonPhaseMIDlet class
		// the test code uses, which the cast below relies on.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "unnamed.MoonPhaseMIDlet" });
		// Headless.main does not wait for the MIDlet. This polls up to 100 times at 100 ms, about
		// ten seconds, and leaves midlet null if it never appears.
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++) {
			Thread.sleep(100);
		}
		midlet = (MoonPhaseMIDlet) MIDletBridge.getCurrentMIDlet();
		form = (Form) waitFor("Moon Phase");
	}

	/** Display.setCurrent lands a moment later. */
	private static Displayable waitFor(String title) throws InterruptedException {
		Displayable current = null;
		// It matches by title because the Alert and both forms are all Displayables. On timeout,
		// the error names whatever was showing.
		for (int i = 0; i < 100; i++) {
			current = Display.getDisplay(midlet).getCurrent();
			if (current != null && title.equals(current.getTitle())) {
				return current;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("showing " + current);
	}

	/**
	 * Returns the text of the first item with this label, or null when showMoon left no such row;
	 * tests use the null to check that a setting hid a row. The label must belong to a StringItem.
	 */
	private static String text(String label) {
		for (int i = 0; i < form.size(); i++) {
			if (label.equals(form.get(i).getLabel())) {
				return ((StringItem) form.get(i)).getText();
			}
		}
		return null;
	}

	@Test
	public void showsTheMoonForTheDatePicked() {
		assertNotNull(text("Phase"));
		// Item 0 is the date field. A programmatic setDate fires no item listener, so
		// itemStateChanged is called by hand, as it would be after a user edit.
		DateField dateField = (DateField) form.get(0);
		Calendar fullMoon = Calendar.getInstance();
		fullMoon.clear();
		fullMoon.set(2024, Calendar.JANUARY, 25, 17, 54);
		dateField.setDate(fullMoon.getTime());
		midlet.itemStateChanged(dateField);
		assertEquals("Full moon", text("Phase"));
		assertTrue(text("Illuminated"), text("Illuminated").startsWith("100%"));
	}

	@Test
	public void settingsAreKeptInTheRecordStore() throws Exception {
		try {
			// Removes the stored record first so the defaults are checked from an empty start. A
			// store that does not exist yet is fine.
			RecordStore.deleteRecordStore("moonphase");
		} catch (RecordStoreNotFoundException e) {
		}
		MoonSettings settings = new MoonSettings();
		assertEquals(0, settings.offsetMinutes);
		assertTrue(settings.showPercent && settings.showAge);
		settings.offsetMinutes = 720;
		settings.showAge = false;
		settings.save();
		// A fresh MoonSettings reads back what save wrote, here 720 and the flags. A second round
		// then checks that a negative offset, -90, and both flags off survive too.
		settings = new MoonSettings();
		assertEquals(720, settings.offsetMinutes);
		assertTrue(settings.showPercent);
		assertFalse(settings.showAge);
		settings.offsetMinutes = -90;
		settings.showPercent = false;
		settings.save();
		settings = new MoonSettings();
		assertEquals(-90, settings.offsetMinutes);
		assertFalse(settings.showPercent || settings.showAge);
	}

	@Test
	public void saveAppliesAndStoresTheSettings() throws Exception {
		// Leaves offset 60 stored with age hidden. Because the store and the MIDlet are shared,
		// any test run after this one sees that state.
		midlet.commandAction(midlet.settingsCommand, form);
		Form settingsForm = (Form) waitFor("Settings");
		((TextField) settingsForm.get(0)).setString("60");
		((ChoiceGroup) settingsForm.get(1)).setSelectedIndex(0, true);
		((ChoiceGroup) settingsForm.get(1)).setSelectedIndex(1, false);
		midlet.commandAction(midlet.saveCommand, settingsForm);
		waitFor("Moon Phase");
		assertNotNull(text("Illuminated"));
		// The Age row is gone because Save rebuilt the main form with showAge false.
		assertNull(text("Age"));
		MoonSettings saved = new MoonSettings();
		assertEquals(60, saved.offsetMinutes);
		assertTrue(saved.showPercent);
		assertFalse(saved.showAge);
	}

	@Test
	public void saveRefusesAnEmptyOffset() throws Exception {
		MoonSettings before = new MoonSettings();
		midlet.commandAction(midlet.settingsCommand, form);
		Form settingsForm = (Form) waitFor("Settings");
		((TextField) settingsForm.get(0)).setString("");
		((ChoiceGroup) settingsForm.get(1)).setSelectedIndex(0, !before.showPercent);
		midlet.commandAction(midlet.saveCommand, settingsForm);
		assertTrue(waitFor("Offset") instanceof Alert);
		MoonSettings after = new MoonSettings();
		assertEquals(before.offsetMinutes, after.offsetMinutes);
		assertEquals(before.showPercent, after.showPercent);
		// Returns to the main form so later tests start from it.
		midlet.commandAction(midlet.backCommand, settingsForm);
		waitFor("Moon Phase");
	}
}
