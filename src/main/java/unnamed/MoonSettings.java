/*
 * Keeps three display settings in record 1 of the "moonphase" record store, as a short followed by
 * two booleans; load reads them in the same order they are written. The constructor loads them,
 * and save writes the current values back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MoonSettings {
	
	/**
	 * Minutes subtracted from the Julian day in MoonPhase; 60 moves it back by 1/24 day.
	 */
	public short offsetMinutes;
	public boolean showPercent;
	public boolean showAge;

	public MoonSettings() {
		load();
	}
	
	public final void save() {
		RecordStore recordStore;
		try {
			recordStore = RecordStore.openRecordStore("moonphase", true);
		} catch (RecordStoreException e) {
			return;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeShort(offsetMinutes);
			dos.writeBoolean(showPercent);
			dos.writeBoolean(showAge);
			byte[] array = baos.toByteArray();
			// The first save adds the record, and later saves overwrite record 1.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(array, 0, array.length);
			} else {
				recordStore.setRecord(1, array, 0, array.length);
			}
			dos.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			
		}
	}
	
	private void load() {
		try {
			// With false, a missing store throws, so defaults apply (zero offset, both flags
			// true).
			RecordStore recordStore = RecordStore.openRecordStore("moonphase", false);
			byte[] recordData = recordStore.getRecord(1);
			ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
			DataInputStream dis = new DataInputStream(bais);
			offsetMinutes = dis.readShort();
			showPercent = dis.readBoolean();
			showAge = dis.readBoolean();
			dis.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			offsetMinutes = 0;
			showPercent = true;
			showAge = true;
		}
	}
}
