/*
 * Drives MeasureActivity against the connected OTDR and checks what each mode leaves behind:
 * labels on the screen, stored preferences, the SOR files under Const.BASIC_PATH and the command
 * bytes the OTDR received. JUnit runs HostedTest.hostUp before setUp, so the app folder is already
 * emptied and the link service exists when setUp connects it. Each test then sets preferences,
 * opens the screen and triggers a measurement. Background work is never awaited directly;
 * Host.idleUntil polls for a visible result such as a label, a file or the last command byte.
 */
package com.alnevex.otdrv3rt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alnevex.otdrv3rt.common.CommonUtil;
import com.alnevex.otdrv3rt.common.Const;
import com.alnevex.otdrv3rt.view.common.InputBoxPopup;
import com.alnevex.otdrv3rt.view.common.ListViewPopup;
import com.alnevex.otdrv3rt.view.common.SaveDialog;
import com.alnevex.otdrv3rt.view.measurement.MeasureActivity;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Measuring on the measure screen with the OTDR stand-in connected. */
public class MeasureTest extends HostedTest {
	/**
	 * The screen under test; each open call replaces it, and every helper reads from whichever
	 * screen was opened last.
	 */
	private MeasureActivity measure;

	@Before
	public void setUp() {
		// Host.connect returns only once PrefManager reports the link as connected, so every
		// screen a test opens already sees the link up.
		Host.connect(otdr);
	}

	private void open() {
		// setup() carries the activity through create, start and resume. The idle that follows
		// runs whatever those steps posted, so the labels are filled before a test reads them.
		measure = Robolectric.buildActivity(MeasureActivity.class).setup().get();
		Host.idle();
	}

	private String text(int id) {
		return ((TextView) measure.findViewById(id)).getText().toString();
	}

	private File[] sorFiles() {
		// listFiles returns null while the folder does not exist yet, which is the case before the
		// first save; that null becomes an empty array. Only names ending in .sor are counted.
		File[] files = new File(Const.BASIC_PATH).listFiles((d, n) -> n.endsWith(".sor"));
		return files == null ? new File[0] : files;
	}

	private void choose(int field, String row) {
		// A null typed value means no Input row is used, so the chosen row is taken as it is.
		Host.choose(measure, field, row, null);
	}

	/** Types into the text dialog a settings field opens and presses OK. */
	private void enter(int field, String value) {
		measure.findViewById(field).performClick();
		// The click opens an AlertDialog whose view is a bare EditText. The most recently shown
		// dialog is taken to be that one.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(value);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	private File measureOnce() {
		// Clears any queued activity starts, so a start left over from earlier steps is not
		// mistaken for one made by this measurement.
		shadowOf(measure).clearNextStartedActivities();
		measure.findViewById(R.id.btnMeasure).performClick();
		// The file label ends in .sor only after the file has been saved. The one-file check that
		// follows relies on hostUp having emptied the folder.
		Host.idleUntil(() -> text(R.id.textFileNo).endsWith(".sor"));
		File[] files = sorFiles();
		assertEquals(1, files.length);
		return files[0];
	}

