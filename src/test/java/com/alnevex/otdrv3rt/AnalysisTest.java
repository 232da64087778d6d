/*
 * Robolectric tests that drive the analysis screen through its file browser and check what it
 * draws and shows. setUp writes two generated SOR files, one in the base folder and one in its old
 * subfolder, plus a text file with a .sor name, then starts the screen. browse presses Open File,
 * clicks browser rows by name and, for Confirm, feeds the browser's result back to the screen.
 * Tests then wait on labels because opening finishes later, and read the chart, the bars and
 * private fields through reflection.
 */
package com.alnevex.otdrv3rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnevex.otdrv3rt.common.Const;
import com.alnevex.otdrv3rt.view.analysis.AnalysisActivity;
import com.alnevex.otdrv3rt.view.common.OpenDialog;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** The analysis screen: SOR files opened through the file browser, one or two traces drawn. */
public class AnalysisTest extends HostedTest {
	private AnalysisActivity analysis;

	@Before
	public void setUp() throws Exception {
		// As the 20 and 5 checks below show, the first number is the length in km the screen
		// reports; long.sor is longer than short.sor, which the refusal test relies on.
		SorFiles.write(app, Const.BASIC_PATH, "long.sor", 10, 4, 8);
		SorFiles.write(app, Const.BASIC_PATH + "old/", "short.sor", 5, 2, 4);
		// Plain text that fails the Map check, for the open-failure test.
		Files.write(new File(Const.BASIC_PATH, "broken.sor").toPath(), "not a trace".getBytes());
		analysis = Robolectric.buildActivity(AnalysisActivity.class).setup().get();
		Host.idle();
	}

	private String text(int id) {
		return ((TextView) analysis.findViewById(id)).getText().toString();
	}

	private void open(String... rows) {
		browse(R.id.btnConfirm, rows);
	}

