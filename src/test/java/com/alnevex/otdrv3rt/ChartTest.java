/*
 * Drives MeasureActivity through one measurement and checks the trace chart it draws. setUp sets a
 * 5 km distance span, connects the link service to the paired OTDR, builds the activity, clicks
 * Measure and idles until the file field names a .sor file, so every test starts with a drawn
 * trace. Tests read the panel through text and number, reach the private renderer and the chart's
 * dataset by reflection, and drive the arrows with raw touch events through press. Expected dB
 * readings come from level, a model of the fibre the OTDR reports.
 */
package com.alnevex.otdrv3rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alnevex.otdrv3rt.preference.PrefManager;
import com.alnevex.otdrv3rt.view.common.EventListDialog;
import com.alnevex.otdrv3rt.view.measurement.MeasureActivity;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Locale;

/** The trace chart on the measure screen after a measurement: markers, arrows, drag, zoom, events. */
public class ChartTest extends HostedTest {
	/**
	 * Kept so tests can pause and resume the measure screen, as happens when a popup over it
	 * closes.
	 */
	private ActivityController<MeasureActivity> controller;
	private MeasureActivity measure;

	@Before
	public void setUp() {
		// Set before the activity is built, because the arrow step and the zoom ranges asserted
		// below are fractions of this 5 km view.
		pref.setDistanceSpanEx(5);
		Host.connect(otdr);
		controller = Robolectric.buildActivity(MeasureActivity.class).setup();
		measure = controller.get();
		Host.idle();
		measure.findViewById(R.id.btnMeasure).performClick();
		// The measurement runs off the main thread, so the test polls the looper until the file
		// field ends in .sor, which is when the trace is on screen.
		Host.idleUntil(() -> text(R.id.textFileNo).endsWith(".sor"));
	}

	private String text(int id) {
		return ((TextView) measure.findViewById(id)).getText().toString();
	}

	private double number(int id) {
		// Drops the unit so the dB/km field parses like the others; any other text left in a field
		// makes parseDouble throw and fails the test.
		return Double.parseDouble(text(id).replace(" dB/Km", ""));
	}

	private GraphicalView chart() {
		// The chart is the first child of graphLayout; the cast fails if something else sits
		// there.
		return (GraphicalView) ((LinearLayout) measure.findViewById(R.id.graphLayout)).getChildAt(0);
	}

	private XYMultipleSeriesRenderer renderer() {
		// The renderer is a private field of the activity, read by reflection for the axis ranges
		// and margins.
		return ReflectionHelpers.getField(measure, "renderer");
	}

	/** The stand-in's 4 km fibre: 5 dB plus 0.35 dB/km, 0.3 dB at the splice (1.6 km), 0.7 dB at the connector (2.8 km). */
	private static double level(double km) {
		// Levels are negative and fall with distance, with each event's step added once it is
		// passed: level(2) = -(5 + 0.7 + 0.3) = -6.0 and level(3) = -(5 + 1.05 + 0.3 + 0.7) =
		// -7.05.
		return -(5 + 0.35 * km + (km >= 1.6 ? 0.3 : 0) + (km >= 2.8 ? 0.7 : 0));
	}

	private void click(int id) {
		measure.findViewById(id).performClick();
	}