	private static boolean dialogShown(String message) {
		// Scans every dialog shown so far, not just the latest, because a later dialog may have
		// replaced the mode dialog. String.valueOf keeps a dialog with no message from throwing.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return true;
		}
		return false;
	}

	@Test
	public void settingsShowOnScreenAndAreStored() {
		open();
		choose(R.id.textDistanceSpan, "10");
		assertEquals("10.0 Km", text(R.id.textDistanceSpan));
		assertEquals(10f, pref.getDistanceSpanEx(), 0);
		// The read length follows from the span and the IOR. At 10 km the sampling is 100 MHz;
		// with an IOR of 1.4827, one sample covers about 0.5055 m, so 10000 m gives a ceiling of
		// about 19784 samples.
		assertEquals(CommonUtil.calReadLen(10, pref.getIOREx(), false), pref.getReadLenEx());
		choose(R.id.textAverage, "10 sec");
		assertEquals("10 sec", text(R.id.textAverage));
		// The average is stored as a count rather than as seconds.
		assertEquals(16384, pref.getAverageEx());
		choose(R.id.textPulseWidth, "100");
		assertEquals("100 ns", text(R.id.textPulseWidth));
		assertEquals(100, pref.getPulseWidthEx());
		choose(R.id.chooseWavelength, "1550");
		assertEquals("1550", text(R.id.chooseWavelength));
		assertEquals(1550, pref.getChooseWaveLength());
		enter(R.id.textIOR, "1.5");
		assertEquals("1.5", text(R.id.textIOR));
		assertEquals(1.5f, pref.getIOREx(), 0);
		enter(R.id.textIOR, ""); // a cleared field keeps the IOR
		assertEquals("1.5", text(R.id.textIOR));
		assertEquals(1.5f, pref.getIOREx(), 0);
		enter(R.id.textStartPos, "100");
		assertEquals("100 m", text(R.id.textStartPos));
		assertEquals(100, pref.getStartPos());
		enter(R.id.textStartPos, "12.5"); // the keypad allows a decimal point
		// The entry is rounded to whole metres, and 12.5 goes up to 13. The label and the
		// preference both hold the rounded value.
		assertEquals("13 m", text(R.id.textStartPos));
		assertEquals(13, pref.getStartPos());
	}

	@Test
	public void inputRowReturnsTheNumberAndRefusesABadEntry() {
		Intent request = new Intent().putExtra(ListViewPopup.EXTRA_KEY_ITEMS, new String[] {"IOR", "1.4827", "Input"});
		ListViewPopup popup = Robolectric.buildActivity(ListViewPopup.class, request).setup().get();
		ListView list = popup.findViewById(R.id.dialoglist);
		shadowOf(list).populateItems();
		// Row 1 opens an InputBoxPopup. That activity is built by hand from the started intent,
		// and its result is passed back through receiveResult.
		list.getChildAt(1).performClick();
		Intent ask = shadowOf(popup).getNextStartedActivityForResult().intent;
		InputBoxPopup box = Robolectric.buildActivity(InputBoxPopup.class, ask).setup().get();
		for (String bad : new String[] {"", "abc"}) {
			((EditText) box.findViewById(R.id.inputEdit)).setText(bad);
			box.findViewById(R.id.btnConfirm).performClick();
			// An empty entry and a non-numeric entry are each refused the same way: a toast
			// appears and the box stays open.
			assertEquals("Value error!", ShadowToast.getTextOfLatestToast());
			assertFalse(box.isFinishing());
		}
		((EditText) box.findViewById(R.id.inputEdit)).setText("1.5");
		box.findViewById(R.id.btnConfirm).performClick();
		assertTrue(box.isFinishing());
		shadowOf(popup).receiveResult(ask, shadowOf(box).getResultCode(), shadowOf(box).getResultIntent());
		// Once the box is accepted, the popup shows the value with two decimals, so 1.5 is shown
		// as 1.50.
		assertEquals("1.50", ((TextView) popup.findViewById(R.id.textInputValue)).getText().toString());
	}

	@Test
	public void sorMeasurementWritesAValidSorFileAndOpensIt() throws Exception {
		pref.setDistanceSpanEx(10); // the trace reaches 8.8 dB, where dB x 1000 needs rounding
		open();
		File file = measureOnce();
		assertTrue(dialogShown("Sor Mode"));
		SorBytes sor = new SorBytes(file);
		assertTrue(file.getName(), file.getName().matches("\\d{6}_\\d{6}_1310_100ns_10\\.0km\\.sor"));
		// The wavelength is stored in tenths of a nanometre, so 1310 becomes 13100. The group
		// index is the IOR times 100000, so 1.4827 becomes 148270.
		assertEquals(13100, sor.wavelengthX10);
		assertEquals(100, sor.pulse);
		assertEquals(148270, sor.groupIndex);
		assertEquals(500000, sor.dataSpacing); // 10000 samples at 200 MS/s, in 100 ps
		assertEquals(8, (int) sor.sizes.get("Cksum"));
		assertEquals(pref.getReadLenEx(), sor.points);
		// The stored samples must match the trace the OTDR sent, value for value.
		assertArrayEquals(otdr.traceSent, sor.samples);
		int splice = (int) (3200 * 1.4827 / 0.0299792458); // 40% of an 8 km fibre, one way in 100 ps
		// At 3200 m, one way, 3200 × 1.4827 / 0.0299792458 comes to about 158264. The tolerance of
		// 2 absorbs differences in float rounding.
		assertEquals(splice, sor.eventTimes[0], 2);
		assertEquals(3, sor.eventTimes.length);
		assertEquals("10.0 Km", text(R.id.textDistanceSpan));
		assertEquals("1.4827", text(R.id.textIOR));
		assertEquals(file.getName(), text(R.id.textFileNo));
	}

	@Test
	public void prefixNamingPutsPrefixAndCoreInTheNameAndAdvancesTheCore() {
		pref.setDistanceSpanEx(5);
		pref.setPrefixChk(true);
		pref.setPrefixSOR("CAB");
		pref.setCoreSOR("3");
		open();
		File file = measureOnce();
		assertTrue(file.getName(), file.getName().matches("CAB_3_\\d{6}_\\d{6}_1310_50ns_5\\.0km\\.sor"));
		// The core number in the name is used first and then advanced, so the next file gets core
		// 4.
		assertEquals("4", pref.getCoreSOR());
	}

	@Test
	public void launchPositionMovesTheTraceStartAndTheEvents() throws Exception {
		pref.setDistanceSpanEx(5);
		open();
		enter(R.id.textStartPos, "100");
		SorBytes sor = new SorBytes(measureOnce());
		// At 5 km the sampling is 100 MHz. With an IOR of 1.4827, 100 m spans about 197.8 samples,
		// so 197 samples are cut from the front of the trace.
		double metresPerSample = 2.99792458 / (pref.getIOREx() * 4);
		assertEquals(pref.getReadLenEx() - (int) (100 / metresPerSample), sor.samples.length);
		// Each event time moves back by the one-way time to the launch position. With an IOR of
		// 1.4827, the splice at 1600 m (about 79132) minus 100 m (about 4945) gives about 74187.
		int splice = (int) (1600 * pref.getIOREx() / 0.0299792458) - (int) (100 * pref.getIOREx() / 0.0299792458);
		assertEquals(splice, sor.eventTimes[0], 2);
	}

	@Test
	public void autoSpanStoresTheOtdrsParametersAndNamesTheFileAutoSpan() throws Exception {
		open();
		choose(R.id.textDistanceSpan, "Auto");
		assertEquals("Auto", text(R.id.textDistanceSpan));
		File file = measureOnce();
		assertTrue(dialogShown("Auto Sor Mode"));
		assertTrue(file.getName(), file.getName().endsWith("_1310_100ns_Auto-span.sor"));
		// After an Auto measurement, the preferences hold the sampling and pulse width the OTDR
		// reported. The expected read length is that of a 10 km span at 100 MHz.
		assertEquals(100, pref.getSamplingMhzEx());
		assertEquals(100, pref.getRealPulseWidth());
		int readLen = (int) Math.ceil(10000 / (2.99792458 / (pref.getIOREx() * 4)));
		assertEquals(readLen, pref.getReadLenEx());
		assertEquals(readLen, new SorBytes(file).samples.length);
	}

	@Test
	public void manualSaveKeepsTempAndTheSaveDialogRenamesIt() {
		pref.setDistanceSpanEx(5);
		pref.setSorSaveMode(1);
		pref.setChooseWaveLength(1550);
		open();
		measure.findViewById(R.id.btnMeasure).performClick();
		File temp = new File(Const.BASIC_PATH, "temp.sor");
		// In manual save mode the trace is first written to temp.sor, and then the save dialog is
		// started.
		Host.idleUntil(() -> temp.exists() && shadowOf(measure).peekNextStartedActivity() != null);
		// the OTDR's answer to the stop that ends the measurement reports its wavelength
		Host.idleUntil(() -> otdr.commandsReceived()[otdr.commandsReceived().length - 1] == (byte) 0x99);
		// Keeps the looper running for a further 300 ms of wall time, so the OTDR's answer is
		// handled before the dialog's default name is read.
		long answered = System.currentTimeMillis() + 300;
		Host.idleUntil(() -> System.currentTimeMillis() > answered);
		Intent save = shadowOf(measure).getNextStartedActivity();
		assertEquals(SaveDialog.class.getName(), save.getComponent().getClassName());
		SaveDialog dialog = Robolectric.buildActivity(SaveDialog.class, save).setup().get();
		EditText name = dialog.findViewById(R.id.editFileName);
		String defaultName = name.getText().toString();
		assertTrue(defaultName, defaultName.endsWith("_1550_50ns_5.0km"));
		// With the name field cleared, the default name is kept. The prefix and an underscore go
		// in front of it, and temp.sor is removed once the file is renamed.
		name.setText("");
		((EditText) dialog.findViewById(R.id.editPrefix)).setText("CAB");
		dialog.findViewById(R.id.btnConfirm).performClick();
		assertTrue(new File(Const.BASIC_PATH, "CAB_" + defaultName + ".sor").exists());
		assertFalse(temp.exists());
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void realTimeAlternatesBufferFilesUntilPressedAgain() {
		pref.setDistanceSpanEx(5);
		pref.setSavePDF(true);
		pref.setSaveSOR(false);
		open();
		int average = pref.getAverageEx();
		measure.findViewById(R.id.btnRealTime).performClick();
		// Starting real time sets the label, turns SOR saving on and PDF saving off. Stopping
		// restores both settings and the average that was stored before.
		assertTrue(text(R.id.textFileNo).startsWith("REAL-TIME"));
		assertFalse(pref.getSavePDF());
		assertTrue(pref.getSaveSOR());
		File buffer0 = new File(Const.BASIC_PATH, "buffer0.sor"), buffer1 = new File(Const.BASIC_PATH, "buffer1.sor");
		// Waiting until both buffer files exist shows that real time has written at least twice.
		Host.idleUntil(() -> buffer1.exists() && buffer0.exists());
		// the thinned samples cover the whole span: the last lies past the 4 km fibre's end, on the noise floor
		GraphicalView chart = (GraphicalView) ((LinearLayout) measure.findViewById(R.id.graphLayout)).getChildAt(0);
		// The chart is the first child of the graph layout, and its first series is the trace,
		// with x in km and y in dB.
		XYSeries trace = ((XYMultipleSeriesDataset) ReflectionHelpers.getField(chart, "dataset")).getSeriesAt(0);
		int last = trace.getItemCount() - 1;
		assertEquals(5, trace.getX(last), 0.05);
		assertEquals(-35, trace.getY(last), 0.2);
		measure.findViewById(R.id.btnRealTime).performClick();
		Host.idleUntil(() -> otdr.commandsReceived()[otdr.commandsReceived().length - 1] == (byte) 0x99);
		byte[] sent = otdr.commandsReceived();
		// The second press stops real time: the last command byte received must be 0x99, and the
		// one just before it must be 0x21.
		assertEquals((byte) 0x21, sent[sent.length - 2]);
		assertEquals(average, pref.getAverageEx());
		assertTrue(pref.getSavePDF());
		assertFalse(pref.getSaveSOR());
		assertEquals("", text(R.id.textFileNo));
	}

	@Test
	public void realTimeAboveFiftyKmStartsAndShowsItsAverage() {
		pref.setDistanceSpanEx(100);
		open();
		measure.findViewById(R.id.btnRealTime).performClick();
		Host.idleUntil(() -> new File(Const.BASIC_PATH, "buffer0.sor").exists());
		assertEquals(measure.getString(R.string.two_sec), text(R.id.textAverage)); // 1024 at this span
		measure.findViewById(R.id.btnRealTime).performClick();
		Host.idleUntil(() -> otdr.commandsReceived()[otdr.commandsReceived().length - 1] == (byte) 0x99);
	}

	@Test
	public void aWavelengthTheOtdrLacksShowsTheErrorAndFreesTheControls() {
		pref.setDistanceSpanEx(5);
		open();
		choose(R.id.chooseWavelength, "1625");
		measure.findViewById(R.id.btnMeasure).performClick();
		// The error shows as a toast. The wavelength and span fields must be clickable again, and
		// no SOR file may have been written.
		Host.idleUntil(() -> measure.getString(R.string.error_wave).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(measure.findViewById(R.id.chooseWavelength).isClickable());
		assertTrue(measure.findViewById(R.id.textDistanceSpan).isClickable());
		assertEquals(0, sorFiles().length);
	}
}