	/** Open file, then walk the browser's rows by name (folders are entered) and press the button. */
	private OpenDialog browse(int button, String... rows) {
		analysis.findViewById(R.id.btnOpenFile).performClick();
		// The screen asks for a file with startActivityForResult; this intent builds the browser
		// and later routes its result back.
		Intent request = shadowOf(analysis).getNextStartedActivityForResult().intent;
		OpenDialog browser = Robolectric.buildActivity(OpenDialog.class, request).setup().get();
		ListView list = browser.findViewById(R.id.fileListView);
		for (String row : rows) {
			// Lays out the current rows so getChildAt sees them; repeated because entering a
			// folder replaces the rows.
			shadowOf(list).populateItems();
			boolean found = false;
			for (int i = 0; i < list.getChildCount() && !found; i++) {
				if (((TextView) list.getChildAt(i).findViewById(R.id.textFileName)).getText().toString().equals(row)) {
					list.getChildAt(i).performClick();
					found = true;
				}
			}
			assertTrue(row, found);
		}
		browser.findViewById(button).performClick();
		// Only Confirm returns a file to the screen; other buttons act inside the browser, which
		// is returned for their checks.
		if (button == R.id.btnConfirm) shadowOf(analysis).receiveResult(request, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		return browser;
	}

	private XYSeries series(int index) {
		// Index 0 is the first opened trace, 1 the second.
		Object chart = ReflectionHelpers.getField(analysis, "chartView");
		XYMultipleSeriesDataset dataset = ReflectionHelpers.getField(chart, "dataset");
		return dataset.getSeriesAt(index);
	}

	@Test
	public void aChosenFileIsDrawnAndASecondOneOverIt() {
		SorFiles.write(app, Const.BASIC_PATH, "wide.sor", 20, 4, 16); // 1.01 m per sample, twice the short file's
		open("wide.sor");
		Host.idleUntil(() -> text(R.id.textDistanceSpan).endsWith("Km"));
		assertEquals("20.0 Km", text(R.id.textDistanceSpan));
		assertEquals("1.4827", text(R.id.textIOR));
		// About 20000 m at 1.01 m per sample gives roughly 19800 points.
		assertTrue(series(0).getItemCount() > 19000);

		open("old", "short.sor");
		Host.idleUntil(() -> text(R.id.textDistanceSpan).equals("5.0 Km"));
		assertTrue(text(R.id.textFileNo2).contains("short"));
		XYSeries second = series(1); // drawn with its own spacing: it ends at its own 5 km
		assertEquals(5, second.getX(second.getItemCount() - 1), 0.0006);
		analysis.findViewById(R.id.graph1Text).performClick();
		assertEquals("20.0 Km", text(R.id.textDistanceSpan));
		analysis.findViewById(R.id.graph2Text).performClick();
		assertEquals("5.0 Km", text(R.id.textDistanceSpan));

		// With both slots filled, a further open is refused with a toast.
		analysis.findViewById(R.id.btnOpenFile).performClick();
		assertEquals(analysis.getString(R.string.toast_msg_impossible_file_open), ShadowToast.getTextOfLatestToast());

		// Init empties both slots: the first label returns to SOR1 and the span is blank.
		analysis.findViewById(R.id.btnInit).performClick();
		assertEquals("SOR1", text(R.id.textFileNo1));
		assertEquals("", text(R.id.textDistanceSpan));
		assertEquals(analysis.getString(R.string.clear_screen), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void barsArrowsAndZoomReadTheOpenedTrace() {
		// Before any trace is open, the vertical zoom only warns.
		analysis.findViewById(R.id.btnPlusY).performClick();
		assertEquals(analysis.getString(R.string.no_flag), ShadowToast.getTextOfLatestToast());
		open("long.sor");
		Host.idleUntil(() -> text(R.id.textDistanceSpan).endsWith("Km"));
		analysis.findViewById(R.id.btnImgA).performClick();
		double a = Double.parseDouble(text(R.id.textMeasureA));
		View right = analysis.findViewById(R.id.rightArrow);
		right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		double moved = Double.parseDouble(text(R.id.textMeasureA));
		assertTrue(moved > a);
		// the file's fibre: 5 dB, 0.35 dB/km, 0.5 dB more from 4 km
		assertEquals(-(5 + 0.35 * moved + (moved >= 4 ? 0.5 : 0)), Double.parseDouble(text(R.id.textMeasureAdB)), 0.01);
		analysis.findViewById(R.id.btnPlus).performClick();
		XYMultipleSeriesRenderer renderer = ReflectionHelpers.getField(analysis, "renderer");
		// Zooming in keeps bar A in view and narrows the span below 6 km.
		assertTrue(renderer.getXAxisMin() <= moved && moved <= renderer.getXAxisMax());
		assertTrue(renderer.getXAxisMax() - renderer.getXAxisMin() < 6);
	}

	private void press(View arrow) {
		arrow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		arrow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	@Test
	public void fineArrowStepsOnALongTraceReachTheNextSample() {
		SorFiles.write(app, Const.BASIC_PATH, "far.sor", 100, 40, 80); // eight fine steps per sample
		open("far.sor");
		Host.idleUntil(() -> text(R.id.textDistanceSpan).endsWith("Km"));
		analysis.findViewById(R.id.btnImgA).performClick();
		for (int i = 0; i < 10; i++) analysis.findViewById(R.id.btnPlus).performClick();
		View right = analysis.findViewById(R.id.rightArrow);
		for (int i = 0; i < 8; i++) press(right);
		double a = ReflectionHelpers.getField(analysis, "aBarXValue");
		for (int i = 0; i < 8; i++) press(right);
		float sample = ReflectionHelpers.getField(analysis, "pixelDistance");
		// Eight fine steps move A by one sample, pixelDistance, within a tenth of a sample.
		assertEquals(a + sample, (double) ReflectionHelpers.getField(analysis, "aBarXValue"), sample / 10);
	}

	@Test
	public void clearingForgetsTheTraceInTheWideViewAndItsLabel() {
		SorFiles.write(app, Const.BASIC_PATH, "wide.sor", 20, 4, 16);
		open("wide.sor");
		Host.idleUntil(() -> text(R.id.textDistanceSpan).endsWith("Km"));
		analysis.findViewById(R.id.btnImgA).performClick();
		analysis.findViewById(R.id.btnInit).performClick();
		press(analysis.findViewById(R.id.rightArrow)); // redraws the 20 km view from its thinned copies
		XYSeries shown = series(0);
		// Every drawn Y is 0 after clearing, so no value of the cleared trace remains in the wide
		// view.
		for (int i = 0; i < shown.getItemCount(); i++) assertEquals(0, shown.getY(i), 0);

		open("long.sor");
		Host.idleUntil(() -> text(R.id.textDistanceSpan).endsWith("Km"));
		assertTrue(text(R.id.textFileNo1).contains("long"));
		// The new file takes the first slot; the second keeps its placeholder label.
		assertEquals("SOR2", text(R.id.textFileNo2));
	}

	@Test
	public void shareSendsTheChosenFileFromTheEnteredFolder() {
		OpenDialog browser = browse(R.id.btnShare, "old", "short.sor");
		Intent chooser = shadowOf(browser).getNextStartedActivity();
		// The chooser wraps the send intent, whose stream URI must point at the file inside old
		// rather than in the base folder.
		Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(shared.getPath(), new File(shared.getPath()).exists());
	}

	@Test
	public void aSecondFileLongerThanTheFirstIsRefused() {
		open("old", "short.sor");
		Host.idleUntil(() -> text(R.id.textDistanceSpan).equals("5.0 Km"));
		open("long.sor");
		// A second file longer than the first fails with an alert, leaving slot two empty and the
		// span at 5 km.
		Host.idleUntil(() -> analysis.getString(R.string.open_failed).equals(MainScreenTest.latestAlertMessage()));
		assertNull(ReflectionHelpers.getField(analysis, "xDataArray2"));
		assertEquals("5.0 Km", text(R.id.textDistanceSpan));
	}

	@Test
	public void aFileThatIsNotSorShowsTheOpenFailure() {
		open("broken.sor");
		Host.idleUntil(() -> analysis.getString(R.string.open_file_notify).equals(ShadowToast.getTextOfLatestToast()));
		// The failed open leaves slot one empty.
		assertNull(ReflectionHelpers.getField(analysis, "xDataArray1"));
	}
}
