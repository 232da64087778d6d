/*
 * Checks the files the app writes after a measurement, and the file browser's open and share.
 * measured brings the app to the same state as the chart tests: 5 km span, link connected, Measure
 * clicked and idled until a .sor name shows. Reports go to root's pdf and excel folders and
 * captures to screenshots, each named after the SOR file name in preferences, and tests open them
 * with iText, Apache POI and BitmapFactory. Native graphics mode lets bitmaps really be drawn and
 * decoded, and the 800x480 dp qualifier fixes the window the capture width is checked against.
 */
package com.alnevex.otdrv3rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.alnevex.otdrv3rt.common.Const;
import com.alnevex.otdrv3rt.view.analysis.AnalysisActivity;
import com.alnevex.otdrv3rt.view.common.OpenDialog;
import com.alnevex.otdrv3rt.view.measurement.MeasureActivity;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

/** PDF and XLS reports, screen captures, and the file browser's open and share. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp")
public class ExportTest extends HostedTest {
	/**
	 * The app's folder on external storage; the report and capture paths below are built under it.
	 */
	private final File root = new File(Environment.getExternalStorageDirectory(), "GCIotdr");

	private MeasureActivity measured() {
		pref.setDistanceSpanEx(5);
		Host.connect(otdr);
		MeasureActivity measure = Robolectric.buildActivity(MeasureActivity.class).setup().get();
		Host.idle();
		measure.findViewById(R.id.btnMeasure).performClick();
		Host.idleUntil(() -> ((TextView) measure.findViewById(R.id.textFileNo)).getText().toString().endsWith(".sor"));
		return measure;
	}

	@Test
	public void aMeasurementWithPdfAndXlsTickedWritesBothReports() throws Exception {
		// Both flags are set before measuring, since the reports are written when the measurement
		// ends.
		pref.setSavePDF(true);
		pref.setSaveXLS(true);
		measured();
		String name = pref.getSORFileName();
		File pdf = new File(root, "pdf/" + name + ".pdf"), xls = new File(root, "excel/" + name + ".xls");
		// The reports are written off the main thread, so the test waits for both files and at
		// least three toasts before reading them.
		Host.idleUntil(() -> pdf.exists() && xls.exists() && ShadowToast.shownToastCount() >= 3);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.pdf_saved)));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.xls_saved)));

		PdfReader reader = new PdfReader(pdf.getPath());
		String text = PdfTextExtractor.getTextFromPage(reader, 1);
		assertTrue(text, text.contains("1310 nm"));
		// The connector's distance may round either way around 2800 m.
		assertTrue(text, text.contains("2800.0") || text.contains("2799.9"));
		PdfDictionary xobjects = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
		// The first XObject on page 1 must be an image, which shows the chart is embedded in the
		// PDF.
		assertEquals(PdfName.IMAGE, xobjects.getAsStream(xobjects.getKeys().iterator().next()).getAsName(PdfName.SUBTYPE));

		try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(xls))) {
			Sheet sheet = book.getSheetAt(0);
			// Row and column indexes are zero-based: row 5 holds the wavelength, and rows 16 to 18
			// hold the splice, connector and end events.
			assertEquals("Wavelength: ", sheet.getRow(5).getCell(0).getStringCellValue());
			assertEquals("1310 nm", sheet.getRow(5).getCell(1).getStringCellValue());
			assertEquals("SPLICE", sheet.getRow(16).getCell(2).getStringCellValue());
			assertEquals("CON", sheet.getRow(17).getCell(2).getStringCellValue());
			assertEquals("END", sheet.getRow(18).getCell(1).getStringCellValue());
			// The connector's loss in column E is printed with two decimals.
			assertEquals("0.70dB", sheet.getRow(17).getCell(4).getStringCellValue());
		}
	}

	@Test
	public void theScreenButtonSavesTheWindowOnBothScreens() {
		MeasureActivity measure = measured();
		File shot = new File(root, "screenshots/" + pref.getSORFileName() + ".jpg");
		measure.findViewById(R.id.btnScreen).performClick();
		assertTrue(shot.exists());
		// The density is truncated to an int before multiplying, so at density 1 the expected
		// width is 800 − 447 = 353 px.
		assertEquals(800 * (int) app.getResources().getDisplayMetrics().density - 447,
				BitmapFactory.decodeFile(shot.getPath()).getWidth());
		assertEquals(app.getString(R.string.screen_capture), ShadowToast.getTextOfLatestToast());

		// Deleted first, so the later decode proves AnalysisActivity wrote the capture again under
		// the same name.
		shot.delete();
		AnalysisActivity analysis = Robolectric.buildActivity(AnalysisActivity.class).setup().get();
		analysis.findViewById(R.id.btnScreen).performClick();
		assertTrue(BitmapFactory.decodeFile(shot.getPath()).getWidth() > 0);
	}

	@Test
	public void theBrowserOpensSorFilesOffersViewersAndShares() throws Exception {
		// A one-byte PDF is enough for the PDF list to show a row; its contents are never read.
		new File(Const.BASIC_PATH_PDF).mkdirs();
		Files.write(new File(Const.BASIC_PATH_PDF, "r.pdf").toPath(), new byte[] {1});
		SorFiles.write(app, Const.BASIC_PATH, "a.sor", 5, 2, 4);
		OpenDialog browser = Robolectric.buildActivity(OpenDialog.class).setup().get();
		browser.findViewById(R.id.btnConfirm).performClick();
		// With nothing picked, both Confirm and Share only toast no_files.
		assertEquals(app.getString(R.string.no_files), ShadowToast.getTextOfLatestToast());
		browser.findViewById(R.id.btnShare).performClick();
		assertEquals(app.getString(R.string.no_files), ShadowToast.getTextOfLatestToast());

		pick(browser, "a.sor");
		browser.findViewById(R.id.btnShare).performClick();
		// Share starts a chooser; the ACTION_SEND intent sits in its EXTRA_INTENT.
		Intent share = shadowOf(browser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("application/sor", share.getType());
		assertEquals(Uri.fromFile(new File(Const.BASIC_PATH, "a.sor")), share.getParcelableExtra(Intent.EXTRA_STREAM));
		browser.findViewById(R.id.btnConfirm).performClick();
		// Confirming a .sor file returns its full path and closes the browser.
		assertEquals(Const.BASIC_PATH + "a.sor", shadowOf(browser).getResultIntent().getStringExtra(OpenDialog.EXTRA_FILE_NAME));
		assertTrue(browser.isFinishing());

		browser = Robolectric.buildActivity(OpenDialog.class).setup().get();
		// Switches the browser to the PDF list.
		browser.findViewById(R.id.openPdfList).performClick();
		pick(browser, "r.pdf");
		browser.findViewById(R.id.btnConfirm).performClick();
		// Confirming a PDF opens a viewer through a chooser instead of returning, so the browser
		// stays open.
		Intent view = shadowOf(browser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(Const.BASIC_PATH_PDF, "r.pdf")), view.getData());
		assertFalse(browser.isFinishing());
		browser.findViewById(R.id.btnShare).performClick();
		share = shadowOf(browser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", share.getType());
	}

	/**
	 * Populates the list rows, clicks the first whose file name matches, and fails the test if
	 * none does.
	 */
	private static void pick(OpenDialog browser, String name) {
		ListView list = browser.findViewById(R.id.fileListView);
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.textFileName)).getText().toString().equals(name)) {
				list.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}
}
