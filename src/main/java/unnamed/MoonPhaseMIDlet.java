/*
 * Runs a phone app that shows the Moon's phase for a chosen date and time. startApp builds the
 * main form once, and each date change goes through itemStateChanged, which hands the picked date
 * to the shared MoonPhase before showMoon rebuilds the result rows. One MoonSettings object holds
 * the offset and the display flags. The Settings screen copies those values into new fields, and
 * Save writes them back, stores them and redraws, so the main form reflects them at once.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the Moon for the date in the date field, and lets the user change the settings.
 */
public final class MoonPhaseMIDlet extends MIDlet implements CommandListener, ItemStateListener {

	/**
	 * Looked up by getPhaseIndex. The tests expect 0 for new moon, 2 for first quarter, 4 for full
	 * moon and 6 for last quarter, so the order of these names matters.
	 */
	private static final String[] PHASE_NAMES = {
		"New moon", "Waxing crescent", "First quarter", "Waxing gibbous",
		"Full moon", "Waning gibbous", "Last quarter", "Waning crescent",
	};

	/**
	 * These are left package-visible so tests can pass them to commandAction, which tells them
	 * apart by reference.
	 */
	final Command exitCommand = new Command("Exit", Command.EXIT, 1);
	final Command settingsCommand = new Command("Settings", Command.SCREEN, 2);
	final Command saveCommand = new Command("Save", Command.OK, 1);
	final Command backCommand = new Command("Back", Command.BACK, 2);

	private MoonSettings settings;
	private MoonPhase moonPhase;
	private Form form;
	private DateField dateField;
	private Form settingsForm;
	private TextField offsetField;
	private ChoiceGroup flagsGroup;

	protected void startApp() {
		// Called again after pauseApp; the form is kept.
		if (form != null) {
			return;
		}
		settings = new MoonSettings();
		// MoonPhase starts from the current time, and the date field below is set to the current
		// time too, so both agree until the user picks a date.
		moonPhase = new MoonPhase(Calendar.getInstance(), settings);
		form = new Form("Moon Phase");
		dateField = new DateField("Date", DateField.DATE_TIME);
		dateField.setDate(new Date());
		form.append(dateField);
		form.addCommand(exitCommand);
		form.addCommand(settingsCommand);
		form.setCommandListener(this);
		form.setItemStateListener(this);
		showMoon();
		Display.getDisplay(this).setCurrent(form);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	private void showMoon() {
		// formatAge reads the age that getIllumination computes, so it comes after it.
		double illumination = moonPhase.getIllumination();
		// Item 0 is the date field. Everything after it is the previous result, which is removed
		// so rows for settings that are now off do not linger.
		while (form.size() > 1) {
			form.delete(1);
		}
		form.append(new StringItem("Phase", PHASE_NAMES[moonPhase.getPhaseIndex()]));
		if (settings.showPercent) {
			// Illumination is signed. Its magnitude, rounded half up, gives the percent, and a
			// negative value marks a waning Moon: for example, -49.6 shows as "50%, waning".
			form.append(new StringItem("Illuminated", (int) (Math.abs(illumination) + 0.5D) + "%, "
					+ ((illumination < 0D) ? "waning" : "waxing")));
		}
		if (settings.showAge) {
			form.append(new StringItem("Age", MoonPhase.formatAge()));
		}
	}

	public void itemStateChanged(Item item) {
		// The date field gives a Date, so it is wrapped in a Calendar in the default time zone
		// before MoonPhase gets it.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateField.getDate());
		moonPhase.setCalendar(calendar);
		showMoon();
	}

	public void commandAction(Command command, Displayable displayable) {
		Display display = Display.getDisplay(this);
		if (command == exitCommand) {
			notifyDestroyed();
		} else if (command == settingsCommand) {
			// The settings form is rebuilt each time it opens, so its fields show the current
			// values and not edits abandoned with Back.
			settingsForm = new Form("Settings");
			offsetField = new TextField("Offset from UT (minutes)", String.valueOf(settings.offsetMinutes), 6,
					TextField.NUMERIC);
			flagsGroup = new ChoiceGroup(null, Choice.MULTIPLE, new String[] { "Show percent", "Show age" }, null);
			flagsGroup.setSelectedIndex(0, settings.showPercent);
			flagsGroup.setSelectedIndex(1, settings.showAge);
			settingsForm.append(offsetField);
			settingsForm.append(flagsGroup);
			settingsForm.addCommand(saveCommand);
			settingsForm.addCommand(backCommand);
			settingsForm.setCommandListener(this);
			display.setCurrent(settingsForm);
		} else if (command == saveCommand) {
			try {
				// Short.parseShort rejects an empty string, non-digits and values outside a short.
				// A bad offset therefore returns here before any setting changes, and the alert
				// then falls back to the settings form.
				settings.offsetMinutes = Short.parseShort(offsetField.getString());
			} catch (NumberFormatException e) {
				display.setCurrent(new Alert("Offset", "The offset must be a whole number of minutes from -32768 to 32767.",
						null, AlertType.ERROR), settingsForm);
				return;
			}
			settings.showPercent = flagsGroup.isSelected(0);
			settings.showAge = flagsGroup.isSelected(1);
			settings.save();
			// showMoon reads the flags just set, so the main form adds or drops the percent and
			// age rows at once.
			showMoon();
			display.setCurrent(form);
		} else if (command == backCommand) {
			// Back discards the edits, because the settings object is untouched and the next
			// Settings command builds fresh fields.
			display.setCurrent(form);
		}
	}
}
