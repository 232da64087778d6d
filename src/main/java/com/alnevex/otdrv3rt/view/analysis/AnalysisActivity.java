/*
 * Shows up to two distance-versus-dB traces on an AChartEngine line chart and measures between two
 * vertical bars, A and B, with a horizontal bar at the dB under the selected one. A chosen file is
 * parsed on a background thread, and the callback on the UI thread fills the trace arrays and
 * their decimated copies. initRenderer then rebuilds the renderer, dataset and chart view.
 * Buttons, held arrows and long-press drags change bar positions or axis ranges, and each ends in
 * updateChartView, which refills the series in a fixed order: traces, A bar, B bar, H bar, events.
 * Bar series indices, colors and readouts depend on that order and on shared fields.
 */
package com.alnevex.otdrv3rt.view.analysis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnevex.otdrv3rt.R;
import com.alnevex.otdrv3rt.chart.SetupLineChart;
import com.alnevex.otdrv3rt.common.LogUtil;
import com.alnevex.otdrv3rt.parser.MeasureDataItem;
import com.alnevex.otdrv3rt.parser.OpenDatFileThread;
import com.alnevex.otdrv3rt.parser.OpenSorFileThread;
import com.alnevex.otdrv3rt.preference.PrefManager;
import com.alnevex.otdrv3rt.sor.DataPts.Dtp_ScaleFactor;
import com.alnevex.otdrv3rt.sor.KeyEvents.EventItemReal;
import com.alnevex.otdrv3rt.sor.Sor;
import com.alnevex.otdrv3rt.view.common.CustomDialog;
import com.alnevex.otdrv3rt.view.common.EventListDialog;
import com.alnevex.otdrv3rt.view.common.FileItem;
import com.alnevex.otdrv3rt.view.common.OpenDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * The activity is its own click, long-click and chart-touch listener. The two arrow buttons also
 * get a LongTouchIntervalListener, which repeats a bar step while the button is held.
 */
public class AnalysisActivity extends Activity implements OnClickListener, OnLongClickListener, OnTouchListener {
    private final static String TAG = "AnalysisActivity";

    /**
     * Request code sent with the OpenDialog intent; onActivityResult acts only on results that
     * carry it.
     */
    private static final int REQ_OPEN_FILE = 1;
    /**
     * Ids passed to createDialog to choose which trace a confirmation removes.
     */
    private static final int REMOVE_GRAPH1_DIALOG = 2;
    private static final int REMOVE_GRAPH2_DIALOG = 3;

    private Context context;
    private ProgressBar progress;

    private OpenDatFileThread openDatThread;
    private OpenSorFileThread openSorThread;

    /**
     * Values of mMode. MODE_NONE means no trace is active, so no event markers, annotations or
     * event list are shown.
     */
    private final static int MODE_NONE = 0;
    private final static int MODE_GRAPH1 = 1;
    private final static int MODE_GRAPH2 = 2;

    /**
     * Active trace. It selects the event list used by addEvent, eventView and the event button,
     * and the array the arrow click handlers snap bars to. It is set to the trace just loaded, or
     * to the remaining trace after a removal.
     */
    private int mMode = MODE_NONE;

    private MeasureDataItem measureData;
    /**
     * Trace 1 and trace 2 as km (x) and dB (y) arrays, with y stored negated. The _2 arrays hold
     * every second sample and the _3 arrays every third; updateChartView draws them in modes 100
     * and 200. The SeriesZero pair is a flat 0 dB line drawn when no trace is loaded.
     */
    private double[] xDataArray1, yDataArray1, xDataArray2, yDataArray2, XValuesSeriesZero, YValuesSeriesZero,  xDataArray1_2,yDataArray1_2, xDataArray1_3,yDataArray1_3, xDataArray2_2,yDataArray2_2,xDataArray2_3, yDataArray2_3;
    /**
     * Parsed files, kept for the settings readout and to decide which trace becomes active after a
     * removal.
     */
    private Sor orgSor1, orgSor2;

    private TextView
            textFile1,
            textFile2,
            textDistanceSpan,
            textAverage,
            textPulse,
            textIOR,
            textMeasureA,
            textMeasureB,
            textMeasureA_B,
            textMeasureAdB,
            textMeasureBdB,
            textMeasureA_BdB,
            textdBPerKm;

    /**
     * String arrays read once from resources; showSettingValue reads arrSpan for the spans it
     * rounds a distance to.
     */
    private String[] arrWaveLen, arrTxMode, arrDistance, arrSpan, arrPulse, arrAverage;

    /**
     * Parallel arrays rebuilt by setLineTitleColorStylesAnalysis before each redraw, listed in the
     * order the series are added.
     */
    private PointStyle[] lineStyles;
    private int[] lineColors;
    private String[] lineTitles;

    private LinearLayout settingLayout, chartLayout;

    /**
     * Which arrow button shows its selected image; set by selectArrow.
     */
    private boolean LArrow;
    private boolean RArrow;
    private GraphicalView chartView;
    private Button leftArrow;
    private Button rightArrow;
    private Button btnPlus;
    private Button btnMinus;
    private Button btnPlusY;
    private Button btnMinusY;
    private Button btnZoomReset;

    /**
     * Event lists of trace 1 and trace 2. They are taken from the parsed files and replaced by
     * empty lists on clear.
     */
    private ArrayList<EventItemReal> eventList1;
    private ArrayList<EventItemReal> eventList2;
    /**
     * The chart's renderer and dataset. SettingRenderer replaces both, while updateChartView edits
     * them in place so the visible range is kept.
     */
    private XYMultipleSeriesRenderer renderer;
    private XYMultipleSeriesDataset dataset;
    /**
     * Series under construction. Entry i of xValues pairs with entry i of yValues, and
     * updateChartView empties and refills both lists on every call.
     */
    private List<double[]> xValues;
    private List<double[]> yValues;

    /**
     * Series indices of the A, B and horizontal bars. With one trace or none, the bars follow
     * series 0, giving 1, 2 and 3; with two traces SettingRenderer shifts them to 2, 3 and 4.
     * Long-click selection compares against these, and updateChartView adds the second trace only
     * when A_BAR is 2.
     */
    private int A_BAR = 1;
    private int B_BAR = 2;
    private int H_BAR = 3;
    /**
     * LIMIT_X is the narrowest x span in km that the plus button will still halve. LIMIT_Y is the
     * y span in dB at or below which the plus-y button refuses to zoom, and it is also the chart's
     * y zoom-in limit.
     */
    private double LIMIT_X = 0.005;
    private double LIMIT_Y = 2.5;
    /**
     * Bottom of the y axis in dB, and the floor for the H bar and y zoom. A SOR load sets it to
     * −50 when the average and pulse-width preferences are high enough, otherwise to −40.
     */
    private float MIN_Y = -40;
    /**
     * dB at which the horizontal bar is drawn: the interpolated value under the selected bar, or
     * MIN_Y when neither bar is selected.
     */
    private double hBarYValue = 0.0;

    /**
     * Index of the bar series being dragged, matched against A_BAR and B_BAR by onTouch; −1 when
     * none.
     */
    private int seriesIndex;
    private double aBarXValue; //A BAR X VALUE
    private double bBarXValue; //B BAR X VALUE
    /**
     * Arrow step in km: one hundredth of the visible x span, raised to at least pixelDistance.
     * getdBValue_A and getdBValue_B divide it to undo the fine sub-step offset.
     */
    private double m_step;
    private float xPoint;
    /**
     * Km between samples of trace 1, set when a SOR file fills trace 1. It stays 0 before that, so
     * raising a step to pixelDistance has no effect then.
     */
    private float pixelDistance;
    private float oldMAX_X;
    /**
     * Snapshot of the renderer's axis range. updateABValueLayoutView and the arrow and touch
     * handlers refresh it before they clamp or convert positions.
     */
    private double currentMinX;
    private double currentMaxX;
    private double currentMinY;
    private double currentMaxY;

    /**
     * Span in km and point count reported by each SOR file. Trace 2 is refused when its count is
     * larger than dptCounts1.
     */
    private double distanceKm1;
    private double distanceKm2;
    /**
     * Right end of the x axis in km, 100 until a file is loaded. The bars, pan limits, H bar and
     * empty zero line all scale to it.
     */
    private float MAX_X;

    /**
     * Plot width in pixels: chart width minus the left and right margins. convertScreenXToKm
     * divides by it.
     */
    private int graphWidth;
    private int dptCounts1;
    private int dptCounts2;

    private Button
            btnEvent,
            btnOpenFile,
            btnInit,
            btnScreen,
            imgBarA,
            imgBarB,
            btnVisible;
    /**
     * Which measuring bar the arrows, zoom centering and H bar follow. Every selectBar call leaves
     * at most one of them true.
     */
    private boolean barBFlag;
    private boolean barAFlag;

    private PrefManager pref;

    /**
     * Fine sub-step counters for bars A and B. A coarse arrow step resets each to 0, so the dB
     * readout falls back to the plain sample value.
     */
    private int AdetailDelta = 0;
    private int BdetailDelta = 0;
    /**
     * Sub-steps per sample for fine arrow movement: 8 when the loaded file spans at least 99 km,
     * else 4.
     */
    private float INTERPOLATION_FACTOR = 4;

    private int rt=0;

    private String filename1;

    /**
     * Which file label, 1 or 2, receives the next chosen SOR name.
     */
    int fileSwitch = 0;

    /**
     * Averaging counts doubling from 1024: 2048, 4096, 8192, 16384, 32768, 65536, and 131072 for
     * averageEx8. textAverageSetText matches a file's count against them, and averageEx7 is the
     * threshold for choosing MIN_Y.
     */
    int averageEx1 = 1024;
    int averageEx2 = 2 * averageEx1;
    int averageEx3 = 2 * averageEx2;
    int averageEx4 = 2 * averageEx3;
    int averageEx5 = 2 * averageEx4;
    int averageEx6 = 2 * averageEx5;
    int averageEx7 = 2 * averageEx6;
    int averageEx8 = 2 * averageEx7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be bound before initRenderer, which writes the readouts and adds the chart
        // view to chartLayout. With no file loaded, it draws the flat zero line from 0 to MAX_X
        // km.
        super.onCreate(savedInstanceState);
        this.context = this;
        pref = PrefManager.getInstance(context);

        setContentView(R.layout.activity_otdr_analysis_new);

        // Initial plot width guess of 25/30 of the display width; for example, 1920 px gives 1600.
        // The arrow and drag handlers replace it with the chart's measured width.
        graphWidth = (getWidth() * 25) / 30;
        MAX_X = 100;
        eventList1 = new ArrayList<EventItemReal>();
        eventList2 = new ArrayList<EventItemReal>();

