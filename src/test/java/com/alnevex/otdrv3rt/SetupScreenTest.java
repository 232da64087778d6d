/*
 * Drives SettingActivityEx with the link connected and checks two things: the diagnostics request
 * made when the screen opens, and the rules by which confirm, back and the threshold dialogs
 * decide what reaches PrefManager. Preferences are set before open, so each new screen starts from
 * them. One test reopens the screen with changed preferences to check a second case.
 */
package com.alnevex.otdrv3rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alnevex.otdrv3rt.view.setting.SettingActivityEx;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The setup screen: the OTDR's diagnostics, and the rules by which its choices are saved. */
public class SetupScreenTest extends HostedTest {
	private SettingActivityEx setup;

	@Before
	public void setUp() {
		Host.connect(otdr);
	}

	private void open() {
		setup = Robolectric.buildActivity(SettingActivityEx.class).setup().get();
		Host.idle();
	}

	private CheckBox box(int id) {
		return setup.findViewById(id);
	}

	@Test
	public void onOpenItAsksForDiagnosticsAndShowsTheFirmware() {
		open();
		Host.idleUntil(() -> "1610".equals(((TextView) setup.findViewById(R.id.otdrrHW)).getText().toString()));
		// The first command the OTDR receives after the screen opens is 0x1D. The hardware value
		// it answers with is both shown on the screen and stored.
		assertEquals(0x1D, otdr.commandsReceived()[0]);
		assertEquals("1610", pref.getOtdrHW());
	}

	@Test
	public void confirmKeepsPrefixNamingOnlyWithPrefixAndCoreAndNoManualSave() {
		pref.setPrefixSOR("CAB");
		pref.setCoreSOR("3");
		open();
		box(R.id.manualSave).performClick();
		// Checking prefix naming unchecks manual save. Confirm then keeps prefix naming, leaves
		// the save mode at 0 and stores the prefix.
		box(R.id.prefixChk).performClick(); // the two exclude each other
		assertFalse(box(R.id.manualSave).isChecked());
		box(R.id.savePDF).setChecked(true);
		setup.findViewById(R.id.btnConfirm).performClick();
		assertTrue(pref.getPrefixChk());
		assertEquals(0, pref.getSorSaveMode());
		assertTrue(pref.getSavePDF());
		assertEquals("CAB", pref.getPrefixSOR());
		assertTrue(setup.isFinishing());

		pref.setCoreSOR("");
		open();
		box(R.id.prefixChk).setChecked(true);
		setup.findViewById(R.id.btnConfirm).performClick();
		// With an empty core, confirm turns prefix naming off and clears the stored prefix.
		assertFalse(pref.getPrefixChk());
		assertEquals("", pref.getPrefixSOR());
	}

	@Test
	public void confirmWithSorSavingOffDropsManualSaveAndPrefix() {
		pref.setPrefixSOR("CAB");
		pref.setCoreSOR("3");
		open();
		box(R.id.manualSave).setChecked(true);
		box(R.id.saveSOR).setChecked(false);
		setup.findViewById(R.id.btnConfirm).performClick();
		assertFalse(pref.getSaveSOR());
		// With SOR saving off, confirm drops manual save, setting the mode to 0, and clears the
		// core.
		assertEquals(0, pref.getSorSaveMode());
		assertEquals("", pref.getCoreSOR());
	}

	private void pressBack() {
		// A full press of the back key: key down, then key up.
		setup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		setup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void aClearedThresholdFieldKeepsTheThreshold() {
		open();
		float loss = pref.getLossEventThresholdEx(), refl = pref.getReflEventThresholdEx();
		for (int field : new int[] {R.id.textLossEventThreshold, R.id.textReflEventThreshold}) {
			String shown = ((TextView) setup.findViewById(field)).getText().toString();
			setup.findViewById(field).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText("");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.idle();
			// A cleared field leaves both the label and the stored threshold unchanged.
			assertEquals(shown, ((TextView) setup.findViewById(field)).getText().toString());
		}
		assertEquals(loss, pref.getLossEventThresholdEx(), 0);
		assertEquals(refl, pref.getReflEventThresholdEx(), 0);
	}

	@Test
	public void backAsksAndSavesOnOkOrStaysOnCancel() {
		open();
		box(R.id.manualSave).setChecked(true);
		pressBack();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(setup.getString(R.string.save_exit), shadowOf(ask).getMessage().toString());
		// The neutral button keeps the screen open and saves nothing, so the mode stays 0 even
		// though manual save is checked. The positive button stores the checked box as mode 1 and
		// finishes the screen.
		ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.idle();
		assertFalse(setup.isFinishing());
		assertEquals(0, pref.getSorSaveMode());

		pressBack();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(1, pref.getSorSaveMode());
		assertTrue(setup.isFinishing());
	}
}