	/** An arrow acts on touch: down steps once (and repeats while held), up ends it. */
	private void press(int arrow, long heldMillis) {
		View view = measure.findViewById(arrow);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Idling the main looper for heldMillis lets the arrow's delayed repeats come due; with 0
		// only the single step taken on down happens.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(heldMillis));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	@Test
	public void theTraceAndNumberedEventsAreDrawnWithTheFilesSettings() {
		XYMultipleSeriesDataset dataset = ReflectionHelpers.getField(chart(), "dataset");
		XYSeries trace = dataset.getSeriesAt(0);
		// The trace holds one point per read length stored in preferences.
		assertEquals(PrefManager.getInstance(measure).getReadLenEx(), trace.getItemCount());
		assertEquals(3, trace.getAnnotationCount());
		assertEquals("1", trace.getAnnotationAt(0));
		// The three annotations are the numbered events; the first, labelled 1, sits at the 1.6 km
		// splice within 0.01 km once shifted by 0.004.
		assertEquals(1.6, trace.getAnnotationX(0) + 0.004, 0.01);
		assertEquals("5.0 Km", text(R.id.textDistanceSpan));
		assertEquals("A)50 ns", text(R.id.textPulseWidth));
		assertEquals("1.4827", text(R.id.textIOR));
		// Bar A's dB reading must match the model at A's distance within 0.005 dB.
		assertEquals(level(number(R.id.textMeasureA)), number(R.id.textMeasureAdB), 0.005);
	}

	@Test
	public void barsMoveByArrowsAndThePanelReadsTheTrace() {
		// Selects bar A, so the arrows move A.
		click(R.id.btnImgA);
		double a = number(R.id.textMeasureA);
		assertEquals(level(a), number(R.id.textMeasureAdB), 0.005);
		press(R.id.rightArrow, 0);
		assertEquals(a + 0.05, number(R.id.textMeasureA), 0.001); // 1% of the 5 km view

		click(R.id.btnImgB);
		for (int i = 0; i < 5; i++) press(R.id.leftArrow, 0);
		double b = number(R.id.textMeasureB);
		// A has moved one 0.05 km step since it was read, so the expected A−B distance uses the
		// new position.
		a += 0.05;
		// The A−B field shows the absolute distance, so it does not matter which bar lies further
		// out.
		assertEquals(Math.abs(a - b), number(R.id.textMeasureA_B), 0.001);
		assertEquals(level(b), number(R.id.textMeasureBdB), 0.005);
		// The dB/km field is the level difference over the distance: bars at 2.0 and 3.0 km give
		// |-6.0 - (-7.05)| / 1.0 = 1.05.
		assertEquals(Math.abs(level(a) - level(b)) / Math.abs(a - b), number(R.id.textdBPerKm), 0.01);

		// held: the step repeats until the finger lifts
		press(R.id.leftArrow, 500);
		// Half a second held moves B by more than 0.2 km, that is more than four 0.05 km steps,
		// which only a repeating step can do.
		assertTrue(number(R.id.textMeasureB) < b - 0.2);
	}

	@Test
	public void aLongPressOnABarSelectsItAndDraggingMovesIt() {
		click(R.id.btnImgB); // B selected, A stays where it was
		double a = number(R.id.textMeasureA);
		XYMultipleSeriesRenderer r = renderer();
		GraphicalView chart = chart();
		int[] m = r.getMargins();
		// Margins are read as left m[1] and right m[3]; the plot width is the view width without
		// them.
		double plot = chart.getWidth() - m[1] - m[3];
		// Maps A's distance to a pixel: with axis 0–5 km, a 500 px plot and a 40 px left margin, a
		// = 2 gives 40 + 0.4 × 500 = 240.
		float x = (float) (m[1] + (a - r.getXAxisMin()) / (r.getXAxisMax() - r.getXAxisMin()) * plot);
		float y = chart.getHeight() / 2f;
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// The long click after the down on A's position selects A even though B was selected.
		chart.performLongClick();
		// The drag target is the pixel for 1 km further, by the same mapping.
		float to = (float) (m[1] + (a + 1 - r.getXAxisMin()) / (r.getXAxisMax() - r.getXAxisMin()) * plot);
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, to, y, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, y, 0));
		// barAFlag, a private field, shows the selection moved to A.
		assertTrue((Boolean) ReflectionHelpers.getField(measure, "barAFlag"));
		// The 0.02 km tolerance covers the rounding of the pixel positions.
		assertEquals(a + 1, number(R.id.textMeasureA), 0.02);
	}

	@Test
	public void zoomWorksAroundTheSelectedBarWithinItsLimits() {
		click(R.id.btnPlusY);
		// Zooming in Y with no bar selected does nothing but show the no_flag toast.
		assertEquals(measure.getString(R.string.no_flag), ShadowToast.getTextOfLatestToast());
		click(R.id.btnImgA);
		for (int i = 0; i < 10; i++) press(R.id.rightArrow, 0); // A to 1.5 km
		click(R.id.btnPlus);
		// X zoom centres on the selected bar: the new 2.5 km window, half the 5 km view, runs from
		// 0.25 to 2.75 around A at 1.5 km.
		assertEquals(0.25, renderer().getXAxisMin(), 0.01);
		assertEquals(2.75, renderer().getXAxisMax(), 0.01);
		click(R.id.btnPlusY);
		// After a Y zoom the level axis spans 20 dB.
		assertEquals(20, renderer().getYAxisMax() - renderer().getYAxisMin(), 0.01);
		click(R.id.btnMinus);
		// Zooming out brings the lower edge back to 0.
		assertEquals(0, renderer().getXAxisMin(), 0.01);
		// Twelve further zoom-ins run past the X limit, and the last toast is limit_x.
		for (int i = 0; i < 12; i++) click(R.id.btnPlus);
		assertEquals(measure.getString(R.string.limit_x), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theEventListShowsEachEventAndATapMovesTheBarThere() {
		click(R.id.btnImgA);
		// The Event button starts EventListDialog; the test takes that intent and builds the
		// dialog from it.
		click(R.id.btnEvent);
		Intent list = shadowOf(measure).getNextStartedActivity();
		EventListDialog dialog = Robolectric.buildActivity(EventListDialog.class, list).setup().get();
		ListView rows = dialog.findViewById(R.id.eventListView);
		shadowOf(rows).populateItems();
		// One row per event: splice, connector and end.
		assertEquals(3, rows.getChildCount());
		View connector = rows.getChildAt(1);
		assertEquals("2. ", ((TextView) connector.findViewById(R.id.textEventNo)).getText().toString());
		// The connector's location is printed in metres with two decimals, just under or just over
		// 2800 m.
		assertTrue(((TextView) connector.findViewById(R.id.textEventLoc)).getText().toString().matches("2(799\\.9\\d|800\\.0\\d)m"));
		assertEquals("0.700dB", ((TextView) connector.findViewById(R.id.textEventLoss)).getText().toString());
		assertEquals("-45.00dB", ((TextView) connector.findViewById(R.id.textEventRefl)).getText().toString());
		assertEquals("REF", ((TextView) connector.findViewById(R.id.textEventType)).getText().toString());
		assertEquals("END", ((TextView) rows.getChildAt(2).findViewById(R.id.textEventType)).getText().toString());
		// Tapping the connector row finishes the dialog; the bar position is then checked after
		// the measure screen pauses and resumes.
		shadowOf(rows).performItemClick(1);
		assertTrue(dialog.isFinishing());
		controller.pause().resume();
		assertEquals(2.8, number(R.id.textMeasureA), 0.001);
		press(R.id.rightArrow, 0);
		controller.pause().resume(); // a popup returns: the bar stays where the arrow left it
		assertEquals(2.85, number(R.id.textMeasureA), 0.001);

		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY); // a comma decimal separator
		try {
			click(R.id.btnEvent);
			dialog = Robolectric.buildActivity(EventListDialog.class, shadowOf(measure).getNextStartedActivity()).setup().get();
			rows = dialog.findViewById(R.id.eventListView);
			shadowOf(rows).populateItems();
			shadowOf(rows).performItemClick(1);
			controller.pause().resume();
		} finally {
			// Restored in finally so a failing step does not leave the German default for later
			// tests.
			Locale.setDefault(before);
		}
		// The bar must land on 2.8 km under a comma locale too; it is read from the aBarXValue
		// field, not from the panel text.
		assertEquals(2.8, (double) ReflectionHelpers.getField(measure, "aBarXValue"), 0.001);
	}
}