        initLayout();
        readArrValue();
        initTextView();
        initRenderer();
    }


    /**
     * Binds views and registers listeners. The plus, minus and y-zoom buttons also get this
     * activity as long-click listener. onLongClick returns true for any view other than the chart,
     * so a long press on these buttons is consumed and no click follows.
     */
    private void initLayout() {
        textFile1 = (TextView) findViewById(R.id.textFileNo1);
        textFile2 = (TextView) findViewById(R.id.textFileNo2);
        chartLayout = (LinearLayout) findViewById(R.id.graphLayout);
        settingLayout = (LinearLayout) findViewById(R.id.settingLayout);

        btnEvent = (Button) findViewById(R.id.btnEvent);
        btnEvent.setOnClickListener(this);
        btnVisible = (Button) findViewById(R.id.btnExtendVisible);
        btnVisible.setOnClickListener(this);
        btnOpenFile = (Button) findViewById(R.id.btnOpenFile);
        btnOpenFile.setOnClickListener(this);
        btnInit = (Button) findViewById(R.id.btnInit);
        btnInit.setOnClickListener(this);
        btnScreen = (Button) findViewById(R.id.btnScreen);
        btnScreen.setOnClickListener(this);

        imgBarA = (Button) findViewById(R.id.btnImgA);
        imgBarA.setOnClickListener(this);
        imgBarB = (Button) findViewById(R.id.btnImgB);
        imgBarB.setOnClickListener(this);

        barAFlag = false;
        barBFlag = false;

        textDistanceSpan = (TextView) findViewById(R.id.textDistanceSpan);
        textAverage = (TextView) findViewById(R.id.textAverage);
        textPulse = (TextView) findViewById(R.id.textPulseWidth);
        textIOR = (TextView) findViewById(R.id.textIOR);

        textMeasureA = (TextView) findViewById(R.id.textMeasureA);
        textMeasureB = (TextView) findViewById(R.id.textMeasureB);
        textMeasureA_B = (TextView) findViewById(R.id.textMeasureA_B);


        textMeasureAdB = (TextView) findViewById(R.id.textMeasureAdB);
        textMeasureBdB = (TextView) findViewById(R.id.textMeasureBdB);
        textMeasureA_BdB = (TextView) findViewById(R.id.textMeasureA_BdB);
        textdBPerKm = (TextView) findViewById(R.id.textdBPerKm);

        btnPlus = (Button) findViewById(R.id.btnPlus);
        btnPlus.setOnClickListener(this);
        btnPlus.setOnLongClickListener(this);

        btnMinus = (Button) findViewById(R.id.btnMinus);
        btnMinus.setOnClickListener(this);
        btnMinus.setOnLongClickListener(this);
        btnPlusY = (Button) findViewById(R.id.btnPlusY);
        btnPlusY.setOnClickListener(this);
        btnPlusY.setOnLongClickListener(this);

        btnMinusY = (Button) findViewById(R.id.btnMinusY);
        btnMinusY.setOnClickListener(this);
        btnMinusY.setOnLongClickListener(this);

        leftArrow = (Button) findViewById(R.id.leftArrow);
        // Arrows are drawn semi-transparent over the chart; a click raises alpha to 180 and a
        // release sets it to 150.
        leftArrow.getBackground().setAlpha(140);
        leftArrow.setOnClickListener(this);
        // A press steps the selected bar at once and then every 45 ms while held. The listener
        // consumes the touch, and on release it redraws at full resolution.
        leftArrow.setOnTouchListener(new AnalysisActivity.LongTouchIntervalListener(45) {
            @Override
            public void onTouchInterval() {
                LongClickArrowLeft();
            }
        });

        rightArrow = (Button) findViewById(R.id.rightArrow);
        rightArrow.getBackground().setAlpha(140);
        rightArrow.setOnClickListener(this);
        rightArrow.setOnTouchListener(new AnalysisActivity.LongTouchIntervalListener(45) {
            @Override
            public void onTouchInterval() {
                LongClickArrowRight();
            }
        });

        // Kept hidden until startOpenSorFileThread shows it.
        progress = (ProgressBar) findViewById(R.id.progress);
        progress.setVisibility(View.GONE);
    }

    /**
     * Maps km to an index of trace 1 in proportion to the last sample's km, truncated and clamped
     * to the array. Example: with 1000 samples ending at 9.99 km, 5 km gives 1000 × 5 / 9.99 =
     * 500.5, so index 500. Trace 1 must be loaded and non-empty. It is the same mapping as
     * convertKmIdx1.
     */
    private int convertKmIdx(float km) {
        int max_idx = xDataArray1.length;
        double max_km = xDataArray1[max_idx - 1];

        double cal = max_idx * km / max_km;
        int idx = (int) cal;

        if (idx < 0) idx = 0;
        else if (idx >= max_idx) idx = max_idx - 1;

        return idx;
    }

    /**
     * Shows which arrow is held: the selected image on one arrow, or both plain when neither flag
     * is set.
     */
    private void selectArrow(boolean lArrow, boolean rArrow) {
        LArrow = lArrow;
        RArrow = rArrow;

        if (LArrow) {
            leftArrow.setBackgroundResource(R.drawable.left_arrow_sel);
            rightArrow.setBackgroundResource(R.drawable.right_arrow);
        } else if (RArrow) {
            leftArrow.setBackgroundResource(R.drawable.left_arrow);
            rightArrow.setBackgroundResource(R.drawable.right_arrow_sel);
        } else if (LArrow) {
            leftArrow.setBackgroundResource(R.drawable.left_arrow_sel);
            rightArrow.setBackgroundResource(R.drawable.right_arrow_sel);
        } else {
            leftArrow.setBackgroundResource(R.drawable.left_arrow);
            rightArrow.setBackgroundResource(R.drawable.right_arrow);
        }
    }


    /**
     * Runs on each repeat while the left arrow is held. It steps the selected bar left, then picks
     * the sample density from the visible span. Up to 13 km uses every sample (mode 1), up to 31
     * km every second sample (mode 100), and wider spans every third (mode 200). A 50 km view
     * therefore redraws with mode 200, though updateChartView still falls back to mode 1 when
     * fewer than 1000 samples are visible.
     */
    public void LongClickArrowLeft() {
        selectArrow(true, false);
        leftArrowAction();

        if(currentMaxX - currentMinX <= 13)
            updateChartView(aBarXValue, bBarXValue, 1);
        else if(currentMaxX - currentMinX > 13 && currentMaxX - currentMinX <= 31 )
            updateChartView(aBarXValue, bBarXValue, 100);
        else if(currentMaxX - currentMinX > 31 && currentMaxX - currentMinX <= 110 )
            updateChartView(aBarXValue, bBarXValue, 200);
        else
            updateChartView(aBarXValue, bBarXValue, 200);
    }

    /**
     * Moves the selected bar one step left. The step is a hundredth of the visible span, e.g. 0.1
     * km for a 10 km view. When that is under half a sample spacing, the bar moves in fine
     * sub-steps: the step is raised to pixelDistance and divided by INTERPOLATION_FACTOR. With
     * 0.005 km spacing and factor 4, each call then moves 0.00125 km. Otherwise the bar moves a
     * full step and snaps to a sample.
     */
    private void leftArrowAction(){
        int[] margins = renderer.getMargins();
        currentMinX = renderer.getXAxisMin();
        currentMaxX = renderer.getXAxisMax();
        // Plot width is refreshed from the laid-out chart; margins[1] and margins[3] are the left
        // and right margins.
        graphWidth = chartView.getWidth() - margins[1] - margins[3];
        m_step = (currentMaxX - currentMinX) / 100;

        if (barAFlag) {
            if (m_step < pixelDistance / 2) {
                if (m_step < pixelDistance) m_step = pixelDistance;
                // AdetailDelta counts the sub-steps 0..INTERPOLATION_FACTOR-1 and wraps.
                // getdBValue_A uses it to interpolate the dB between two neighbouring samples.
                AdetailDelta--;
                if (AdetailDelta < 0) AdetailDelta = (int) INTERPOLATION_FACTOR - 1;
                else if (AdetailDelta >= INTERPOLATION_FACTOR) AdetailDelta = 0;

                aBarXValue = aBarXValue - m_step / INTERPOLATION_FACTOR; // INTERPOLATION_FACTOR 등분 부드민감

                // Once a full cycle of sub-steps completes, the bar snaps onto a sample. Adding a
                // quarter step before truncating keeps rounding that lands just below a sample
                // from snapping to the previous one.
                if (AdetailDelta == 0) {
                    aBarXValue = xDataArray1[convertKmIdx((float) (aBarXValue+m_step/4))];
                }
                try {
                    // The 100 ms pause on each fine sub-step makes held-arrow movement slower at
                    // fine zoom than the 45 ms repeat alone.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                if (m_step < pixelDistance) m_step = pixelDistance;
                // A coarse step drops any fine offset, so the dB readout uses the snapped sample.
                AdetailDelta = 0;
                aBarXValue = aBarXValue - m_step;
                if (xDataArray1 != null) {
                    // Truncation in convertKmIdx snaps to the sample at or below the new km.
                    aBarXValue = xDataArray1[convertKmIdx((float) aBarXValue)];
                }
                // Keeps the bar from leaving the left edge of the visible range.
                if (aBarXValue < currentMinX) {
                    aBarXValue = currentMinX;
                }
            }
        } else if (barBFlag) {
            // Bar B uses the same fine and coarse stepping as bar A, with BdetailDelta as its
            // counter.
            if (m_step < pixelDistance / 2) {
                if (m_step < pixelDistance) m_step = pixelDistance;
                BdetailDelta--;
                if (BdetailDelta < 0) BdetailDelta = (int) INTERPOLATION_FACTOR - 1;
                else if (BdetailDelta >= INTERPOLATION_FACTOR) BdetailDelta = 0;

                bBarXValue = bBarXValue - m_step / INTERPOLATION_FACTOR; // INTERPOLATION_FACTOR 등분 부드민감

                if (BdetailDelta == 0) {
                    bBarXValue = xDataArray1[convertKmIdx((float) (bBarXValue+m_step/4))];
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                if (m_step < pixelDistance) m_step = pixelDistance;
                bBarXValue = bBarXValue - m_step;
                BdetailDelta = 0;
                if (xDataArray1 != null) {
                    bBarXValue = xDataArray1[convertKmIdx((float) bBarXValue)];
                }
                if (bBarXValue < currentMinX) {
                    bBarXValue = currentMinX;
                }
            }
        }

        // Neither bar may go below 0 km.
        if (aBarXValue < 0) aBarXValue = 0;
        if (bBarXValue < 0) bBarXValue = 0;
    }

    /**
     * Right-arrow counterpart of LongClickArrowLeft, using the same span thresholds to choose the
     * redraw density.
     */
    public void LongClickArrowRight() {
        selectArrow(false, true);
        rightArrowAction();
        if(currentMaxX - currentMinX <= 13)
            updateChartView(aBarXValue, bBarXValue, 1);
        else if(currentMaxX - currentMinX > 13 && currentMaxX - currentMinX <= 31 )
            updateChartView(aBarXValue, bBarXValue, 100);
        else if(currentMaxX - currentMinX > 31 && currentMaxX - currentMinX <= 110 )
            updateChartView(aBarXValue, bBarXValue, 200);
        else
            updateChartView(aBarXValue, bBarXValue, 200);
    }

    /**
     * Mirror of leftArrowAction that adds the step. The fine branch counts the delta up and wraps
     * it from 3 back to 0 with factor 4. Moving right, the coarse snap is bounded only by the last
     * sample of trace 1, and the clamps below are to currentMinX and 0.
     */
    private void rightArrowAction(){
        int[] margins = renderer.getMargins();
        currentMinX = renderer.getXAxisMin();
        currentMaxX = renderer.getXAxisMax();

        graphWidth = chartView.getWidth() - margins[1] - margins[3];
        m_step = (currentMaxX - currentMinX) / 100;

        if (barAFlag) {
            if (m_step < pixelDistance / 2) {
                if (m_step < pixelDistance) m_step = pixelDistance;
                AdetailDelta++;
                if (AdetailDelta < 0) AdetailDelta = (int) INTERPOLATION_FACTOR - 1;
                else if (AdetailDelta >= INTERPOLATION_FACTOR) AdetailDelta = 0;

                aBarXValue = aBarXValue + m_step / INTERPOLATION_FACTOR; // INTERPOLATION_FACTOR 등분 부드민감

                if (AdetailDelta == 0) {
                    aBarXValue = xDataArray1[convertKmIdx((float) (aBarXValue+m_step/4))];
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                if (m_step < pixelDistance) m_step = pixelDistance;
                AdetailDelta = 0;
                aBarXValue = aBarXValue + m_step;
                if (xDataArray1 != null) {
                    aBarXValue = xDataArray1[convertKmIdx((float) aBarXValue)];
                }
                if (aBarXValue < currentMinX) {
                    aBarXValue = currentMinX;
                }
            }
        } else if (barBFlag) {
            if (m_step < pixelDistance / 2) {
                if (m_step < pixelDistance) m_step = pixelDistance;
                BdetailDelta++;
                if (BdetailDelta < 0) BdetailDelta = (int) INTERPOLATION_FACTOR - 1;
                else if (BdetailDelta >= INTERPOLATION_FACTOR) BdetailDelta = 0;

                bBarXValue = bBarXValue + m_step / INTERPOLATION_FACTOR; // INTERPOLATION_FACTOR 등분 부드민감

                if (BdetailDelta == 0) {
                    bBarXValue = xDataArray1[convertKmIdx((float) (bBarXValue+m_step/4))];
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                if (m_step < pixelDistance) m_step = pixelDistance;
                bBarXValue = bBarXValue + m_step;
                BdetailDelta = 0;
                if (xDataArray1 != null) {
                    bBarXValue = xDataArray1[convertKmIdx((float) bBarXValue)];
                }
                if (bBarXValue < currentMinX) {
                    bBarXValue = currentMinX;
                }
            }
        }

        if (aBarXValue < 0) aBarXValue = 0;
        if (bBarXValue < 0) bBarXValue = 0;

    }

    private void initTextView() {
    }

    /**
     * Rebuilds the chart from scratch. A bare renderer is created first because SettingRenderer
     * reads axis bounds before building the real one. The y floor passed in is the lower of the
     * two traces' minima and is never above MIN_Y. Bars reset to 20% and 80% of MAX_X, e.g. 20 and
     * 80 km for the default 100 km, and updateChartView then fills the series at full resolution.
     */
    private void initRenderer() {
        renderer = new XYMultipleSeriesRenderer();
        float minY = getMINY(yDataArray1);
        float minY2 = getMINY(yDataArray2);

        if (minY > minY2)
            minY = minY2;

        // One zero-line point per km, rounded: a MAX_X of 37.6 gives 38 points.
        int arrCnt = (int) (MAX_X + 0.5);
        initXYValueSeriesZero(MAX_X, arrCnt);
        SettingRenderer(MAX_X, minY, MAX_X / 10 * 2, MAX_X / 10 * 8);

        updateChartView(aBarXValue, bBarXValue, 1);
        chartView.repaint();
    }

    /**
     * Returns the smaller of MIN_Y and the array's minimum, or MIN_Y for null. With MIN_Y at −40,
     * samples down to −35 give −40 and samples down to −45 give −45.
     */
    private float getMINY(double[] yVaules){
        float minValue = MIN_Y;
        double minY = minValue;

        if(yVaules == null) return minValue;

        int len = yVaules.length;

        for (int i = 0; i < len; i++) {
            double value = yVaules[i];
            if (minY > value) {
                minY = value;
            }
        }
        return (float) minY;
    }

    /**
     * Fills the flat 0 dB line with arrCnt points spaced maxX / arrCnt apart, starting from 0;
     * with 100 km and 100 points they sit at 0, 1, … 99 km.
     */
    private void initXYValueSeriesZero(float maxX, int arrCnt) {
        float MIN_X = 0;
        float gap = maxX / arrCnt;
        XValuesSeriesZero = new double[arrCnt];
        YValuesSeriesZero = new double[arrCnt];

        for (int i = 0; i < arrCnt; i++) {
            XValuesSeriesZero[i] = MIN_X + gap * i;
            YValuesSeriesZero[i] = 0;
        }
    }

    /**
     * Replaces the renderer, dataset and chart view. The series lists are built first: trace 1,
     * trace 2, or the zero line if neither exists, then the A, B and H bars and the event points.
     * setLineTitleColorStylesAnalysis then sizes the color arrays from that list, and
     * buildRenderer makes series renderers from those arrays, so this order must hold. The new
     * view replaces any earlier child of chartLayout.
     */
    private void SettingRenderer(float maxX, float minY, float aBarXValue, float bBarXValue) {
        chartView = null;
        this.aBarXValue = aBarXValue;
        this.bBarXValue = bBarXValue;
        // Until a bar is selected, the horizontal bar sits on the bottom of the axis.
        hBarYValue = MIN_Y;

        // Readouts are written before the renderer is replaced, so they read the axis range of the
        // renderer passed in from initRenderer.
        updateABValueLayoutView();
        xValues = new ArrayList<double[]>();
        yValues = new ArrayList<double[]>();


        // Indices start from the one-trace layout on every rebuild and are shifted below only when
        // both traces exist.
        A_BAR = 1;
        B_BAR = 2;
        H_BAR = 3;

        if (xDataArray1 != null && xDataArray1.length != 0) {
            xValues.add(xDataArray1);
            yValues.add(yDataArray1);

        }
        if (xDataArray2 != null && xDataArray2.length != 0) {
            xValues.add(xDataArray2);
            yValues.add(yDataArray2);
        }
        if ((xDataArray1 == null || xDataArray1.length == 0) && (xDataArray2 == null || xDataArray2.length == 0)) {
            xValues.add(XValuesSeriesZero);
            yValues.add(YValuesSeriesZero);
        }

        if ((xDataArray1 != null && xDataArray1.length != 0) && (xDataArray2 != null && xDataArray2.length != 0)) {
            A_BAR++;
            B_BAR++;
            H_BAR++;
        }

        addABBarClickPoint(aBarXValue,bBarXValue);
        addHBarClickPoint(hBarYValue);

        float xMin = (float) renderer.getXAxisMin();
        float xMax = (float) renderer.getXAxisMax();
        float yMin = (float) renderer.getYAxisMin();
        float yMax = (float) renderer.getYAxisMax();

        // Event points go after the H bar, so event series start at H_BAR + 1; the y range passed
        // is minY to 0.
        addEvent(0, maxX, minY, 0);

        setLineTitleColorStylesAnalysis();

        // The renderer is rebuilt only after the series list and color arrays are final, since
        // buildRenderer makes one series renderer per color.
        renderer = null;
        renderer = SetupLineChart.buildRenderer(lineColors, lineStyles);
        renderer.setGridColor(Color.argb(75, 53, 32, 32));
        int length = renderer.getSeriesRendererCount();
        for (int i = 0; i < length; i++) {
            ((XYSeriesRenderer) renderer.getSeriesRendererAt(i)).setFillPoints(
                    true);
            XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
            seriesRenderer.setLineWidth(2);

        }
        int miny = (int) minY;
        int minyAxis = (int) MIN_Y;
        // The visible axis spans 0 to MAX_X km and, on y, MIN_Y truncated to an int up to 0 dB.
        SetupLineChart.setChartSettings(
                renderer,
                "", "Km", "dB",
                0, MAX_X, minyAxis, 0, Color.LTGRAY, Color.LTGRAY);

        renderer.setAxisTitleTextSize(0);
        renderer.setXLabels(10);
        renderer.setLabelsTextSize(40);
        renderer.setYLabels(11);
        renderer.setShowGrid(true);
        renderer.setXLabelsAlign(Paint.Align.RIGHT);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        // Pinch zoom is allowed on both axes, with zoom-in limits of 0.05 km on x and LIMIT_Y on
        // y, and a zoom rate of 2.
        renderer.setZoomEnabled(true, true);
        renderer.setZoomInLimitX(0.05);
        renderer.setZoomInLimitY(LIMIT_Y);
        renderer.setExternalZoomEnabled(true);
        renderer.setZoomRate(2);

        // Panning and zooming cannot show anything outside 0 to maxX km and the int MIN_Y to 0 dB.
        renderer.setPanLimits(new double[]{0, maxX, minyAxis, 0});
        renderer.setZoomLimits(new double[]{0, maxX, minyAxis, 0});
        // Chart clicks are off. Bars are picked by long press instead, and
        // getCurrentSeriesAndPoint matches points within 50 px.
        renderer.setClickEnabled(false);
        renderer.setSelectableBuffer(50);
        renderer.setShowLegend(false);
        renderer.setInScroll(false);


        dataset = SetupLineChart.buildDataset(lineTitles,
                xValues, yValues);

        int mode = mMode;



        // The new view gets this activity as long-click listener, which is how bar dragging
        // starts.
        chartView = ChartFactory.getLineChartView(context, dataset, renderer);
        chartView.setOnLongClickListener(this);

        if (chartLayout != null) {
            if (chartLayout.getChildCount() > 0) {
                chartLayout.removeAllViews();
            }
        }
        LogUtil.d(TAG, "graph width = " + graphWidth + ", aBar = " + aBarXValue + ", bBar = " + bBarXValue);
        chartLayout.addView(chartView);

    }

    /**
     * Builds parallel title, color and style arrays following the series order used by
     * SettingRenderer and updateChartView. The order is: the zero line when trace 1 is missing,
     * green trace 1, orange trace 2, blue A bar, red B bar, gray H bar, then one red triangle per
     * event. Events are counted from xValues, so it must already hold its event points; one trace
     * with two events gives size 6 and the titles event1 and event2.
     */
    private void setLineTitleColorStylesAnalysis(){
        ArrayList<String> titleList = new ArrayList<String>();
        ArrayList<Integer> arrColor = new ArrayList<Integer>();
        ArrayList<PointStyle> arrStyle = new ArrayList<PointStyle>();

        if (xDataArray1 == null || xDataArray1.length == 0){
            titleList.add("nullData");
            arrColor.add(Color.YELLOW);
            arrStyle.add(PointStyle.POINT);
        }
        if (xDataArray1 != null && xDataArray1.length != 0) {
            titleList.add("aData");
            arrColor.add(Color.argb(255, 0, 166, 81)); //dark green
            arrStyle.add(PointStyle.POINT);
        }
        if (xDataArray2 != null && xDataArray2.length != 0) {
            titleList.add("bData");
            arrColor.add(Color.argb(255, 255, 138, 0)); //dark orange
            arrStyle.add(PointStyle.POINT);
        }


        titleList.add("Abar");
        if(barAFlag) {
            arrColor.add(Color.BLUE);
            arrStyle.add(PointStyle.POINT);
        }else {
            arrColor.add(Color.BLUE);
            arrStyle.add(PointStyle.POINT);
        }
        titleList.add("Bbar");
        if(barBFlag) {
            arrColor.add(Color.RED);
            arrStyle.add(PointStyle.POINT);
        }else{
            arrColor.add(Color.RED);
            arrStyle.add(PointStyle.POINT);
        }
        titleList.add("HBar");
        arrColor.add(Color.GRAY);
        arrStyle.add(PointStyle.POINT);

        for(int i=H_BAR+1; i <xValues.size();i++){
            titleList.add("event" + (i- H_BAR));
            arrColor.add(Color.RED);
            arrStyle.add(PointStyle.TRIANGLE);
        }

        lineColors = new int[arrColor.size()];
        lineStyles = new PointStyle[arrStyle.size()];
        lineTitles = new String[arrColor.size()];

        for(int i=0; i < arrColor.size(); i++){
            lineColors[i] = arrColor.get(i);
            lineStyles[i] = arrStyle.get(i);
            lineTitles[i] = titleList.get(i);
        }
    }
    /**
     * Adds the A and B bars as vertical series of 200 points each, laid out in pairs at the bar's
     * km with equal y. The y climbs from the renderer's y minimum by a hundredth of the range, so
     * −40 to 0 dB gives −40, −39.6, … −0.4. With points all along the bar, a long press anywhere
     * on it lands near one. A is added before B, matching A_BAR and B_BAR.
     */
    private void addABBarClickPoint(double aBarXvalue,double bBarXValue) {
        double[] xaValues = new double[200];
        double[] xbValues = new double[200];
        double[] yaValues = new double[200];
        double[] ybValues = new double[200];

        double maxX = renderer.getXAxisMax();
        double minX = renderer.getXAxisMin();
        double xRange = maxX - minX;

        double maxY = renderer.getYAxisMax();
        double minY = renderer.getYAxisMin();
        double yRange = maxY - minY;



        for (int i = 0; i < xaValues.length / 2; i++) {
            xaValues[i * 2] = aBarXvalue;
            yaValues[i * 2] = renderer.getYAxisMin() + i * yRange	/ (xaValues.length / 2);

            double a = 0;

            xaValues[i * 2 + 1] = aBarXvalue + a;
            yaValues[i * 2 + 1] = yaValues[i * 2];
        }
        for (int i = 0; i < xaValues.length / 2; i++) {
            xbValues[i * 2] = bBarXValue;
            ybValues[i * 2] = renderer.getYAxisMin() + i * yRange	/ (xaValues.length / 2);

            double a = 0;

            xbValues[i * 2 + 1] = bBarXValue + a;
            ybValues[i * 2 + 1] = ybValues[i * 2];
        }
        xValues.add(xaValues);
        xValues.add(xbValues);

        yValues.add(yaValues);
        yValues.add(ybValues);
    }

    /**
     * Adds the horizontal bar as 1000 points at hBarYValue spread evenly over 0 to MAX_X km. With
     * MAX_X at 50 they are 0.05 km apart and the last is at 49.95 km.
     */
    private void addHBarClickPoint(double hBarYValue) {
        double[] xhValues = new double[1000];
        double[] yhValues = new double[1000];

        double maxX = renderer.getXAxisMax();
        double minX = renderer.getXAxisMin();
        double xRange = maxX - minX;

        for (int i = 0; i < xhValues.length; i++) {
            yhValues[i] = hBarYValue;
            xhValues[i] = (double) (MAX_X * i / xhValues.length);
        }
        xValues.add(xhValues);
        yValues.add(yhValues);
    }
    /**
     * Adds one single-point series per event of the active trace; MODE_NONE adds none, so no event
     * titles are produced either.
     */
    private void addEvent(float minX, float maxX, float minY, float maxY) {

        if (mMode == MODE_GRAPH1) {
            int eventSize1 = eventList1.size();

            for (int i = 0; i < eventSize1; i++) {
                _addEvent(i, minX, maxX, minY, maxY);
            }
        } else if (mMode == MODE_GRAPH2) {
            int eventSize2 = eventList2.size();

            for (int i = 0; i < eventSize2; i++) {
                _addEvent(i, minX, maxX, minY, maxY);
            }
        }
    }

    /**
     * Builds the marker for event i of the active trace. The x and y offsets are computed but
     * scaled by 0, so the marker sits at the event's km. Its dB is the trace's value at that km,
     * found with the trace's own index mapping. When the trace's y array is missing, the marker
     * sits at 0 dB.
     */
    private void _addEvent(int i, float minX, float maxX, float minY, float maxY) {
        double xRange;
        double yRange;

        if (renderer != null) {
            xRange = maxX - minX;
            yRange = maxY - minY;
        } else {
            xRange = MAX_X;
            yRange = 0.f - MIN_Y;
        }

        xRange = xRange > MAX_X ? MAX_X : xRange;
        xRange = xRange / 30 * 0.05f;

        yRange = yRange / 30 * 0.3f;

        float eventX = 0.f;
        double eventY = 0.0f;
        if (mMode == MODE_GRAPH1) {
            EventItemReal item = eventList1.get(i);
            eventX = item.getEventLocationKm();
            if (yDataArray1 != null) {
                int xIndex = convertKmIdx1(eventX);
                eventY = yDataArray1[xIndex];
            }
        } else if (mMode == MODE_GRAPH2) {
            EventItemReal item = eventList2.get(i);
            eventX = item.getEventLocationKm();
            if (yDataArray2 != null) {
                int xIndex = convertKmIdx2(eventX);
                eventY = yDataArray2[xIndex];
            }
        }

        double[] xaValues = new double[1];
        double[] yaValues = new double[1];

        int idx = 0;
        xaValues[idx] = eventX + xRange * 0;
        yaValues[idx] = eventY - yRange * 0;
        xValues.add(xaValues);
        yValues.add(yaValues);

    }

    /**
     * Central redraw used by every bar move and zoom change. It stores the bar positions, rewrites
     * the readouts and refills xValues and yValues in the order SettingRenderer uses. It then
     * recolors the existing series renderers and refills the dataset, leaving the axis range as it
     * is. mode picks the sample density: 1 is full, 100 every second sample, 200 every third.
     */
    private void updateChartView(double aBarXValue, double bBarXValue, int mode) {
        this.aBarXValue = aBarXValue;
        this.bBarXValue = bBarXValue;

        updateABValueLayoutView();

        double minX = renderer.getXAxisMin();
        double maxX = renderer.getXAxisMax();

        // When fewer than 1000 samples of the active trace are in view, full resolution is used
        // whatever mode was asked for. Example: 0.005 km spacing and a 4 km view span 800 indices,
        // so mode 100 becomes 1.
        if (xDataArray1 != null) {
            int minXIndex = convertKmIdx1((float) minX);
            int maxXIndex = convertKmIdx1((float) maxX);
            if (mMode == MODE_GRAPH2 && xDataArray2 != null) {
                minXIndex = convertKmIdx2((float) minX);
                maxXIndex = convertKmIdx2((float) maxX);
            }
            if (maxXIndex - minXIndex < 1000) {
                mode = 1;   //1:원래의 그리기 방식
            }
        }

        // Removes from the end so each remaining index stays valid.
        for (int i = xValues.size() - 1; i >= 0; i--) {
            xValues.remove(i);
            yValues.remove(i);
        }

        if(mode ==1 ){
            if (xDataArray1 == null) {
                xValues.add(XValuesSeriesZero);
                yValues.add(YValuesSeriesZero);
            } else {
                xValues.add(xDataArray1);
                yValues.add(yDataArray1);
            }
            // A_BAR is 2 only when the last rebuild had both traces, so trace 2 is drawn only
            // then.
            if (A_BAR == 2) {
                if (xDataArray2 == null) {
                    xValues.add(XValuesSeriesZero);
                    yValues.add(YValuesSeriesZero);
                } else {
                    xValues.add(xDataArray2);
                    yValues.add(yDataArray2);
                }
            }
        }else if(mode ==100){
            // Mode 100 draws the every-second-sample arrays; a missing one is replaced by the zero
            // line.
            if (xDataArray1_2 == null) {
                xValues.add(XValuesSeriesZero);
                yValues.add(YValuesSeriesZero);
            } else {
                xValues.add(xDataArray1_2);
                yValues.add(yDataArray1_2);
            }
            if (A_BAR == 2) {
                if (xDataArray2_2 == null) {
                    xValues.add(XValuesSeriesZero);
                    yValues.add(YValuesSeriesZero);
                } else {
                    xValues.add(xDataArray2_2);
                    yValues.add(yDataArray2_2);
                }
            }
        }else if(mode ==200) {
            // Mode 200 draws the every-third-sample arrays, though its null test looks at the _2
            // arrays.
            if (xDataArray1_2 == null) {
                xValues.add(XValuesSeriesZero);
                yValues.add(YValuesSeriesZero);
            } else {
                xValues.add(xDataArray1_3);
                yValues.add(yDataArray1_3);
            }
            if (A_BAR == 2) {
                if (xDataArray2_2 == null) {
                    xValues.add(XValuesSeriesZero);
                    yValues.add(YValuesSeriesZero);
                } else {
                    xValues.add(xDataArray2_3);
                    yValues.add(yDataArray2_3);
                }
            }
        }

        addABBarClickPoint(aBarXValue, bBarXValue);

        // The H bar follows the dB under the selected bar, with A taking precedence, and drops to
        // MIN_Y when neither is selected.
        if (barAFlag) {
            hBarYValue = getdBValue_A(aBarXValue);
        } else if (barBFlag) {
            hBarYValue = getdBValue_B(bBarXValue);
        } else {
            hBarYValue = MIN_Y;
        }

        addHBarClickPoint(hBarYValue);
        // Events are added after the bars, so event series stay after H_BAR.
        addEvent((float) renderer.getXAxisMin(), (float) renderer.getXAxisMax(), (float) renderer.getYAxisMin(), (float) renderer.getYAxisMax());

        setLineTitleColorStylesAnalysis();

        // Series renderers are recolored in place instead of rebuilt, so zoom and pan survive.
        // This needs the renderer to hold at least as many series renderers as lineColors has
        // entries.
        for (int i = 0; i < lineColors.length; i++) {
            renderer.getSeriesRendererAt(i).setColor(lineColors[i]);
            ((XYSeriesRenderer) renderer.getSeriesRendererAt(i)).setPointStyle(lineStyles[i]);

        }

        // The chart view keeps this dataset object, so clearing it, refilling it and invalidating
        // redraws the new series.
        dataset.clear();
        SetupLineChart.addXYSeries(dataset, lineTitles, xValues, yValues, 0);

        // Event numbers are annotated only when a trace is active.
        if (mMode != MODE_NONE) {
            eventView();
        }

        chartView.invalidate();
    }



    @Override
    protected void onResume() {

        // A nonzero stored value moves whichever bar is selected to that km, and is then cleared.
        // Zero leaves both bars where they are.
        if (pref.getEventClick() != 0) {
            if (barAFlag) {
                aBarXValue = pref.getEventClick();
                updateChartView(aBarXValue, bBarXValue, 1);
            } else if (barBFlag) {
                bBarXValue = pref.getEventClick();
                updateChartView(aBarXValue, bBarXValue, 1);
            }
            // Clearing the stored value keeps a later resume from moving the bar again.
            pref.setEventClick(0);
        }

        LogUtil.d(TAG, "onResume()");
        super.onResume();
    }


    @Override
    protected void onPause() {
        LogUtil.d(TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void finish() {
        LogUtil.d(TAG, "finish()");
        super.finish();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; most cases end in updateChartView.
        switch (v.getId()) {
            // Sends the active trace's event list to EventListDialog; nothing opens in MODE_NONE.
            case R.id.btnEvent: {
                if (mMode != MODE_NONE) {
                    Intent intent = new Intent(context, EventListDialog.class);
                    if (mMode == MODE_GRAPH1) {
                        intent.putExtra("EXTRA_EVENT_LIST", eventList1);
                    } else if (mMode == MODE_GRAPH2) {
                        intent.putExtra("EXTRA_EVENT_LIST", eventList2);
                    }
                    startActivity(intent);
                }
                break;
            }
            case R.id.btnExtendVisible: {
                // Toggles the settings panel between visible and gone.
                int visible = settingLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
                settingLayout.setVisibility(visible);
                break;
            }
            case R.id.btnOpenFile: {
                // Only two traces fit, so a third open is refused while both are loaded.
                if (xDataArray1 != null && xDataArray2 != null) {
                    Toast.makeText(context, R.string.toast_msg_impossible_file_open, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(context, OpenDialog.class);
                    startActivityForResult(intent, REQ_OPEN_FILE);
                }
                break;
            }
            case R.id.btnInit: {
                // Clears both traces and their every-second copies, points the next name at label
                // 1 and drops both parsed files. This must happen before the rebuild, since
                // SettingRenderer picks series by which arrays are null. MAX_X keeps its last
                // value, so the empty chart keeps the previous km span.
                xDataArray1 = null;
                yDataArray1 = null;
                xDataArray2 = null;
                yDataArray2 = null;
                xDataArray1_2 = null;
                yDataArray1_2 = null;
                xDataArray2_2 = null;
                yDataArray2_2 = null;
                fileSwitch = 0;
                eventList1 = new ArrayList<>();
                eventList2 = new ArrayList<>();
                orgSor1 = null;
                orgSor2 = null;

                mMode = MODE_NONE;

                initRenderer();

                textDistanceSpan.setText("");
                textAverage.setText("");
                textPulse.setText("");
                textIOR.setText("");
                textFile1.setText("SOR1");
                textFile1.setTextColor(getResources().getColor(R.color.color_otdr_black_shadow));
                textFile2.setText("SOR2");
                textFile2.setTextColor(getResources().getColor(R.color.color_otdr_red));
                clearSummeryView();
                Toast.makeText(context, getResources().getString(R.string.clear_screen), Toast.LENGTH_SHORT).show();

                break;
            }

            // Makes trace 1 active for events and the settings readout, which needs orgSor1
            // loaded; the chart is redrawn only by a later update.
            case R.id.graph1Text: {
                mMode = MODE_GRAPH1;
                updateABValueLayoutView();
                showSettingValue(orgSor1);

                break;
            }
            // Same for trace 2, which needs orgSor2.
            case R.id.graph2Text: {
                mMode = MODE_GRAPH2;
                updateABValueLayoutView();
                showSettingValue(orgSor2);
                break;
            }
            case R.id.btnScreen: {
                takeScreenshot();
                break;
            }

            // Selects bar A and redraws; that redraw refreshes currentMinX and currentMaxX from
            // the renderer. If A lies on or beyond a visible edge, it moves to the view's
            // midpoint; for example, A at 30 km in a 10–20 km view moves to 15 km.
            case R.id.btnImgA: {
                selectBar(true, false);
                seriesIndex = A_BAR;
                updateChartView(aBarXValue, bBarXValue, 1);
                if (aBarXValue <= currentMinX || aBarXValue >= currentMaxX) {
                    updateChartView(aBarXValue, bBarXValue, 1);

                    float midpoint = (float) (currentMaxX + currentMinX) / 2;
                    updateChartView(midpoint, bBarXValue, 1);
                }

                break;
            }

            // Same as the A button, for bar B.
            case R.id.btnImgB: {
                selectBar(false, true);
                seriesIndex = B_BAR;
                updateChartView(aBarXValue, bBarXValue, 1);
                if (bBarXValue <= currentMinX || bBarXValue >= currentMaxX) {
                    updateChartView(aBarXValue, bBarXValue, 1);

                    float midpoint = (float) (currentMaxX + currentMinX) / 2;
                    updateChartView(aBarXValue, midpoint, 1);
                }

                break;
            }

            // Zooms in on x by halving the span, centered on the selected bar or the view's
            // midpoint, then shifted to stay within 0 to MAX_X. Example: a 0–40 km view with A at
            // 30 km becomes 20–40. With A at 5 km it would be −5 to 15, which is shifted to 0–20.
            // At or below LIMIT_X the range is left as is and a toast is shown.
            case R.id.btnPlus: {
                if (renderer != null) {
                    double minX = renderer.getXAxisMin();
                    double maxX = renderer.getXAxisMax();

                    double gap = maxX - minX;
                    if (gap > LIMIT_X) {
                        gap = gap / 2;
                        double midpoint = (maxX + minX) / 2;

                        if (barAFlag) {
                            minX = aBarXValue - gap / 2;
                            maxX = aBarXValue + gap / 2;

                            if (minX < 0) {
                                minX = 0;
                                maxX = gap;
                            }

                        } else if (barBFlag) {
                            minX = bBarXValue - gap / 2;
                            maxX = bBarXValue + gap / 2;
                            if (minX < 0) {
                                minX = 0;
                                maxX = gap;
                            }

                        } else {
                            minX = midpoint - gap / 2;
                            maxX = midpoint + gap / 2;
                            if (minX < 0) {
                                minX = 0;
                                maxX = gap;
                            }
                        }

                        // A second bound check keeps the shifted range inside the axis. For
                        // example, MAX_X 50 with A at 48 and a gap of 10 gives 43–53, which is
                        // shifted to 40–50.
                        if (minX < 0) {
                            minX = 0;
                            maxX = gap;
                            if (maxX > MAX_X)
                                maxX = MAX_X;

                        } else {
                            if (maxX > MAX_X) {
                                maxX = MAX_X;
                                minX = maxX - gap;

                                if (minX < 0) minX = 0;
                            }
                        }
                    } else if (gap <= LIMIT_X) {

                        Toast.makeText(context, getResources().getString(R.string.limit_x), Toast.LENGTH_SHORT).show();
                    }
                    renderer.setXAxisMin(minX);
                    renderer.setXAxisMax(maxX);

                    updateChartView(aBarXValue, bBarXValue, 1);
                    chartView.repaint();
                }
                break;
            }

            // Zooms out on x by doubling the span around the selected bar or the midpoint, then
            // fits it into 0 to MAX_X. Example: a 10–20 km view with no bar selected becomes 5–25.
            // With MAX_X at 30, a 0–30 view doubles to −15 to 45 and ends as 0–30.
            case R.id.btnMinus: {
                if (renderer != null) {
                    double minX = renderer.getXAxisMin();
                    double maxX = renderer.getXAxisMax();

                    double gap = maxX - minX;
                    gap = gap * 2;
                    double midpoint = (maxX + minX) / 2;

                    if (barAFlag) {
                        minX = aBarXValue - gap / 2;
                        maxX = aBarXValue + gap / 2;

                    } else if (barBFlag) {
                        minX = bBarXValue - gap / 2;
                        maxX = bBarXValue + gap / 2;

                    } else {
                        minX = midpoint - gap / 2;
                        maxX = midpoint + gap / 2;
                    }

                    if (minX < 0) {
                        minX = 0;
                        maxX = gap;
                        if (maxX > MAX_X) maxX = MAX_X;

                    } else {
                        if (maxX > MAX_X) {
                            maxX = MAX_X;
                            minX = maxX - gap;
                            if (minX < 0) minX = 0;
                        }
                    }

                    renderer.setXAxisMin(minX);
                    renderer.setXAxisMax(maxX);

                    updateChartView(aBarXValue, bBarXValue, 1);
                    chartView.repaint();
                }
                break;
            }
            // Zooms in on y around the H bar, which needs a selected bar. The span is halved,
            // negated and centered on hBarYValue, so −40 to 0 dB with the H bar at −15 becomes −25
            // to −5. A top above 0 is pulled to 0, with the bottom at the negated half span,
            // floored at MIN_Y. An H bar at exactly 0 only shows the limit toast. A span wider
            // than −MIN_Y matches neither branch, so nothing changes.
            case R.id.btnPlusY: {
                if (barAFlag || barBFlag) {
                    if (renderer != null) {
                        double minY = renderer.getYAxisMin();
                        double maxY = renderer.getYAxisMax();

                        double gap = maxY - minY;
                        if (gap> LIMIT_Y && gap <= (-MIN_Y)) {
                            if(hBarYValue ==0 ){
                                Toast.makeText(context, getResources().getString(R.string.limit_y), Toast.LENGTH_SHORT).show();
                                renderer.setYAxisMin(minY);
                                renderer.setYAxisMax(maxY);
                            }else {
                                gap = gap / 2;
                                gap = -gap;

                                if (barAFlag) {
                                    if (hBarYValue <= MIN_Y) {
                                        Toast.makeText(context, getResources().getString(R.string.limit_y), Toast.LENGTH_SHORT).show();
                                        renderer.setYAxisMin(minY);
                                        renderer.setYAxisMax(maxY);
                                    } else {
                                        maxY = hBarYValue - gap / 2;
                                        minY = hBarYValue + gap / 2;
                                    }
                                }
                                if (barBFlag) {
                                    if (hBarYValue <= MIN_Y) {
                                        Toast.makeText(context, getResources().getString(R.string.limit_y), Toast.LENGTH_SHORT).show();
                                        renderer.setYAxisMin(minY);
                                        renderer.setYAxisMax(maxY);
                                    } else {
                                        maxY = hBarYValue - gap / 2;
                                        minY = hBarYValue + gap / 2;
                                    }
                                }
                                if (maxY > 0) {
                                    maxY = 0;
                                    minY = gap;
                                    if (minY < MIN_Y)
                                        minY = MIN_Y;
                                }
                                renderer.setYAxisMin(minY);
                                renderer.setYAxisMax(maxY);

                                updateChartView(aBarXValue, bBarXValue, 1);
                                chartView.repaint();

                            }
                        }else if (gap <= LIMIT_Y) {
                            // At or below LIMIT_Y the y span cannot shrink further, so the range
                            // is reapplied unchanged.
                            Toast.makeText(context, getResources().getString(R.string.limit_y), Toast.LENGTH_SHORT).show();

                            renderer.setYAxisMin(minY);
                            renderer.setYAxisMax(maxY);

                            updateChartView(aBarXValue, bBarXValue, 1);
                            chartView.repaint();

                        }
                    }
                } else {
                    Toast.makeText(context, getResources().getString(R.string.no_flag), Toast.LENGTH_SHORT).show();
                }

                break;
            }
            // Zooms out on y by doubling the span around the H bar, which needs a selected bar.
            // gap is kept negative so the centering formula matches zoom-in, and only an H bar
            // strictly between MIN_Y and 0 recenters the range. Example with MIN_Y at −40: −25 to
            // −5 dB with the H bar at −30 gives −50 to −10. That bottom is below MIN_Y, so the
            // range becomes MIN_Y to 0.
            case R.id.btnMinusY: {
                if (barAFlag || barBFlag) {
                    if (renderer != null) {
                        double minY = renderer.getYAxisMin();
                        double maxY = renderer.getYAxisMax();

                        double gap = maxY - minY;
                        gap = -(gap * 2);

                        if (barAFlag) {
                            if (hBarYValue <= MIN_Y) {
                                Toast.makeText(context, getResources().getString(R.string.limit_y), Toast.LENGTH_SHORT).show();
                                renderer.setYAxisMin(minY);
                                renderer.setYAxisMax(maxY);
                            } else if (hBarYValue > MIN_Y && hBarYValue < 0) {
                                maxY = hBarYValue - gap / 2;
                                minY = hBarYValue + gap / 2;
                            }
                        }
                        if (barBFlag) {
                            if (hBarYValue <= MIN_Y) {
                                Toast.makeText(context, getResources().getString(R.string.limit_y), Toast.LENGTH_SHORT).show();
                                renderer.setYAxisMin(minY);
                                renderer.setYAxisMax(maxY);
                            } else if (hBarYValue > MIN_Y && hBarYValue < 0) {
                                maxY = hBarYValue - gap / 2;
                                minY = hBarYValue + gap / 2;
                            }
                        }

                        if (minY < MIN_Y) {
                            minY = MIN_Y;
                            maxY = gap;
                            if (maxY < 0) maxY = 0;
                        }
                        renderer.setYAxisMin(minY);
                        renderer.setYAxisMax(maxY);

                        updateChartView(aBarXValue, bBarXValue, 1);
                        chartView.repaint();
                    }
                } else {
                    Toast.makeText(context, getResources().getString(R.string.no_flag), Toast.LENGTH_SHORT).show();
                }

                break;
            }

            // Single left step on click. The bar moves by a hundredth of the view, at least one
            // sample spacing, then snaps to a sample of the active trace. It is kept inside the
            // view's left edge and above 0. In MODE_NONE it moves without snapping.
            case R.id.leftArrow: {
                leftArrow.getBackground().setAlpha(180);
                int[] margins = renderer.getMargins();
                currentMinX = renderer.getXAxisMin();
                currentMaxX = renderer.getXAxisMax();
                graphWidth = chartView.getWidth() - margins[1] - margins[3];

                double step = (currentMaxX - currentMinX) / 100;
                if (step < pixelDistance)
                    step = pixelDistance;

                if (barAFlag) {
                    aBarXValue = aBarXValue - step;

                    if (mMode == MODE_GRAPH1) {
                        aBarXValue = xDataArray1[convertKmIdx1((float) aBarXValue)];
                    } else if (mMode == MODE_GRAPH2) {
                        aBarXValue = xDataArray2[convertKmIdx2((float) aBarXValue)];
                    }
                    if (aBarXValue < currentMinX) {
                        aBarXValue = currentMinX;
                    }
                } else if (barBFlag) {
                    bBarXValue = bBarXValue - step;
                    if (mMode == MODE_GRAPH1)
                        bBarXValue = xDataArray1[convertKmIdx1((float) bBarXValue)];
                    else if (mMode == MODE_GRAPH2)
                        bBarXValue = xDataArray2[convertKmIdx2((float) bBarXValue)];

                    if (bBarXValue < currentMinX) {
                        bBarXValue = currentMinX;
                    }
                }
                if (aBarXValue < 0) aBarXValue = 0;
                if (bBarXValue < 0) bBarXValue = 0;

                updateChartView(aBarXValue, bBarXValue, 1);

                break;
            }

            // Single right step on click. It snaps only when the active trace is loaded, and it is
            // capped at MAX_X rather than at the view's right edge.
            case R.id.rightArrow: {
                rightArrow.getBackground().setAlpha(180);
                int[] margins = renderer.getMargins();
                currentMinX = renderer.getXAxisMin();
                currentMaxX = renderer.getXAxisMax();
                graphWidth = chartView.getWidth() - margins[1] - margins[3];

                double step = (currentMaxX - currentMinX) / 100;
                if (step < pixelDistance)
                    step = pixelDistance;

                if (barAFlag) {
                    aBarXValue = aBarXValue + step;
                    if (mMode == MODE_GRAPH1) {
                        if (xDataArray1 != null)
                            aBarXValue = xDataArray1[convertKmIdx1((float) aBarXValue)];
                    } else if (mMode == MODE_GRAPH2) {
                        if (xDataArray2 != null)
                            aBarXValue = xDataArray2[convertKmIdx2((float) aBarXValue)];
                    }

                    if (aBarXValue < currentMinX) {
                        aBarXValue = currentMinX;
                    }
                } else if (barBFlag) {
                    bBarXValue = bBarXValue + step;
                    if (mMode == MODE_GRAPH1) {
                        if (xDataArray1 != null)
                            bBarXValue = xDataArray1[convertKmIdx1((float) bBarXValue)];
                    } else if (mMode == MODE_GRAPH2) {
                        if (xDataArray2 != null)
                            bBarXValue = xDataArray2[convertKmIdx2((float) bBarXValue)];
                    }

                    if (bBarXValue < currentMinX) {
                        bBarXValue = currentMinX;
                    }
                }

                if (aBarXValue > MAX_X) {
                    aBarXValue = MAX_X;
                }
                if (bBarXValue > MAX_X) {
                    bBarXValue = MAX_X;
                }
                updateChartView(aBarXValue, bBarXValue, 1);

                break;
            }

        }
    }

    /**
     * Saves the window as a JPEG named after the stored SOR file name, in a screenshots folder
     * under external storage that is created if needed. It then asks the media scanner to index
     * the file so other apps can list it.
     */
    private void takeScreenshot() {
        filename1 = pref.getSORFileName();
        String now = filename1;



        // Any failure is printed and shown as the file_failed toast.
        try {
            String path = Environment.getExternalStorageDirectory() + File.separator + "GCIotdr" + File.separator + "screenshots" + File.separator;
            String filename = now + ".jpg";

            File folder = new File(path);
            folder.mkdirs();

            // The root view's drawing cache is copied into a new bitmap before the cache is turned
            // off.
            View v1 = getWindow().getDecorView().getRootView();
            v1.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
            v1.setDrawingCacheEnabled(false);

            // Crops the rightmost 447 pixels. A narrower bitmap gives a width of zero or less,
            // createBitmap throws, and the catch below shows the failure.
            int screenWidth = bitmap.getWidth() - 447;
            int screenHeight = bitmap.getHeight();

            Bitmap bitmap1 = Bitmap.createBitmap(bitmap,0,0,screenWidth,screenHeight);

            File imageFile = new File(folder, filename);
            imageFile.createNewFile();

            FileOutputStream outputStream = new FileOutputStream(imageFile);
            int quality = 100;
            // JPEG at full quality; the stream is flushed and closed before the success toast.
            bitmap1.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.flush();
            outputStream.close();

            Toast.makeText(AnalysisActivity.this, R.string.screen_capture, Toast.LENGTH_SHORT).show();

            MediaScannerConnection.scanFile(this,
                    new String[] { imageFile.toString() }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
        } catch (Throwable e) {
            e.printStackTrace();
            Toast.makeText(AnalysisActivity.this, R.string.file_failed, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Returns the dB under bar A from trace 1, whichever trace is active. Subtracting AdetailDelta
     * sub-steps from the bar's km recovers the sample where the current fine cycle started, and
     * the value is then interpolated toward the next sample.
     */
    private double getdBValue_A(double barXValue) {
        double loss = 0.0;
        if (xDataArray1 != null) {
            int barLoc = convertKmIdx((float) (barXValue - AdetailDelta * m_step / INTERPOLATION_FACTOR));
            if (barLoc < 0) barLoc = 0;
            int barLoc1 = barLoc + 1;
            if (barLoc1 >= yDataArray1.length) barLoc1 = barLoc;
            // Linear interpolation in INTERPOLATION_FACTOR steps toward the next sample. Example:
            // samples −10.0 and −10.4 with delta 2 of 4 give −10.2. On the last sample both
            // indices match and the value is the sample itself. With no trace 1 it returns 0.0.
            loss = yDataArray1[barLoc] + ((yDataArray1[barLoc1] - yDataArray1[barLoc]) / INTERPOLATION_FACTOR * AdetailDelta);


            return loss;
        }
        return loss;
    }

    /**
     * Same as getdBValue_A for bar B, using BdetailDelta and also reading trace 1.
     */
    private double getdBValue_B(double barXValue) {
        double loss = 0.0;
        if (xDataArray1 != null) {
            int barLoc = convertKmIdx((float) (barXValue - BdetailDelta * m_step / INTERPOLATION_FACTOR));
            if (barLoc < 0) barLoc = 0;
            int barLoc1 = barLoc + 1;
            if (barLoc1 >= yDataArray1.length) barLoc1 = barLoc;
            loss = yDataArray1[barLoc] + ((yDataArray1[barLoc1] - yDataArray1[barLoc]) / INTERPOLATION_FACTOR * BdetailDelta);

            return loss;
        }
        return loss;
    }

    /**
     * Resets every A/B readout to zero text after a clear.
     */
    private void clearSummeryView() {

        textMeasureA.setText("0.00");
        textMeasureB.setText("0.00");
        textMeasureA_B.setText("0.00");
        textMeasureAdB.setText("0.00");
        textMeasureBdB.setText("0.00");
        textMeasureA_BdB.setText("0.00");
        textdBPerKm.setText("0.00 dB/Km");
    }

    /**
     * Numbers the active trace's events 1, 2, … as red annotations on series 0, each drawn 0.004
     * km left of its event at a fixed −5 dB.
     */
    private void eventView() {
        ArrayList<EventItemReal> evtList = new ArrayList<>();
        switch (mMode) {
            case MODE_GRAPH1:
                evtList = eventList1;
                break;
            case MODE_GRAPH2:
                evtList = eventList2;
        }
        XYSeries series = dataset.getSeriesAt(0);
        XYSeriesRenderer seriesRender = ((XYSeriesRenderer) renderer.getSeriesRendererAt(0));
        seriesRender.setAnnotationsColor(Color.RED);
        seriesRender.setAnnotationsTextSize(40);
        int cnt = 1;
        for (EventItemReal item : evtList) {
            double dist = item.getEventLocationKm();
            double reflect = item.getEventReflect();
            double loss = item.getEventLoss();
            series.addAnnotation("" + cnt, dist - 0.004, -5);
            cnt++;
        }

    }

    /**
     * Only a long press on the chart can start a drag. If the pressed point belongs to the A or B
     * bar series, that bar is selected and this activity starts receiving the chart's touches. A
     * point on another series returns false, so the press is not consumed. A press with no nearby
     * series, or on any other view, returns true.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v == chartView) {
            SeriesSelection seriesSet = chartView.getCurrentSeriesAndPoint();
            if (seriesSet != null) {
                if (seriesSet.getSeriesIndex() == A_BAR || seriesSet.getSeriesIndex() == B_BAR) {
                    if (seriesSet.getSeriesIndex() == A_BAR)
                        selectBar(true, false);
                    else if (seriesSet.getSeriesIndex() == B_BAR)
                        selectBar(false, true);
                    else
                        selectBar(false, false);

                    this.seriesIndex = seriesSet.getSeriesIndex();
                    chartView.setOnTouchListener(this);
                } else {
                    this.seriesIndex = -1;
                    return false;
                }
            }
        }

        return true;
    }

    private void selectBar(boolean aflag, boolean bflag) {
        barAFlag = aflag;
        barBFlag = bflag;
        if (barAFlag) {
            imgBarA.setBackgroundResource(R.drawable.measure_a_sel);
            imgBarB.setBackgroundResource(R.drawable.measure_b);
        } else if (barBFlag) {
            imgBarA.setBackgroundResource(R.drawable.measure_a);
            imgBarB.setBackgroundResource(R.drawable.measure_b_sel);
        } else {
            imgBarA.setBackgroundResource(R.drawable.measure_a);
            imgBarB.setBackgroundResource(R.drawable.measure_b);
        }
    }

    /**
     * Drags the bar picked by onLongClick. Each move maps the finger's x to km and redraws at mode
     * 100, which updateChartView turns into full resolution for narrow views. Release detaches
     * this listener, redraws at full resolution and clears seriesIndex. Returning true keeps the
     * chart from panning during the drag.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (seriesIndex == A_BAR || seriesIndex == B_BAR) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                xPoint = event.getX(); // x값

                int[] margins = renderer.getMargins();
                currentMinX = renderer.getXAxisMin();
                currentMaxX = renderer.getXAxisMax();
                graphWidth = chartView.getWidth() - margins[1] - margins[3];

                float scrX = xPoint - margins[1];

                double barPos = convertScreenXToKm(scrX);
                // The dragged bar cannot go left of 0 km.
                if (barPos < 0)
                    barPos = 0;

                if (seriesIndex == A_BAR) {
                    updateChartView(barPos, bBarXValue, 100);
                } else if (seriesIndex == B_BAR) {
                    updateChartView(aBarXValue, barPos, 100);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                chartView.setOnTouchListener(null);
                if (seriesIndex == A_BAR || seriesIndex == B_BAR) {
                    updateChartView(aBarXValue, bBarXValue, 1);
                    chartView.invalidate();
                }
                seriesIndex = -1;
            }
        }
        return true;
    }

    /**
     * Display width in pixels, used only for the initial graphWidth.
     */
    private int getWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Linear map from a pixel offset inside the plot to km. Example: a 10–20 km view with
     * graphWidth 1000 and scrX 250 gives 12.5 km. Offsets left of the plot give km below the view
     * minimum.
     */
    private float convertScreenXToKm(float scrX) {
        double y = (currentMaxX - currentMinX) / graphWidth * scrX + currentMinX;
        return (float) y;
    }

    /**
     * Km to index of trace 1, with the proportional mapping and clamp described at convertKmIdx.
     */
    private int convertKmIdx1(float km) {
        int max_idx = xDataArray1.length;
        double max_km = xDataArray1[max_idx - 1];

        double cal = max_idx * km / max_km;
        int idx = (int) cal;

        if (idx < 0) idx = 0;
        else if (idx >= max_idx) idx = max_idx - 1;

        return idx;
    }

    /**
     * Km to index of trace 2, scaled by trace 2's own last sample, so the two traces may differ in
     * spacing.
     */
    private int convertKmIdx2(float km) {
        int max_idx = xDataArray2.length;
        double max_km = xDataArray2[max_idx - 1];

        double cal = max_idx * km / max_km;
        int idx = (int) cal;

        if (idx < 0) idx = 0;
        else if (idx >= max_idx) idx = max_idx - 1;

        return idx;
    }

    /**
     * Builds a confirmation dialog for removing trace 1 or trace 2; any other id returns null.
     */
    private CustomDialog createDialog(int id, String filename) {
        CustomDialog customDialog = new CustomDialog(context);
        switch (id) {
            case REMOVE_GRAPH1_DIALOG: {
                String message = filename + " " + getResources().getString(R.string.dialog_msg_remove_graph);
                customDialog.setTitle(getResources().getString(R.string.common_dialog_title));
                customDialog.setMessage(message);
                customDialog.setPositiveButton(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removing trace 1 frees its slot, so the next opened file fills trace 1
                        // and label 1. Trace 2 becomes active if it is loaded, and the rebuild
                        // resets the bars.
                        xDataArray1 = null;
                        yDataArray1 = null;
                        xDataArray1_2 = null;
                        yDataArray1_2 = null;
                        fileSwitch = 0;
                        orgSor1 = null;
                        if (orgSor2 != null) mMode = MODE_GRAPH2;
                        else mMode = MODE_NONE;

                        initRenderer();
                        customDialog.dismiss();
                    }
                });
                customDialog.setNegativeButton(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customDialog.dismiss();
                    }
                });
                return customDialog;
            }
            case REMOVE_GRAPH2_DIALOG: {
                String message = filename + " " + getResources().getString(R.string.dialog_msg_remove_graph);
                customDialog.setTitle(getResources().getString(R.string.common_dialog_title));
                customDialog.setMessage(message);
                customDialog.setPositiveButton(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same for trace 2: the next name goes to label 2 and trace 1 becomes
                        // active if loaded.
                        xDataArray2 = null;
                        yDataArray2 = null;
                        xDataArray2_2 = null;
                        yDataArray2_2 = null;
                        fileSwitch = 1;
                        orgSor2 = null;
                        if (orgSor1 != null) mMode = MODE_GRAPH1;
                        else mMode = MODE_NONE;

                        initRenderer();
                        customDialog.dismiss();
                    }
                });
                customDialog.setNegativeButton(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customDialog.dismiss();
                    }
                });
                return customDialog;
            }
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful result of the open request is handled. DAT data goes to trace 1; SOR
        // data goes to trace 1 when it is empty, otherwise to trace 2.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQ_OPEN_FILE) {
                // The dialog returns the path, a display name for the label and the file type,
                // which is 0 when absent.
                String selectedFile = data.getStringExtra("EXTRA_FILE_NAME");
                String scanFileName = data.getStringExtra("EXTRA_FILE_NAME1");
                int fileType = data.getIntExtra("EXTRA_FILE_TYPE", 0);

                if (fileType == FileItem.TYPE_OTDR_DATA) {
                    startOpenDatFileThread(selectedFile);
                } else if (fileType == FileItem.TYPE_SOR_DATA) {
                    startOpenSorFileThread(selectedFile);

                    // fileSwitch alternates which label shows the chosen name: 0 fills label 1, 1
                    // fills label 2, then it wraps to 0; clearing or removing a trace points it at
                    // the freed slot's label. The label is set before the load finishes, whether
                    // or not it succeeds.
                    if (fileSwitch == 0) {
                        textFile1.setText("1." + scanFileName);

                    }else if(fileSwitch == 1){
                        textFile2.setText("2." + scanFileName);

                    }

                    fileSwitch++;
                    if(fileSwitch>1)
                        fileSwitch=0;
                }
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Parses a DAT file on a background thread. Both callbacks hand their work to the UI thread
     * with runOnUiThread, where views and chart state are changed.
     */
    private void startOpenDatFileThread(String fileName) {
        this.openDatThread = new OpenDatFileThread(context, fileName, new OpenDatFileThread.Callback() {
            @Override
            public void onError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.setVisibility(View.GONE);
                        Toast.makeText(context, "선택한 파일을 불러오는데 실패했습니다.", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCompleted(boolean isSuccess, MeasureDataItem measureDataItem) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.setVisibility(View.GONE);

                        // The x span is point count times spacing; for example, 2000 points at
                        // 0.005 km make MAX_X 10 km. The data replaces trace 1 with y negated, and
                        // the chart is then rebuilt.
                        int ptCnt = measureDataItem.getArrXValue().size();
                        float pixelDist = measureDataItem.getPixelDistance();
                        float max_x_value = ptCnt * pixelDist;
                        MAX_X = max_x_value;
                        xDataArray1 = new double[measureDataItem.getArrXValue().size()];
                        yDataArray1 = new double[measureDataItem.getArrYValue().size()];
                        for (int i = 0; i < measureDataItem.getArrXValue().size(); i++) {
                            float km = measureDataItem.getArrXValue().get(i);
                            xDataArray1[i] = measureDataItem.getArrXValue().get(i);
                            yDataArray1[i] = measureDataItem.getArrYValue().get(i) * -1;
                        }

                        initRenderer();
                    }
                });
            }
        });
        this.openDatThread.start();
    }

    /**
     * Parses a SOR file on a background thread with the progress bar shown; the completion work
     * runs on the UI thread.
     */
    private void startOpenSorFileThread(String fileName) {
        progress.setVisibility(View.VISIBLE);
        this.openSorThread = new OpenSorFileThread(context, fileName, new OpenSorFileThread.OpenSorCallback() {
            @Override
            public void onError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.setVisibility(View.GONE);
                        Toast.makeText(context, R.string.open_file_notify, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCompleted(boolean isSuccess, final Sor sor) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String filenameShort = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.lastIndexOf("."));

                        // With no trace loaded, MAX_X restarts from 0 so the new file alone sets
                        // the x span; with one trace loaded, the span can only grow.
                        if (xDataArray1 == null && xDataArray2 == null) {
                            MAX_X = 0;  //  2 file checking
                        }

                        // MIN_Y is −50 when the stored average preference is at least averageEx7
                        // (65536) and the stored pulse width is at least 500, otherwise −40. These
                        // values come from the preferences, not from the file.
                        if(pref.getAverageEx()>= averageEx7){
                            if(pref.getPulseWidthEx()>=500){
                                MIN_Y = -50;
                            }else {
                                MIN_Y = -40;
                            }
                        }else {
                            MIN_Y = -40;
                        }

                        if (xDataArray1 == null) {
                            orgSor1 = sor;
                            distanceKm1 = orgSor1.getFixedParams().realDistanceKm();
                            dptCounts1 = orgSor1.getFixedParams().realDataCount();
                            // Km per sample; for example, 20 km over 4000 points gives 0.005 km.
                            // It serves as the x spacing and as the minimum arrow step.
                            pixelDistance = (float) distanceKm1 / (float) dptCounts1;

                            if(distanceKm1 >= 99){
                                INTERPOLATION_FACTOR = 8;
                            }else {
                                INTERPOLATION_FACTOR = 4;
                            }

                            MAX_X = Math.max(MAX_X, pixelDistance * dptCounts1);
                            // Array sizes come from the data-points block, while the spacing comes
                            // from the fixed parameters.
                            xDataArray1 = new double[orgSor1.getDataParams().getTNDP_totalNumberOfDataPoints()]; //double형
                            yDataArray1 = new double[orgSor1.getDataParams().getTNDP_totalNumberOfDataPoints()];

                            // Decimated copies for wide views: _2 takes samples 0, 2, 4, … and _3
                            // takes samples 0, 3, 6, …. Lengths are truncated, so 10 samples give
                            // 5 and 3 entries.
                            xDataArray1_2 = new double[orgSor1.getDataParams().getTNDP_totalNumberOfDataPoints()/2];
                            yDataArray1_2 = new double[orgSor1.getDataParams().getTNDP_totalNumberOfDataPoints()/2];
                            xDataArray1_3 = new double[orgSor1.getDataParams().getTNDP_totalNumberOfDataPoints()/3];
                            yDataArray1_3 = new double[orgSor1.getDataParams().getTNDP_totalNumberOfDataPoints()/3];

                            Dtp_ScaleFactor Factor = orgSor1.getDataParams().getFactorList().get(0); //float 형 scale factor
                            double xfactor = pixelDistance;

                            for (int i = 0; i < orgSor1.getDataParams().getTNDP_totalNumberOfDataPoints(); i++) {
                                xDataArray1[i] = i * xfactor;
                                int sample = Factor.getDSFList().get(i);
                                // Each sample keeps its low 16 bits as an unsigned value, is
                                // negated and is divided by the scale factor; for example, 15000
                                // with factor 1000 gives −15.0 dB.
                                yDataArray1[i] = (double) ((sample & 0xFFFF) * -1) / Factor.getSF_scaleFactor();


                            }

                            for (int i = 0; i < orgSor1.getDataParams().getTNDP_totalNumberOfDataPoints()/2; i++) {
                                xDataArray1_2[i] = 2*i * xfactor;
                                int sample = Factor.getDSFList().get(2*i);
                                yDataArray1_2[i] = (double) ((sample & 0xFFFF) * -1) / Factor.getSF_scaleFactor();

                            }
                            for (int i = 0; i < orgSor1.getDataParams().getTNDP_totalNumberOfDataPoints()/3; i++) {
                                xDataArray1_3[i] = 3*i * xfactor;
                                int sample = Factor.getDSFList().get(3*i);
                                yDataArray1_3[i] = (double) ((sample & 0xFFFF) * -1) / Factor.getSF_scaleFactor();

                            }

                            // Trace 1 becomes active with its own events.
                            eventList1 = orgSor1.getEventListForRead();
                            mMode = MODE_GRAPH1;
                        } else {
                            orgSor2 = sor;
                            distanceKm2 = orgSor2.getFixedParams().realDistanceKm();
                            dptCounts2 = orgSor2.getFixedParams().realDataCount();


                            // A second file with more points than trace 1 is refused. Trace 2 is
                            // cleared, trace 1 stays active if loaded, label 2 receives the next
                            // name, the chart is rebuilt and a dialog offers to open another file.
                            // The return skips the settings readout for the refused file.
                            if (dptCounts2 > dptCounts1) {

                                xDataArray2 = null;
                                yDataArray2 = null;
                                orgSor2 = null;
                                if(orgSor1!=null) mMode = MODE_GRAPH1;
                                else mMode= MODE_NONE;

                                fileSwitch=1;

                                initRenderer();

                                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(context);

                                dlgAlert.setMessage(R.string.open_failed);
                                dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(context, OpenDialog.class);
                                        startActivityForResult(intent, REQ_OPEN_FILE);
                                    }
                                });

                                dlgAlert.create().show();
                                return;
                            }

                            // The fine sub-step count follows the file loaded last.
                            if(distanceKm2 >= 99){
                                INTERPOLATION_FACTOR = 8;
                            }else {
                                INTERPOLATION_FACTOR = 4;
                            }

                            xDataArray2 = new double[sor.getDataParams().getTNDP_totalNumberOfDataPoints()];
                            yDataArray2 = new double[sor.getDataParams().getTNDP_totalNumberOfDataPoints()];

                            xDataArray2_2 = new double[sor.getDataParams().getTNDP_totalNumberOfDataPoints()/2];
                            yDataArray2_2 = new double[sor.getDataParams().getTNDP_totalNumberOfDataPoints()/2];
                            xDataArray2_3 = new double[sor.getDataParams().getTNDP_totalNumberOfDataPoints()/3];
                            yDataArray2_3 = new double[sor.getDataParams().getTNDP_totalNumberOfDataPoints()/3];

                            Dtp_ScaleFactor Factor = sor.getDataParams().getFactorList().get(0); //float 형 scale factor
                            // The second trace uses its own file's km-per-sample spacing.
                            double xfactor = distanceKm2 / dptCounts2;

                            for (int i = 0; i < sor.getDataParams().getTNDP_totalNumberOfDataPoints(); i++) {
                                xDataArray2[i] = i * xfactor;
                                int sample = Factor.getDSFList().get(i);
                                yDataArray2[i] = (double) ((sample & 0xFFFF) * -1) / Factor.getSF_scaleFactor();

                            }

                            for (int i = 0; i < sor.getDataParams().getTNDP_totalNumberOfDataPoints()/2; i++) {
                                xDataArray2_2[i] = 2*i * xfactor;
                                int sample = Factor.getDSFList().get(2*i);
                                yDataArray2_2[i] = (double) ((sample & 0xFFFF) * -1) / Factor.getSF_scaleFactor();

                            }
                            for (int i = 0; i < sor.getDataParams().getTNDP_totalNumberOfDataPoints()/3; i++) {
                                xDataArray2_3[i] = 3*i * xfactor;
                                int sample = Factor.getDSFList().get(3*i);
                                yDataArray2_3[i] = (double) ((sample & 0xFFFF) * -1) / Factor.getSF_scaleFactor();

                            }

                            // Trace 2 becomes active with its own events.
                            eventList2 = sor.getEventListForRead();
                            mMode = MODE_GRAPH2;
                        }
                        // The settings text shows the file just loaded, and the rebuild resets the
                        // bars to 20% and 80% of the new MAX_X.
                        progress.setVisibility(View.GONE);
                        showSettingValue(sor);

                        initRenderer();
                    }
                });
            }
        });
        this.openSorThread.start();
    }

    /**
     * Writes the km and dB readouts for both bars. As a side effect it copies the renderer's x
     * range into currentMinX and currentMaxX, which the bar buttons then test against.
     */
    private void updateABValueLayoutView() {
        double horizonDistance_a, horizonDistance_b = 0;

        {
            horizonDistance_a = aBarXValue;
            horizonDistance_b = bBarXValue;

        }
        textMeasureA.setText(String.format("%.4f", horizonDistance_a));
        textMeasureB.setText(String.format("%.4f", horizonDistance_b));
        textMeasureA_B.setText(String.format("%.4f", Math.abs(horizonDistance_a - horizonDistance_b)));

        currentMinX = renderer.getXAxisMin();
        currentMaxX = renderer.getXAxisMax();

        double lossdb_a = getdBValue_A(aBarXValue);
        double lossdb_b = getdBValue_B(bBarXValue);

        textMeasureAdB.setText(String.format("%.3f", lossdb_a));
        textMeasureBdB.setText(String.format("%.3f", lossdb_b));
        textMeasureA_BdB.setText(String.format("%.3f", Math.abs(lossdb_a - lossdb_b)));
        // Example: A at 2 km reading −10 dB and B at 7 km reading −11.5 dB give 5.0000 km, 1.500
        // dB and 0.300 dB/Km. When both bars sit at the same km, double division by zero prints
        // NaN or Infinity.
        textdBPerKm.setText(String.format("%.3f dB/Km", Math.abs(lossdb_a - lossdb_b) / Math.abs(aBarXValue - bBarXValue)));

    }
    /**
     * Reads the option lists from resources; arrDistance and arrSpan come from the same array.
     */
    private void readArrValue(){
        arrWaveLen = getResources().getStringArray(R.array.wavelen_ex_xxx);
        arrTxMode = getResources().getStringArray(R.array.tx_mode_ex);
        arrDistance = getResources().getStringArray(R.array.distance_span_ex);
        arrSpan = getResources().getStringArray(R.array.distance_span_ex);
        arrPulse = getResources().getStringArray(R.array.pulsewidth_ex);
        arrAverage = getResources().getStringArray(R.array.average_ex);

    }

    /**
     * Fills the distance, average, pulse and IOR readouts from a parsed file. The distance shown
     * is the first listed span, from index 2 on, within ±10% of the measured distance, or else the
     * measured value. Example: a listed 20 with 19.2 km measured passes 18 < 19.2 < 22 and shows
     * 20.0 Km. Entries from index 2 on must parse as floats.
     */
    private void showSettingValue(Sor orgSor) {

        double distanceKm = orgSor.getFixedParams().realDistanceKm();
        int pulseWidth = orgSor.getFixedParams().getPWU_pulseWidthsUsed().get(0);
        int fiberType = orgSor.getGenParams().getFT_fiberType();
        double nwWaveLength = orgSor.getGenParams().getNW_nominalWavelength();
        int avgCount = orgSor.getFixedParams().getNAV_numOfAverage();
        int avgTime = orgSor.getFixedParams().getAT_averageTime();
        // The group index is divided by 100000 for display, so 146800 shows as 1.4680.
        float indexOfRefraction = orgSor.getFixedParams().getGI_groupIndex() / 100000.0f;



        Dtp_ScaleFactor Factor = orgSor.getDataParams().getFactorList().get(0); //float 형 scale Factor
        float scaleFactor = Factor.getSF_scaleFactor() / 1000.0f;

        boolean check_distance = false;
        float spanCheck;
        for(int i = 2; i<arrSpan.length; i++){
            spanCheck = Float.valueOf(arrSpan[i]);

            if(spanCheck * 0.9 < distanceKm && distanceKm < spanCheck * 1.1){
                textDistanceSpan.setText(String.format("%.1f", spanCheck) + " Km");
                check_distance =true;
                break;
            }
        }
        if(!check_distance){
            textDistanceSpan.setText(String.format("%.1f", distanceKm) + " Km");
        }
        textAverageSetText(avgCount);


        // Pulse width is the first listed width, shown in ns.
        textPulse.setText(pulseWidth + " ns");
        textIOR.setText(String.format("%.4f", indexOfRefraction));

    }
    /**
     * Maps the file's averaging count to a duration label. The expected count depends on the
     * stored span preference: up to 20 km it is four times an averageEx value, above 20 and up to
     * 50 it is twice the value, and above 50 it is the value itself. Example: span 10 and 4096
     * averages match averageEx1 × 4 and show the two-second label. A count that matches nothing
     * leaves the previous text.
     */
    private void textAverageSetText(int averages) {

        if(pref.getDistanceSpanEx() <=20){
            if(averages == averageEx1*4){
                textAverage.setText(R.string.two_sec);
            }else if(averages == averageEx2*4){
                textAverage.setText(R.string.four_sec);

            }else if(averages == averageEx3*4){
                textAverage.setText(R.string.eight_sec);

            }else if(averages == averageEx4*4){
                textAverage.setText(R.string.fifteen_sec);

            }else if(averages == averageEx5*4){
                textAverage.setText(R.string.thirty_sec);

            }else if(averages == averageEx6*4){
                textAverage.setText(R.string.one_min);

            }else if(averages == averageEx7*4){
                textAverage.setText(R.string.two_min);

            }else if(averages == averageEx8*4){
                textAverage.setText(R.string.four_min);
            }

        }else if(pref.getDistanceSpanEx() >20 && pref.getDistanceSpanEx() <=50){
            if(averages == averageEx1*2){
                textAverage.setText(R.string.two_sec);
            }else if(averages == averageEx2*2){
                textAverage.setText(R.string.four_sec);

            }else if(averages == averageEx3*2){
                textAverage.setText(R.string.eight_sec);

            }else if(averages == averageEx4*2){
                textAverage.setText(R.string.fifteen_sec);

            }else if(averages == averageEx5*2){
                textAverage.setText(R.string.thirty_sec);

            }else if(averages == averageEx6*2){
                textAverage.setText(R.string.one_min);

            }else if(averages == averageEx7*2){
                textAverage.setText(R.string.two_min);

            }else if(averages == averageEx8*2){
                textAverage.setText(R.string.four_min);
            }

        }else if(pref.getDistanceSpanEx()>50){
            if(averages == averageEx1){
                textAverage.setText(R.string.two_sec);
            }else if(averages == averageEx2){
                textAverage.setText(R.string.four_sec);

            }else if(averages == averageEx3){
                textAverage.setText(R.string.eight_sec);

            }else if(averages == averageEx4){
                textAverage.setText(R.string.fifteen_sec);

            }else if(averages == averageEx5){
                textAverage.setText(R.string.thirty_sec);

            }else if(averages == averageEx6){
                textAverage.setText(R.string.one_min);

            }else if(averages == averageEx7){
                textAverage.setText(R.string.two_min);

            }else if(averages == averageEx8){
                textAverage.setText(R.string.four_min);
            }

        }



    }


    /**
     * Repeats onTouchInterval while a view is held. It is an inner class, so its release handling
     * can reset the arrows and redraw through the activity's fields. A non-positive interval is
     * rejected.
     */
    public abstract class LongTouchIntervalListener implements OnTouchListener {
        private final long touchIntervalMills;
        private long touchTime;
        private long time;

        public LongTouchIntervalListener(long touchIntervalMills) {
            if (touchIntervalMills <= 0) {
                throw new IllegalArgumentException("Touch touch interval must be more than zero");
            }

            this.touchIntervalMills = touchIntervalMills;
        }

        public abstract void onTouchInterval();

        /**
         * Release handling: plain arrow images, alpha 150, a full-resolution redraw and no bar
         * series marked for dragging.
         */
        public void onTouchIntervalUp() {
            selectArrow(false, false);
            leftArrow.getBackground().setAlpha(150);
            rightArrow.getBackground().setAlpha(150);
            updateChartView(aBarXValue, bBarXValue, 1);
            chartView.invalidate();
            seriesIndex = -1;
        }

        /**
         * Created on the thread that builds the listener, which is the UI thread in initLayout, so
         * the repeats run there.
         */
        private Handler handler = new Handler();
        /**
         * Runs one step and reschedules itself while touchTime holds the press time, which is far
         * above 2000. ACTION_UP and ACTION_CANCEL set touchTime to 0 and remove pending runs,
         * which ends the repetition.
         */
        private final Runnable touchInterval = new Runnable() {
            public void run() {
                onTouchInterval();
                if (touchTime > 2 * 1000) {
                    handler.postDelayed(this, touchIntervalMills);
                }
            }
        };

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A press steps once at once and schedules the repeats, but only with a bar selected;
            // otherwise it shows the no-bar toast. Release or cancel stops the repeats and
            // redraws. Other actions return false, so moves are not consumed.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (barAFlag || barBFlag) {
                        touchTime = System.currentTimeMillis();
                        handler.postDelayed(touchInterval, touchIntervalMills);
                        onTouchInterval();
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.no_flag), Toast.LENGTH_SHORT).show();
                    }

                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchTime = 0;
                    handler.removeCallbacks(touchInterval);
                    onTouchIntervalUp();
                    break;
                default:
                    return false;
            }

            return true;
        }


    }

}
