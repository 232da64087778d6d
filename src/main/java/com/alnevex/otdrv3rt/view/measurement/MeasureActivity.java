/*
 * Runs an OTDR measurement screen: it turns stored preferences into a SetParams request, sends it
 * through a bound Bluetooth service, and follows the packet count in a progress dialog. When the
 * service reports a saved file, it opens the SOR file on a worker thread and converts its data
 * points into km/dB arrays at full, half and third resolution. It then draws them with
 * AChartEngine. Cursor bars A and B, moved by arrows, buttons or dragging, read dB values from the
 * trace, and a horizontal H bar sits at the selected bar's level. SettingRenderer must build the
 * chart before updateChartView refreshes it, and both keep the series order trace, A, B, H, then
 * one series per event. Results can also go to a JPEG screenshot, an XLS sheet (Apache POI) or a
 * PDF (iText).
 */
package com.alnevex.otdrv3rt.view.measurement;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnevex.otdrv3rt.R;
import com.alnevex.otdrv3rt.bluetooth.BTService;
import com.alnevex.otdrv3rt.chart.SetupLineChart;
import com.alnevex.otdrv3rt.common.CommonUtil;
import com.alnevex.otdrv3rt.common.Const;
import com.alnevex.otdrv3rt.common.LogUtil;
import com.alnevex.otdrv3rt.parser.MeasureDataItem;
import com.alnevex.otdrv3rt.parser.OpenDatFileThread;
import com.alnevex.otdrv3rt.parser.OpenSorFileThread;
import com.alnevex.otdrv3rt.parser.PacketManager;
import com.alnevex.otdrv3rt.preference.PrefManager;
import com.alnevex.otdrv3rt.sor.DataPts;
import com.alnevex.otdrv3rt.sor.KeyEvents.EventItemReal;
import com.alnevex.otdrv3rt.sor.Sor;
import com.alnevex.otdrv3rt.view.OtdrMainActivity;
import com.alnevex.otdrv3rt.view.common.CustomDialog;
import com.alnevex.otdrv3rt.view.common.EventListDialog;
import com.alnevex.otdrv3rt.view.common.ItemEventExcel;
import com.alnevex.otdrv3rt.view.common.ItemExcel;
import com.alnevex.otdrv3rt.view.common.ListViewPopup;
import com.alnevex.otdrv3rt.view.common.SaveDialog;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.VerticalPositionMark;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Listens for clicks on buttons and settings fields and for long clicks on Measure and the chart.
 * After a long press selects a bar, it also receives the chart's touch events so the bar can be
 * dragged.
 */
public class MeasureActivity extends Activity implements View.OnClickListener, View.OnLongClickListener,
        View.OnTouchListener {
    private static final String TAG = "MeasureActivity";
    /**
     * mMode is only ever set to MODE_GRAPH1, and eventView numbers the events only in that mode.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_GRAPH1 = 1;
    private static final int MODE_GRAPH2 = 2;
    /**
     * Last highlight state chosen by selectArrow, so the matching arrow drawables are shown.
     */
    private boolean LArrow;
    private boolean RArrow;
    /**
     * Many methods read the axis range from this renderer, so onCreate builds an empty one before
     * initRenderer. SettingRenderer replaces it with a new instance each time the chart is
     * rebuilt.
     */
    XYMultipleSeriesRenderer renderer;
    private Context context;
    private LinearLayout chartLayout;
    private LinearLayout summeryLayout, summeryLayout2;
    private GraphicalView chartView;
    private int mMode = MODE_NONE;
    private OpenSorFileThread openSorThread;
    private OpenDatFileThread openDatThread;
    private ArrayList<EventItemReal> eventList1;
    private ArrayList<ItemExcel> mItems;
    private ArrayList<ItemEventExcel> mEvents;
    private int oldWaveLength;
    private int oldSecond;
    /**
     * Right end of the x axis in km. It comes first from the stored span, becomes 100 when that is
     * 0 (auto), and is later set from the loaded file's distance.
     */
    private float MAX_X;
    /**
     * Smallest visible x width, in km, that the + button still halves; at 0.005 km or less it
     * shows a limit toast instead.
     */
    private double LIMIT_X = 0.005;
    /**
     * Smallest dB span that the +Y button still halves, also passed to the renderer as the
     * pinch-zoom limit.
     */
    private double LIMIT_Y = 2.5;
    /**
     * Bottom of the dB axis. The Measure handler sets -50 for averages of 65536 or more with
     * pulses of 500 ns or more, and -40 otherwise.
     */
    private float MIN_Y = -40;
    public boolean barAFlag;
    public boolean barBFlag;
    /**
     * Bar positions in km on the x axis; summary fields, H bar and zoom centring all read them.
     */
    public double aBarXValue = 0;
    public double bBarXValue = 0;
    /**
     * Average count saved when real-time starts, written back to the preferences when real-time
     * stops.
     */
    private int oldAvr;
    /**
     * Counts real-time frames drawn since start. SettingRenderer uses defaults for frame 0 and
     * keeps the user's axis range after that.
     */
    private int m_realTimeSeq;
    /**
     * Distance in km between adjacent samples of the loaded SOR trace (distance divided by sample
     * count). It stays 0 until a SOR is opened, which keeps the arrow fine-step branch unreachable
     * before then.
     */
    private float pixelDistance;
    /**
     * Set to 1 when starting real-time changed the matching save preference, so stopping real-time
     * restores only the values it changed.
     */
    private int flagSOR = 0;
    private int flagPDF = 0;
    private int flagXLS = 0;
    private int flagPrefix = 0;
    /**
     * Core number saved before real-time clears the prefix option, restored on stop.
     */
    private int oldCoreNo;
    /**
     * dB level of the horizontal bar. updateChartView sets it from the selected bar's interpolated
     * value, or MIN_Y when no bar is selected.
     */
    private double hBarYValue = 0;
    private float zoomRate = 2;
    private boolean mRealTimeRun = false;
    private boolean mHrMode = false;
    /**
     * Starts true, so the icon shows connected until onConnectState reports otherwise. The Measure
     * button refuses to start while it is false.
     */
    private boolean isBtConnected = true;
    private int realTimeFileReveived = 0;
    /**
     * Sub-sample phase of each bar, 0 to INTERPOLATION_FACTOR-1, counted by the arrow fine steps.
     * The getdBValue methods use it to step back to the real sample and interpolate toward the
     * next one.
     */
    private int AdetailDelta = 0;
    private int BdetailDelta = 0;
    /**
     * Fine steps per sample interval: 4, or 8 when the loaded trace covers 99 km or more.
     */
    private float INTERPOLATION_FACTOR = 4;
    /**
     * Hardware value read from the diagnostic reply, also stored as text in the preferences.
     */
    public int otdrHw1;

    /**
     * Base average counts, doubling from 1024 to 131072. The stored average is the base times 4
     * for spans up to 20 km, times 2 up to 50 km, and the base itself above 50 km, as
     * textAverageSetText and secToAverage compute.
     */
    int averageEx1 = 1024; // Average 1024
    int averageEx2 = 2048; // Average 2048
    int averageEx3 = 1024 * 4;// Average 4096
    int averageEx4 = 1024 * 8;// Average 8192
    int averageEx5 = 1024 * 16;// Average 16384
    int averageEx6 = 1024 * 32;// Average 32768
    int averageEx7 = 1024 * 64;// Average 65536
    int averageEx8 = 1024 * 128;// Average 131072

    /**
     * Time label last matched by textAverageSetText. A span change feeds it back to secToAverage
     * so the same time setting maps to the new span's count.
     */
    String currentSec;
    public String cursor = null;
    private PrefManager pref;
    Intent saveDialogIntent;
    private BluetoothAdapter bluetoothAdapter;
    private LinearLayout settingLayout;

    private TextView textDistanceSpan, textPulseWidth, textAverage, textIOR, textFileNo, textSeq;
    private TextView textChooseWavelength, textStartPos;
    private int mSorSaveMode;
    private String[] arrWaveLenxxx;
    private String[] arrTxMode;
    private String[] arrDistanceSpan;
    private String[] arrPulse;
    private String[] arrCodeLen;
    private String[] arrAverage;
    private String[] arrChooseWaveLength;
    private String[] arrhrMode;
    private Button btnMeasure, btnRealTime, btnScreen, btnEvent, btnVisible, imgBarA, imgBarB;
    private Button btnZoomReset;
    private Button btnPlus;
    private Button btnMinus;
    private Button btnPlusY;
    private Button btnMinusY;
    private Button leftArrow;
    private Button rightArrow;
    /**
     * Real-time frame count for initRenderer. 0 places the bars at 20% and 80% of the span; later
     * frames keep the current bar positions.
     */
    private int rt = 0;
    private int graphWidth;
    private int graphHeight;

    private ImageView bleConnectStatus;
    private TextView textConnectStatus;

    private TextView textMeasureA, textMeasureB, textMeasureA_B;
    private TextView textMeasureAdB, textMeasureBdB, textMeasureA_BdB;
    private TextView textdBPerKm;

    private int iFiber = 0;
    private int coreInt = 0;
    private int prefixInt = 0;
    private String core;
    private String coreNew;
    private String prefix;
    private String date;
    private String time;
    private String datetime;
    private String sor;
    private String automeas;
    private String justmeas;
    private String filename1;
    public File pdfPath;
    public SetParams setParams;
    public SetParams setParams1;
    private BTService mBTService;

    /**
     * 1 during real-time, where btnMeasureProcess divides the read length to shorten each frame; 0
     * for a single SOR measurement.
     */
    private int mFastMode;
    /**
     * Selected distance span in km; 0 means the span is chosen automatically.
     */
    private float mDistanceSpan;
    private int mAverage;
    /**
     * Pulse width in ns; -1 means automatic, which btnMeasureProcess resolves from the span.
     */
    private int mPulseWidthEx;
    private int mCodeLenEx;
    private float mIOR;
    public int mStartPos;
    private int mChooseWaveLength;
    /**
     * Keeps the progress polling thread running. dismissProgressDialog, the dialog's Back key and
     * the auto-parameter hand-off clear it to end the loop.
     */
    private boolean m_dialogFlag;
    private ProgressDialog progressDialog;
    private ProgressBar progress;
    private boolean mTimeoutFlag;
    /**
     * Arrow step in km from the last arrow action. getdBValue_A and getdBValue_B also use it to
     * undo the fine offsets.
     */
    private double m_step;
    /**
     * Axis bounds copied from the renderer; the screen-to-km and screen-to-dB conversions and the
     * bar-centring code read these copies.
     */
    private double currentMinX;
    private double currentMinY;
    private double currentMaxX;
    private double currentMaxY;
    /**
     * Series data in drawing order: index 0 trace or placeholder, 1 A bar, 2 B bar, 3 H bar, then
     * one single-point series per event.
     */
    private List<double[]> xValues;
    private List<double[]> yValues;
    private XYMultipleSeriesDataset dataset;
    /**
     * Flat 0 dB series at about one point per km, drawn in place of the trace before any data
     * exists.
     */
    private double[] XValuesSeriesZero;
    private double[] YValuesSeriesZero;
    /**
     * Series picked by a chart long press: 1 A bar, 2 B bar, 3 H bar, -1 none. Only 1 and 2 are
     * dragged in onTouch.
     */
    private int seriesIndex;
    /**
     * Parallel arrays built by setLineTitleColorStyles, one entry per series in xValues.
     */
    private int[] lineColors;
    private PointStyle[] lineStyles;
    private String[] lineTitles;
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public BluetoothDevice bluetoothDevice;
    private boolean isBinding = false;
    public static final String EXTRA_SOR_FILENAME = "EXTRA_SOR_FILENAME";

    private static final int SOR_MODE = 0;
    private static final int REAL_TIME_MODE = 1;
    /**
     * SOR_MODE for one measurement that is saved and opened, REAL_TIME_MODE for repeated frames.
     * It is also stored in the preferences for the file-open path.
     */
    private int realTimeMode;

    /**
     * Request codes for ListViewPopup selections, handled in onActivityResult.
     */
    private static final int REQ_DISTANCE_SPAN = 1;
    private static final int REQ_AVERAGE = 2;
    private static final int REQ_PULSE = 3;
    private static final int REQ_IOR = 4;
    private static final int REQ_CHOOSE_WAVE_LEN = 5;
    private static final int REQ_HR_MODE = 6;

    /**
     * Last SOR opened. When it is non-null, SettingRenderer numbers the events and
     * updateSummeryViewOld fills the summary.
     */
    private Sor orgSor;

    /**
     * Trace in km (x) and dB (y) at full resolution; the _2 and _3 arrays keep every second and
     * every third sample. updateChartView selects them with the codes 1, 100 and 200.
     */
    private double[] xDataArray1;
    private double[] xDataArray1_2;
    private double[] xDataArray1_3;
    private double[] yDataArray1;
    private double[] yDataArray1_2;
    private double[] yDataArray1_3;

    private float xPoint;
    private float yPoint;

    /**
     * JPEG bytes of the screen capture placed in the last PDF.
     */
    public byte[] bytes;

    private MeasureDataItem measureData;

    public static final int PICK_DEVICE_REQUEST = 1;
    public static final int TURN_ON_BLUETOOTH = 2;

    /**
     * Message codes for mainHandler. The DIALOG_ values are passed only to createDialog, so
     * sharing numbers with these codes does not mix the two.
     */
    private static final int IS_ERROR = 1;
    private static final int IS_NACK = 2;
    private static final int IS_COMPLETED = 3;
    private static final int MSG_AUTORECEIVED = 4;
    private static final int DIALOG_MOVE_TO_MAIN_ACTIVITY = 3;
    private static final int DIALOG_NO_CHANGE = 4;
    private int mBleConnectRetry = 0;
    /**
     * Packet count reported by the service. The progress thread compares it with its last value
     * every 200 ms to advance the bar.
     */
    private int mySeq = 0;

    /**
     * After binding, registers the callback and asks the device for its diagnostic data. isBinding
     * lets onDestroy unbind only when bound.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBTService = ((BTService.MainBinder)iBinder).getService();
            mBTService.setBTServiceCallback(btServiceCallback);
            isBinding = true;

            // Must come after mBTService is assigned, since the request is sent through it.
            getDiagDataFromPlatform(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBTService = null;
            isBinding = false;
        }
    };

    /**
     * Service events reach the UI through runOnUiThread or mainHandler, so the views are touched
     * only from those paths.
     */
    private BTService.BTServiceCallback btServiceCallback = new BTService.BTServiceCallback() {
        @Override
        public void onConnectState(int state) {
            LogUtil.d(TAG, "OnBtSocketConnected = " + state);
            // State 1 means connected; 2 and 3 are both treated as disconnected.
            if (state == 1) {
                displayWifiIconConnect();
                isBtConnected = true;
            } else if (state == 2) {
                displayWifiIconDisconnect();
                isBtConnected = false;
            } else if (state == 3) {
                displayWifiIconDisconnect();
                isBtConnected = false;
            }
        }

        @Override
        public void onReceivePacketCount(int receiveCnt) {
            mySeq = receiveCnt;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void onSaveCompleted(String filename) {
            // The saved file's path goes to mainHandler, which opens it as a SOR file.
            Message msg = mainHandler.obtainMessage();
            msg.what = IS_COMPLETED;
            msg.obj = filename;
            mainHandler.sendMessage(msg);
        }

        @Override
        public void onDiagnostic(ArrayList<Byte> data) {
            // views and prefs are updated on the UI thread
            runOnUiThread(new Runnable() {
                public void run() {
                    byte[] byte2 = new byte[2];
                    int dataIndex = 32; // hardware version offset in the diagnostic payload

                    // Bytes 32 and 33 form the value; the payload must hold at least 34 bytes or
                    // get throws IndexOutOfBoundsException.
                    byte2[0] = data.get(dataIndex + 0);
                    byte2[1] = data.get(dataIndex + 1);
                    otdrHw1 = CommonUtil.convertByteArrayToShort(byte2);
                    // Stored as decimal text; btnMeasureProcess compares it with "1610" to choose
                    // the event-threshold and fast-mode rules.
                    pref.setOtdrHW(Integer.toString(otdrHw1));
                }
            });
        }

        @Override
        public void onNack() {
            // A NACK goes through mainHandler, which resets the controls on the UI thread.
            Message msg = mainHandler.obtainMessage();
            msg.what = IS_NACK;
            msg.obj = null;
            mainHandler.sendMessage(msg);
        }
    };

    private void displayWifiIconConnect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bleConnectStatus.setBackgroundResource(R.drawable.ble_active);
            }
        });
    }

    /**
     * Shows the inactive icon and turns it into a shortcut to OtdrMainActivity for picking a
     * device, replacing the listener set in initLayout.
     */
    private void displayWifiIconDisconnect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bleConnectStatus.setBackgroundResource(R.drawable.ble_disactive);
            }
        });

        bleConnectStatus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent ConnectBle = new Intent(MeasureActivity.this, OtdrMainActivity.class);
                startActivityForResult(ConnectBle, PICK_DEVICE_REQUEST);
            }
        });

    }

    /**
     * The order matters: readArrValue fills the arrays that initLayout's label code reads, and
     * initLayout finds the views and chart container that initRenderer writes into. With no trace
     * yet, initRenderer draws the flat placeholder series. The service is bound last, and its
     * connection triggers the diagnostic request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        pref = PrefManager.getInstance(context);

        renderer = new XYMultipleSeriesRenderer();
        setContentView(R.layout.activity_otdr_measure_new);
        // A stored span of 0 (auto) is replaced by 100 km in initRenderer.
        MAX_X = pref.getDistanceSpanEx();
        eventList1 = new ArrayList<EventItemReal>();

        readArrValue();
        initLayout();
        initRenderer();

        if (isBtConnected) {
            bleConnectStatus.setBackgroundResource(R.drawable.ble_active);
        } else {
            bleConnectStatus.setBackgroundResource(R.drawable.ble_disactive);
        }

        mFastMode = 0;

        mChooseWaveLength = pref.getChooseWaveLength();
        // Every start forces the average to 8192. textAverageSetText then shows the label for the
        // current span: at 10 km 8192 equals 2048 x 4 ("5 sec"), at 30 km 4096 x 2 ("10 sec"), at
        // 80 km the base 8192 ("20 sec").
        pref.setAverageEx(averageEx4);
        textAverageSetText(pref.getAverageEx());

        // The launch position resets to 0 m on each start.
        pref.setStartPos(0);
        textStartPos.setText(pref.getStartPos() + " m");
        textChooseWavelength.setText("" + mChooseWaveLength);

        // HR mode feeds the sampling-rate and read-length calculations in btnMeasureProcess and
        // onActivityResult.
        mHrMode = pref.getHrMode();

        // Needs the dataset and chart view that initRenderer just created.
        updateChartView(aBarXValue, bBarXValue, 1);

        Intent btServiceIntent = new Intent(context, BTService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The binder arrives later in
        // onServiceConnected, so mBTService is null until then.
        bindService(btServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sends the diagnostic command through the service; the reply is handled in onDiagnostic. It
     * needs mBTService, so it is only called from onServiceConnected.
     */
    public void getDiagDataFromPlatform(boolean blnOnlyDiag) {
        mBTService.sendSettingData(setParams1, PacketManager.CMD_DIAGNOSTIC); // diagnostic request
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void initLayout() {
        chartLayout = (LinearLayout)findViewById(R.id.graphLayout);
        settingLayout = (LinearLayout)findViewById(R.id.settingLayout);

        btnMeasure = (Button)findViewById(R.id.btnMeasure);
        btnMeasure.setOnClickListener(this);
        btnMeasure.setOnLongClickListener(this);

        btnRealTime = (Button)findViewById(R.id.btnRealTime);
        btnRealTime.setOnClickListener(this);

        btnScreen = (Button)findViewById(R.id.btnScreen);
        btnScreen.setOnClickListener(this);

        btnEvent = (Button)findViewById(R.id.btnEvent);
        btnEvent.setOnClickListener(this);

        btnVisible = (Button)findViewById(R.id.btnExtendVisible);
        btnVisible.setOnClickListener(this);

        imgBarA = (Button)findViewById(R.id.btnImgA);
        imgBarA.setOnClickListener(this);
        imgBarB = (Button)findViewById(R.id.btnImgB);
        imgBarB.setOnClickListener(this);

        barAFlag = false;
        barBFlag = false;

        textDistanceSpan = (TextView)findViewById(R.id.textDistanceSpan);
        // The underline marks the settings labels that open a chooser when tapped.
        textDistanceSpan.setPaintFlags(textDistanceSpan.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textDistanceSpan.setOnClickListener(this);

        textAverage = (TextView)findViewById(R.id.textAverage);
        textAverage.setPaintFlags(textAverage.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textAverage.setOnClickListener(this);

        textPulseWidth = (TextView)findViewById(R.id.textPulseWidth);
        textPulseWidth.setPaintFlags(textPulseWidth.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textPulseWidth.setOnClickListener(this);

        textIOR = (TextView)findViewById(R.id.textIOR);
        textIOR.setPaintFlags(textIOR.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textIOR.setOnClickListener(this);

        textFileNo = (TextView)findViewById(R.id.textFileNo);
        textFileNo.setOnClickListener(this);

        textChooseWavelength = (TextView)findViewById(R.id.chooseWavelength);
        textChooseWavelength.setPaintFlags(textChooseWavelength.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textChooseWavelength.setOnClickListener(this);

        textStartPos = (TextView)findViewById(R.id.textStartPos);
        textStartPos.setPaintFlags(textStartPos.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textStartPos.setOnClickListener(this);
        textStartPos.setText(pref.getStartPos() + " m");

        bleConnectStatus = (ImageView)findViewById(R.id.bleConnectStatus);
        bleConnectStatus.setOnClickListener(this);

        textConnectStatus = (TextView)findViewById(R.id.textConnectStatus);
        textSeq = (TextView)findViewById(R.id.textSeq);

        // Writes back the stored average so the label can be derived from it.
        pref.setAverageEx(pref.getAverageEx()); // remain original value
        textAverageSetText(pref.getAverageEx());
        textIOR.setText(pref.getIOREx() + "");
        mDistanceSpan = pref.getDistanceSpanEx();
        oldSecond = pref.getSecond();
        mPulseWidthEx = pref.getPulseWidthEx();
        mCodeLenEx = pref.getCodeLenEx();
        mIOR = pref.getIOREx();
        // Preference value 2 selects 1310 nm; any other value selects 1625 nm.
        if (pref.getWaveLength() == 2) {
            oldWaveLength = 1310;
        } else {
            oldWaveLength = 1625;
        }
        iFiber = pref.getEndOfFiber();

        mItems = new ArrayList<ItemExcel>();
        mEvents = new ArrayList<ItemEventExcel>();

        textMeasureA = (TextView)findViewById(R.id.textMeasureA);
        textMeasureB = (TextView)findViewById(R.id.textMeasureB);
        textMeasureA_B = (TextView)findViewById(R.id.textMeasureA_B);

        textMeasureAdB = (TextView)findViewById(R.id.textMeasureAdB);
        textMeasureBdB = (TextView)findViewById(R.id.textMeasureBdB);
        textMeasureA_BdB = (TextView)findViewById(R.id.textMeasureA_BdB);

        textdBPerKm = (TextView)findViewById(R.id.textdBPerKm);

        btnPlus = (Button)findViewById(R.id.btnPlus);
        btnPlus.setOnClickListener(this);
        btnPlus.setOnLongClickListener(this);

        btnMinus = (Button)findViewById(R.id.btnMinus);
        btnMinus.setOnClickListener(this);
        btnMinus.setOnLongClickListener(this);

        btnPlusY = (Button)findViewById(R.id.btnPlusY);
        btnPlusY.setOnClickListener(this);
        btnPlusY.setOnLongClickListener(this);

        btnMinusY = (Button)findViewById(R.id.btnMinusY);
        btnMinusY.setOnClickListener(this);
        btnMinusY.setOnLongClickListener(this);

        leftArrow = (Button)findViewById(R.id.leftArrow);
        // Alpha 140 of 255 lets the trace show through the arrow buttons drawn over the chart.
        leftArrow.getBackground().setAlpha(140);
        leftArrow.setOnClickListener(this);
        // While held with a bar selected, each arrow steps the bar once on press and then every 45
        // ms until release; see LongTouchIntervalListener.
        leftArrow.setOnTouchListener(new LongTouchIntervalListener(45) {
            @Override
            public void onTouchInterval() {
                LongClickArrowLeft();
            }
        });

        rightArrow = (Button)findViewById(R.id.rightArrow);
        rightArrow.getBackground().setAlpha(140);
        rightArrow.setOnClickListener(this);
        rightArrow.setOnTouchListener(new LongTouchIntervalListener(45) {
            @Override
            public void onTouchInterval() {
                LongClickArrowRight();
            }
        });

        // Shows the stored span and pulse before any measurement runs.
        showTextDistanceSpan(pref.getDistanceSpanEx());
        showTextPulseWidth(pref.getPulseWidthEx());

        progress = (ProgressBar)findViewById(R.id.progress);
        progress.setVisibility(View.GONE);
    }

    /**
     * Reverse of secToAverage: finds which base count, times the span multiplier, equals averageEx
     * and shows that time label. For example, 4096 at a 10 km span matches 1024 x 4, giving "2
     * sec". A count that matches no entry leaves both the label and currentSec unchanged.
     */
    private void textAverageSetText(int averageEx) {

        if (pref.getDistanceSpanEx() <= 20) {
            if (averageEx == averageEx1 * 4) {
                textAverage.setText(R.string.two_sec);
                currentSec = "2 sec";
            } else if (averageEx == averageEx2 * 4) {
                textAverage.setText(R.string.four_sec);
                currentSec = "5 sec";
            } else if (averageEx == averageEx3 * 4) {
                textAverage.setText(R.string.eight_sec);
                currentSec = "10 sec";
            } else if (averageEx == averageEx4 * 4) {
                textAverage.setText(R.string.fifteen_sec);
                currentSec = "20 sec";
            } else if (averageEx == averageEx5 * 4) {
                textAverage.setText(R.string.thirty_sec);
                currentSec = "30 sec";
            } else if (averageEx == averageEx6 * 4) {
                textAverage.setText(R.string.one_min);
                currentSec = "1 min";
            } else if (averageEx == averageEx7 * 4) {
                textAverage.setText(R.string.two_min);
                currentSec = "2 min";
            } else if (averageEx == averageEx8 * 4) {
                textAverage.setText(R.string.four_min);
                currentSec = "4 min";
            }
        } else if (pref.getDistanceSpanEx() > 20 && pref.getDistanceSpanEx() <= 50) {
            if (averageEx == averageEx1 * 2) {
                textAverage.setText(R.string.two_sec);
                currentSec = "2 sec";
            } else if (averageEx == averageEx2 * 2) {
                textAverage.setText(R.string.four_sec);
                currentSec = "5 sec";
            } else if (averageEx == averageEx3 * 2) {
                textAverage.setText(R.string.eight_sec);
                currentSec = "10 sec";
            } else if (averageEx == averageEx4 * 2) {
                textAverage.setText(R.string.fifteen_sec);
                currentSec = "20 sec";
            } else if (averageEx == averageEx5 * 2) {
                textAverage.setText(R.string.thirty_sec);
                currentSec = "30 sec";
            } else if (averageEx == averageEx6 * 2) {
                textAverage.setText(R.string.one_min);
                currentSec = "1 min";
            } else if (averageEx == averageEx7 * 2) {
                textAverage.setText(R.string.two_min);
                currentSec = "2 min";
            } else if (averageEx == averageEx8 * 2) {
                textAverage.setText(R.string.four_min);
                currentSec = "4 min";
            }
        } else if (pref.getDistanceSpanEx() > 50) {
            if (averageEx == averageEx1) {
                textAverage.setText(R.string.two_sec);
                currentSec = "2 sec";
            } else if (averageEx == averageEx2) {
                textAverage.setText(R.string.four_sec);
                currentSec = "5 sec";
            } else if (averageEx == averageEx3) {
                textAverage.setText(R.string.eight_sec);
                currentSec = "10 sec";
            } else if (averageEx == averageEx4) {
                textAverage.setText(R.string.fifteen_sec);
                currentSec = "20 sec";
            } else if (averageEx == averageEx5) {
                textAverage.setText(R.string.thirty_sec);
                currentSec = "30 sec";
            } else if (averageEx == averageEx6) {
                textAverage.setText(R.string.one_min);
                currentSec = "1 min";
            } else if (averageEx == averageEx7) {
                textAverage.setText(R.string.two_min);
                currentSec = "2 min";
            } else if (averageEx == averageEx8) {
                textAverage.setText(R.string.four_min);
                currentSec = "4 min";
            }
        }
    }

    /**
     * Draws at a resolution chosen from the visible width: up to 13 km uses the full trace, up to
     * 31 km every second sample, and wider views every third. A 0 to 50 km view therefore passes
     * 200, though updateChartView still switches to full resolution when fewer than 1000 samples
     * are visible.
     */
    public void LongClickArrowLeft() {
        selectArrow(true, false);
        leftArrowAction();
        if (currentMaxX - currentMinX <= 13) {
            updateChartView(aBarXValue, bBarXValue, 1);
        } else if ((currentMaxX - currentMinX) > 13 && (currentMaxX - currentMinX) <= 31) {
            updateChartView(aBarXValue, bBarXValue, 100);
        } else if ((currentMaxX - currentMinX) > 31 && (currentMaxX - currentMinX) <= 110) {
            updateChartView(aBarXValue, bBarXValue, 200);
        } else {
            updateChartView(aBarXValue, bBarXValue, 200);
        }
    }

    /**
     * Moves the selected bar one step left. The step is 1% of the visible span, for example 0.1 km
     * for a 0–10 km view. When that is finer than half a sample spacing, the bar moves
     * pixelDistance/INTERPOLATION_FACTOR per press and snaps to a sample every INTERPOLATION_FACTOR
     * presses.
     */
    private void leftArrowAction() {
        int[] margins = renderer.getMargins();
        currentMinX = renderer.getXAxisMin();
        currentMaxX = renderer.getXAxisMax();
        graphWidth = chartView.getWidth() - margins[1] - margins[3];

        // One step is 1% of the visible width: a 2 to 6 km view gives 0.04 km.
        m_step = (currentMaxX - currentMinX) / 100;
        if (barAFlag == true) {
            if (m_step < (pixelDistance / 2)) {
                // step finer than half a pixel: move in sub-pixel increments
                if (m_step < pixelDistance) {
                    // In this branch m_step is below half a sample, so it always becomes
                    // pixelDistance. With 0.01 km samples and a 0 to 0.4 km view, 0.004 km becomes
                    // 0.01 km, and each press moves 0.0025 km at factor 4.
                    m_step = pixelDistance;
                }

                // Wraps the fine-step counter 3→2→1→0→3 (7→…→0 at factor 8). On 0 the bar lands
                // back on a real sample, found a quarter sample to the right to absorb rounding.
                AdetailDelta--;
                if (AdetailDelta < 0) {
                    AdetailDelta = (int) INTERPOLATION_FACTOR - 1;
                } else if (AdetailDelta >= INTERPOLATION_FACTOR) {
                    AdetailDelta = 0;
                }
                aBarXValue -= m_step / (double)INTERPOLATION_FACTOR;
                if (AdetailDelta == 0) {
                    // This branch is reached only when pixelDistance is positive, which happens
                    // only after a SOR has been opened and xDataArray1 filled.
                    aBarXValue = xDataArray1[convertKmIdx((float)(aBarXValue + m_step / 4.0))];
                }
                try {
                    // Pauses 100 ms per fine step, so holding the arrow moves the bar far slower
                    // in this branch than the 45 ms repeat.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                if (m_step < pixelDistance) {
                    m_step = pixelDistance;
                }
                // A coarse step resets the phase, so the dB readout uses the snapped sample
                // without interpolating.
                AdetailDelta = 0;
                aBarXValue -= m_step;
                if (xDataArray1 != null) {
                    // Snaps the bar onto the sample that convertKmIdx finds for the new position,
                    // so it always sits on a data point.
                    aBarXValue = xDataArray1[convertKmIdx((float)aBarXValue)];
                }

                // The coarse step stops at the left edge of the visible range.
                if (aBarXValue < currentMinX) {
                    aBarXValue = currentMinX;
                }
            }
        } else if (barBFlag == true) {
            if (m_step < (pixelDistance / 2)) {
                // step finer than half a pixel: move in sub-pixel increments
                if (m_step < pixelDistance) {
                    m_step = pixelDistance;
                }
                BdetailDelta--;
                if (BdetailDelta < 0) {
                    BdetailDelta = (int) INTERPOLATION_FACTOR - 1;
                } else if (BdetailDelta >= INTERPOLATION_FACTOR) {
                    BdetailDelta = 0;
                }
                bBarXValue -= m_step / (double)INTERPOLATION_FACTOR;
                if (BdetailDelta == 0) {
                    bBarXValue = xDataArray1[convertKmIdx((float)(bBarXValue + m_step / 4.0))];
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                if (m_step < pixelDistance) {
                    m_step = pixelDistance;
                }
                bBarXValue -= m_step;

                BdetailDelta = 0;
                if (xDataArray1 != null) {
                    bBarXValue = xDataArray1[convertKmIdx((float)bBarXValue)];
                }

                if (bBarXValue < currentMinX) {
                    bBarXValue = currentMinX;
                }
            }
        }
        // bars must not go below zero
        if (aBarXValue < 0) {
            aBarXValue = 0;
        }
        if (bBarXValue < 0) {
            bBarXValue = 0;
        }

    }

    /**
     * Same resolution thresholds as LongClickArrowLeft.
     */
    public void LongClickArrowRight() {
        selectArrow(false, true);
        rightArrowAction();
        if (currentMaxX - currentMinX <= 13) {
            updateChartView(aBarXValue, bBarXValue, 1);
        } else if ((currentMaxX - currentMinX) > 13 && (currentMaxX - currentMinX) <= 31) {
            updateChartView(aBarXValue, bBarXValue, 100);
        } else if ((currentMaxX - currentMinX) > 31 && (currentMaxX - currentMinX) <= 110) {
            updateChartView(aBarXValue, bBarXValue, 200);
        } else {
            updateChartView(aBarXValue, bBarXValue, 200);
        }
    }

    /**
     * Mirror of leftArrowAction. The counter wraps 0→1→2→3→0 (up to 7 at factor 8), and the
     * coarse branch clamps only to the visible minimum.
     */
    private void rightArrowAction() {
        int[] margins = renderer.getMargins();
        currentMinX = renderer.getXAxisMin();
        currentMaxX = renderer.getXAxisMax();
        graphWidth = chartView.getWidth() - margins[1] - margins[3];

        m_step = (currentMaxX - currentMinX) / 100;

        if (barAFlag == true) {

            if (m_step < (pixelDistance / 2)) {
                // step finer than half a pixel: move in sub-pixel increments
                if (m_step < pixelDistance) {
                    m_step = pixelDistance;
                }

                AdetailDelta++;
                if (AdetailDelta < 0) {
                    AdetailDelta = (int) INTERPOLATION_FACTOR - 1;
                } else if (AdetailDelta >= INTERPOLATION_FACTOR) {
                    AdetailDelta = 0;
                }
                aBarXValue += m_step / (double)INTERPOLATION_FACTOR;
                if (AdetailDelta == 0) {
                    aBarXValue = xDataArray1[convertKmIdx((float)(aBarXValue + m_step / 4.0))];
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                if (m_step < pixelDistance) {
                    m_step = pixelDistance;
                }
                AdetailDelta = 0;
                // After moving, the position snaps to a sample the same way as the left arrow
                // does.
                aBarXValue += m_step;
                if (xDataArray1 != null) {
                    aBarXValue = xDataArray1[convertKmIdx((float)aBarXValue)];
                }
                if (aBarXValue < currentMinX) {
                    aBarXValue = currentMinX;
                }
            }
        } else if (barBFlag == true) {

            if (m_step < (pixelDistance / 2)) {
                // step finer than half a pixel: move in sub-pixel increments
                if (m_step < pixelDistance) {
                    m_step = pixelDistance;
                }

                BdetailDelta++;
                if (BdetailDelta < 0) {
                    BdetailDelta = (int) INTERPOLATION_FACTOR - 1;
                } else if (BdetailDelta >= INTERPOLATION_FACTOR) {
                    BdetailDelta = 0;
                }
                bBarXValue += m_step / (double)INTERPOLATION_FACTOR;
                if (BdetailDelta == 0) {
                    bBarXValue = xDataArray1[convertKmIdx((float)(bBarXValue + m_step / 4.0))];
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                if (m_step < pixelDistance) {
                    m_step = pixelDistance;
                }
                bBarXValue += m_step;
                BdetailDelta = 0;
                if (xDataArray1 != null) {
                    bBarXValue = xDataArray1[convertKmIdx((float)bBarXValue)];
                }
                if (bBarXValue < currentMinX) {
                    bBarXValue = currentMinX;
                }
            }
        }
        if (aBarXValue < 0) {
            aBarXValue = 0;
        }
        if (bBarXValue < 0) {
            bBarXValue = 0;
        }

    }

    /**
     * Labels the pulse read from a loaded file. The "A)" prefix marks a pulse the device chose
     * itself, because the span or the stored pulse was on auto; -1 shows "Auto".
     */
    private void showTextPulseWidthAuto(int pulseWidthEx) {
        if (pulseWidthEx != -1) {
            if (pref.getDistanceSpanEx() == 0.0) {
                textPulseWidth.setText("A)" + pulseWidthEx + " ns");
            } else {
                if (pref.getPulseWidthEx() == -1) {
                    textPulseWidth.setText("A)" + pulseWidthEx + " ns");
                } else {
                    textPulseWidth.setText(pulseWidthEx + " ns");
                }

            }
        } else {
            textPulseWidth.setText("Auto");
        }
    }

    /**
     * In auto span the pulse cannot be set, so the label reads "Span-Auto" whatever value is
     * passed.
     */
    private void showTextPulseWidth(int pulseWidthEx) {

        if (pref.getDistanceSpanEx() == 0.0f) {
            textPulseWidth.setText("Span-Auto");
        } else {
            if (pulseWidthEx != -1) {
                textPulseWidth.setText(pulseWidthEx + " ns");
            } else {
                textPulseWidth.setText("Auto");
            }
        }
    }

    /**
     * Shows a measured or chosen distance as the nearest preset from arrDistanceSpan within ±20%.
     * For example, 10.6 km falls between 8 and 12 for a preset of 10 and shows "10.0 Km". The
     * first preset that fits, in array order, wins; with no fit the raw value is shown with one
     * decimal.
     */
    private void showTextDistanceSpan(float distanceSpan) {

        if (distanceSpan == 0.0f) {
            textDistanceSpan.setText("Auto");
            autoDisableBtn();
        } else {
            autoEnableBtn();
            boolean isFound = false;
            float prefDist = pref.getDistanceSpanEx();
            // Parsing starts at index 2, so the first two entries are never read as numbers. Any
            // later entry that is not numeric makes Float.valueOf throw NumberFormatException.
            for (int i = 2; i < arrDistanceSpan.length; i++) {
                Float f = Float.valueOf(arrDistanceSpan[i]);
                if ((f * 0.80 < distanceSpan) && (distanceSpan < f * 1.20)) {
                    // A stored span of 0 means the device chose this span, so the label gets the
                    // "A)" prefix.
                    if (prefDist == 0.0) { // span was chosen automatically
                        textDistanceSpan.setText("A)" + String.format("%.1f", f) + " Km");
                    } else {
                        textDistanceSpan.setText(String.format("%.1f", f) + " Km");
                    }
                    isFound = true;
                    break;
                }
            }

            if (!isFound) {
                textDistanceSpan.setText(String.format("%.1f", distanceSpan) + " Km");
            }
        }
    }

    /**
     * Maps km to an array index in proportion to the last sample's km: with 1001 samples ending at
     * 10 km, 2.5 km gives 250.25, truncated to 250. The result is clamped to 0 through length-1,
     * so any km is accepted. xDataArray1 must be non-null and non-empty.
     */
    private int convertKmIdx(float km) {
        int max_idx = xDataArray1.length;
        double max_km = xDataArray1[max_idx - 1];
        int idx = (int)(max_idx * km / max_km);
        // clamp idx to the array range
        if (idx < 0) {
            idx = 0;
        } else if (idx >= max_idx) {
            idx = max_idx - 1;
        }
        return idx;
    }

    /**
     * Prepares the chart for the current data. It finds the lowest y value, builds the placeholder
     * series, and picks the starting bar positions before SettingRenderer rebuilds everything.
     */
    private void initRenderer() {
        float yMin = getMINY(yDataArray1);
        // A span of 0 (auto) would give an empty axis, so 100 km is used until real data sets
        // MAX_X.
        if (MAX_X == 0) {
            MAX_X = 100;
        }

        // Create XY Value Series
        float maxX = MAX_X;
        // About one placeholder point per km, rounded: 12.6 km gives 13 points.
        int arrCnt = (int)(MAX_X + 0.5);
        initXYValueSeriesZero(maxX, arrCnt); // creating empty containers

        // Setting Renderer
        if (realTimeMode == SOR_MODE) {
            // Bars start at 20% and 80% of the span: 10 km gives A at 2 km and B at 8 km.
            SettingRenderer(maxX, yMin, maxX / 10 * 2, maxX / 10 * 8);
        } else { // REAL_TIME_MODE
            // first real-time frame places the bars at defaults, later frames keep their positions
            if (rt != 0) {
                SettingRenderer(maxX, yMin, (float)aBarXValue, (float)bBarXValue);
            } else {
                SettingRenderer(maxX, yMin, maxX / 10 * 2, maxX / 10 * 8);
            }
            rt++;
            // Increments after SettingRenderer returns, so the first real-time frame is drawn with
            // sequence 0 and uses the default axes.
            m_realTimeSeq++;
        }
    }

    /**
     * Returns the smaller of MIN_Y and the lowest sample, so the result is never above MIN_Y. With
     * MIN_Y -40 and a lowest sample of -45.2, it returns -45.2; null data returns MIN_Y.
     */
    private float getMINY(double[] data) {
        float minY = MIN_Y;
        if (data == null) {
            return minY;
        }
        double minYDataNum = minY;

        int dataLen = data.length;
        for (int i = 0; i < dataLen; i++) {
            double yValue = data[i];
            if (minYDataNum > yValue) {
                minYDataNum = yValue;
            }
        }

        return (float)minYDataNum;
    }

    /**
     * Spaces the placeholder points evenly from 0: maxX 10 with 10 points gives x = 0, 1, …, 9,
     * all at 0 dB.
     */
    private void initXYValueSeriesZero(float maxX, int arrCnt) {
        float minX = 0;
        float maxXDiv = maxX / arrCnt;

        XValuesSeriesZero = new double[arrCnt];
        YValuesSeriesZero = new double[arrCnt];

        for (int i = 0; i < arrCnt; i++) {
            XValuesSeriesZero[i] = minX + (maxXDiv * i);
            YValuesSeriesZero[i] = 0;
        }
    }

    /**
     * Rebuilds the whole chart. It sets the bar positions, fills the summary, builds the series
     * list, and creates a new renderer, dataset and chart view that replace the previous view in
     * chartLayout. The bar, H bar and event series are sized from the previous renderer's axis
     * range, because that renderer is replaced only afterwards.
     */
    private void SettingRenderer(float maxX, float yMin, float aBar, float bBar) {
        float realTime_minX = 0, realTime_maxX = 1, realTime_minY = 0, realTime_maxY = 0;
        // Each rebuild resets the zoom step to 2, and this value is passed to the new renderer
        // below.
        zoomRate = 2;
        chartView = null;

        aBarXValue = aBar;
        bBarXValue = bBar;

        // A stored mode of 0 (SOR) uses the interpolated readout; real-time uses the plain sample
        // lookup, which needs a loaded SOR.
        if (pref.getRealTimeMode()==0) {
            updateABValueLayoutView();
        } else {
            updateSummeryViewOld();
        }
        xValues = new ArrayList<double[]>();
        yValues = new ArrayList<double[]>();

        // Series 0 is the trace, or the flat placeholder when there is no data yet.
        if (xDataArray1 == null || xDataArray1.length == 0) {
            xValues.add(XValuesSeriesZero);
            yValues.add(YValuesSeriesZero);
        } else {
            xValues.add(xDataArray1);
            yValues.add(yDataArray1);
        }

        // Adding bar A & bar B as well
        addABBarClickPoint(aBar, bBar);

        // Adding H bar as well
        addHBarClickPoint(hBarYValue);

        // EVENT ANNOTATE
        if (realTimeMode == REAL_TIME_MODE && m_realTimeSeq == 0) {
            // The first real-time frame spaces the event markers over the whole span from 0 dB
            // down to yMin.
            addEvent(0, maxX, yMin, 0);
        } else {
            // These values are read from the renderer about to be replaced. For later real-time
            // frames they are also copied onto the new renderer below, so the user's zoom survives
            // each frame.
            realTime_minX = (float)renderer.getXAxisMin();
            realTime_maxX = (float)renderer.getXAxisMax();
            realTime_minY = (float)renderer.getYAxisMin();
            realTime_maxY = (float)renderer.getYAxisMax();

            addEvent(realTime_minX, realTime_maxX, realTime_minY, realTime_maxY);
        }

        // Colors and Styles
        setLineTitleColorStyles();

        // Resetting Renderer
        renderer = null;
        // Built from lineColors and lineStyles, which setLineTitleColorStyles sized to match
        // xValues, so each series has its own colour and style.
        renderer = SetupLineChart.buildRenderer(lineColors, lineStyles);

        renderer.setGridColor(Color.argb(75, 53, 32, 32));

        int length = renderer.getSeriesRendererCount();
        for (int i = 0; i < length; i++) {
            ((XYSeriesRenderer)renderer.getSeriesRendererAt(i)).setFillPoints(true);
            XYSeriesRenderer seriesRenderer = (XYSeriesRenderer)renderer.getSeriesRendererAt(i);
            seriesRenderer.setLineWidth(2);
        }

        int Xmin;
        int Ymin = (int)MIN_Y;
        // Both branches start the x axis at 0 km and run it to MAX_X, with dB from MIN_Y up to 0.
        if (pref.getStartPos() == 0) {
            SetupLineChart.setChartSettings(renderer, "", "Km", "dB", 0, MAX_X, Ymin, 0, Color.LTGRAY, Color.LTGRAY);
        } else {
            Xmin = 0;
            SetupLineChart.setChartSettings(renderer, "", "Km", "dB", Xmin, MAX_X, Ymin, 0, Color.LTGRAY, Color.LTGRAY);
        }

        // X : KM, Y : dB

        if (realTimeMode == REAL_TIME_MODE && m_realTimeSeq > 0) {
            // m_realTimeSeq is still 0 for the first frame, because initRenderer increments it
            // after this method returns.
            renderer.setXAxisMin(realTime_minX);
            renderer.setXAxisMax(realTime_maxX);
            renderer.setYAxisMin(realTime_minY);
            renderer.setYAxisMax(realTime_maxY);
        }

        renderer.setAxisTitleTextSize(0);// hide
        renderer.setXLabels(10);// number of ticks on the horizontal axis
        renderer.setLabelsTextSize(40);// scale text size on both axes
        renderer.setYLabels(11);

        renderer.setShowGrid(true);
        renderer.setXLabelsAlign(Paint.Align.RIGHT);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setZoomEnabled(true, true);
        renderer.setZoomInLimitX(0.05); // Pinch to zoom, Double Tap BY Horizontal
        renderer.setZoomInLimitY(LIMIT_Y); // Pinch to zoom, Double Tap BY Vertical
        renderer.setExternalZoomEnabled(true);
        renderer.setZoomRate(zoomRate);
        // Panning and pinch zoom stay within 0 to maxX km and yMin to 0 dB.
        renderer.setPanLimits(new double[] { 0.0, maxX, yMin, 0 });// panning limited to this range
        renderer.setZoomLimits(new double[] { 0.0, maxX, yMin, 0 });// zooming limited to this range
        renderer.setClickEnabled(false);
        renderer.setSelectableBuffer(50);
        renderer.setShowLegend(false); // hide legend
        renderer.setInScroll(false);

        dataset = SetupLineChart.buildDataset(lineTitles, xValues, yValues);

        // show event numbers when a file is open
        if (orgSor != null) {
            // eventView adds the event numbers to series 0, so it needs the dataset built just
            // above.
            mMode = MODE_GRAPH1;
            eventView();
        }

        chartView = ChartFactory.getLineChartView(context, dataset, renderer);
        chartView.setOnLongClickListener(this);

        // Removes the previous chart view so the layout holds only the new one.
        if (chartLayout != null && chartLayout.getChildCount() > 0) {
            chartLayout.removeAllViews();
        }

        LogUtil.d(TAG, "aBar = " + aBar + ", bBar = " + bBar);
        chartLayout.addView(chartView);
    }

    /**
     * Builds colours, styles and titles in the same order as xValues: trace black (or placeholder
     * yellow), A blue, B red, H grey, then a red triangle for each event. It must run after
     * xValues is filled, since the event count comes from its size.
     */
    private void setLineTitleColorStyles() {
        ArrayList<String> titleList = new ArrayList<String>();
        ArrayList<Integer> arrColor = new ArrayList<Integer>();
        ArrayList<PointStyle> arrStyle = new ArrayList<PointStyle>();
        ArrayList<Boolean> arrFill = new ArrayList<Boolean>();

        // no trace data yet
        if (xDataArray1 == null || xDataArray1.length == 0) {
            titleList.add("nullData");
            arrColor.add(Color.YELLOW);
            arrStyle.add(PointStyle.POINT);
        }

        // trace data
        if (xDataArray1 != null && xDataArray1.length != 0) {
            titleList.add("aData");
            arrColor.add(Color.argb(255, 0, 0, 0));// black
            arrStyle.add(PointStyle.POINT);
        }

        // A bar
        titleList.add("Abar");
        if (barAFlag) {
            arrColor.add(Color.BLUE);
            arrStyle.add(PointStyle.POINT);
        } else {
            arrColor.add(Color.BLUE);
            arrStyle.add(PointStyle.POINT);
        }

        titleList.add("Bbar");
        if (barBFlag) {
            arrColor.add(Color.RED);
            arrStyle.add(PointStyle.POINT);
        } else {
            arrColor.add(Color.RED);
            arrStyle.add(PointStyle.POINT);
        }

        // H bar
        titleList.add("HBar");
        arrColor.add(Color.GRAY);
        arrStyle.add(PointStyle.POINT);

        // Adding event(s) as well
        for (int i = 4; i < xValues.size(); i++) {
            // Series 0 to 3 are trace, A, B and H, so series 4 is event 1.
            titleList.add("event" + (i - 3));
            arrColor.add(Color.RED);
            arrStyle.add(PointStyle.TRIANGLE);
        }
        lineColors = new int[arrColor.size()];
        lineStyles = new PointStyle[arrStyle.size()];
        lineTitles = new String[arrColor.size()];

        for (int i = 0; i < arrColor.size(); i++) {
            lineColors[i] = arrColor.get(i).intValue();
            lineStyles[i] = arrStyle.get(i);
            lineTitles[i] = titleList.get(i);
        }
    }

    /**
     * Draws each vertical bar as 300 points: 150 repeated pairs climbing from the y minimum to
     * just below the maximum. For -40 to 0 dB the step is 40/150 ≈ 0.27 dB and the last pair sits
     * near -0.27 dB. A is appended before B, making them series 1 and 2.
     */
    private void addABBarClickPoint(double aBar, double bBar) {
        // get the chart xy range
        double xStart;
        double xStop;
        double yStart;
        double yStop;

        double[] xaValues;
        double[] xbValues;
        double[] yaValues;
        double[] ybValues;

        int len = 300;
        xaValues = new double[len];
        xbValues = new double[len];
        yaValues = new double[len];
        ybValues = new double[len];

        // The y range comes from the current renderer, so a bar always covers the full visible
        // height.
        xStart = renderer.getXAxisMin();
        xStop = renderer.getXAxisMax();
        yStart = renderer.getYAxisMin();
        yStop = renderer.getYAxisMax();

        double xdis = xStop - xStart;
        double ydis = yStop - yStart;

        // A bar
        for (int i = 0; i < xaValues.length / 2; i++) {
            xaValues[i * 2] = aBar;
            yaValues[i * 2] = renderer.getYAxisMin() + (ydis) * i / (xaValues.length / 2);
            xaValues[i * 2 + 1] = aBar;
            yaValues[i * 2 + 1] = yaValues[i * 2];

        }

        xStart = renderer.getXAxisMin();
        xStop = renderer.getXAxisMax();
        yStart = renderer.getYAxisMin();
        yStop = renderer.getYAxisMax();

        xdis = xStop - xStart;
        ydis = yStop - yStart;

        // B bar
        for (int i = 0; i < xaValues.length / 2; i++) {
            xbValues[i * 2] = bBar;
            ybValues[i * 2] = renderer.getYAxisMin() + (ydis) * i / (xaValues.length / 2);

            xbValues[i * 2 + 1] = bBar;
            ybValues[i * 2 + 1] = ybValues[i * 2];
        }

        xValues.add(xaValues);
        xValues.add(xbValues);
        yValues.add(yaValues);
        yValues.add(ybValues);
    }

    /**
     * Draws the H bar as 1000 points at one dB level from 0 up to just below MAX_X: with MAX_X 10
     * the x step is 0.01 km and the last point is 9.99 km. It spans the whole trace, not just the
     * visible range.
     */
    private void addHBarClickPoint(double hBar) {
        double xStart;
        double xStop;

        double[] xhValues;
        double[] yhValues;

        int len = 1000;

        xhValues = new double[len];
        yhValues = new double[len];

        xStart = renderer.getXAxisMin();
        xStop = renderer.getXAxisMax();

        double hxdis = xStop - xStart;

        for (int i = 0; i < xhValues.length; i++) {
            yhValues[i] = hBar;
            xhValues[i] = MAX_X * i / (xhValues.length);

        }

        xValues.add(xhValues);
        yValues.add(yhValues);
    }

    /**
     * Appends one single-point series per event, in eventList1 order, so event n lands at series
     * index 3 + n.
     */
    private void addEvent(float xStart, float xStop, float yStart, float yStop) {
        int size;

        size = eventList1.size();
        for (int i = 0; i < size; i++) {
            _addEvent(i, xStart, xStop, yStart, yStop);
        }
    }

    /**
     * HH is 1% of the dB span (40 dB gives 0.4) and WW is 1/600 of the km span, capped by MAX_X.
     * These sizes are handed on with the event index.
     */
    private void _addEvent(int i, float xStart, float xStop, float yStart, float yStop) {
        double xdis, ydis; // depending on scale

        double WW; // WIDTH
        double HH; // HEIGHT

        if (renderer != null) {
            xdis = xStop - xStart;
            ydis = yStop - yStart;
        } else {
            xdis = MAX_X;
            ydis = 0 - MIN_Y;
        }

        if (xdis > MAX_X) {
            xdis = MAX_X;
        }

        HH = ydis / 30d * 0.30d;
        WW = xdis / 30d * 0.05d;

        _AddEventNumberToGraph(i, WW, HH);

    }

    private void _AddEventNumberToGraph(int i, double WW, double HH) {
        // Event Marker in the trace
        double x2 = 0;
        double y2 = 0;
        double[] xaValues, yaValues;

        // The marker sits at the event's km, 0.05 dB below the trace sample under it. yDataArray1
        // must exist, which holds once a SOR has filled eventList1.
        EventItemReal eventItem = eventList1.get(i);
        float xx = eventItem.getEventLocationKm();// xx: km for X

        double yy = yDataArray1[convertKmIdx(xx)];

        // gives a little offset to yy
        x2 = xx + WW * 0;
        y2 = yy - 0.05d;

        xaValues = new double[1];
        yaValues = new double[1];
        xaValues[0] = x2;
        yaValues[0] = y2;

        xValues.add(xaValues);
        yValues.add(yaValues);
    }

    /**
     * Refreshes the existing chart in place instead of creating a new view. It refills
     * xValues/yValues in the same series order, recolours the series renderers, and rebuilds the
     * dataset series. The renderer, dataset and chart view must already exist from
     * SettingRenderer. The code i selects the trace: 1 full, 100 half, 200 third resolution.
     */
    public void updateChartView(double aBar, double bBar, int i) {
        aBarXValue = aBar;
        bBarXValue = bBar;
        // Also copies the renderer's axis range into currentMinX/currentMaxX, which the
        // bar-centring code in onClick reads right after this call.
        updateABValueLayoutView();
        double minX;
        double maxX;
        minX = renderer.getXAxisMin();
        maxX = renderer.getXAxisMax();

        // few points in view: draw the full-resolution trace
        if (xDataArray1 != null) {
            int sPts = convertKmIdx((float)minX);
            int ePts = convertKmIdx((float)maxX);
            // Narrow views always draw full resolution: with 0.002 km samples, a 0 to 1 km view
            // spans about 500 samples and is forced to 1, while 0 to 5 km spans 2500 and keeps the
            // requested code.
            if (ePts - sPts < 1000) {
                i = 1;
            }
        }

        // Clear contents
        for (int j = xValues.size() - 1; j >= 0; j--) {
            // Every series is removed, events included, and all are re-added in the original order
            // so the indices stay 0 trace, 1 A, 2 B, 3 H.
            xValues.remove(j);
            yValues.remove(j);
        }

        // Re-add
        if (i == 1) {
            if (xDataArray1 == null) {
                xValues.add(XValuesSeriesZero);
                yValues.add(YValuesSeriesZero);
            } else {
                xValues.add(xDataArray1);
                yValues.add(yDataArray1);
            }
        } else if (i == 100) {
            if (xDataArray1_2 == null) {
                xValues.add(XValuesSeriesZero);
                yValues.add(YValuesSeriesZero);
            } else {
                xValues.add(xDataArray1_2);
                yValues.add(yDataArray1_2);
            }
        } else if (i == 200) {
            if (xDataArray1_3 == null) {
                xValues.add(XValuesSeriesZero);
                yValues.add(YValuesSeriesZero);
            } else {
                xValues.add(xDataArray1_3);
                yValues.add(yDataArray1_3);
            }
        }

        // Adding A, B bar on the chart
        addABBarClickPoint(aBar, bBar);

        // Adding H bar on the chart
        if (barAFlag) {
            // The H bar follows the selected bar's interpolated dB value; with no bar selected it
            // rests at MIN_Y, the bottom of the axis.
            hBarYValue = getdBValue_A(aBar);
        } else if (barBFlag) {
            hBarYValue = getdBValue_B(bBar);
        } else {
            hBarYValue = MIN_Y;
        }

        addHBarClickPoint(hBarYValue);

        // Adding event(s) on the chart
        addEvent((float)renderer.getXAxisMin(), (float)renderer.getXAxisMax(), (float)renderer.getYAxisMin(),
                (float)renderer.getYAxisMax());
        setLineTitleColorStyles();

        // copy changing style values to renderer
        for (int j = 0; j < lineColors.length; j++) {
            // Each index needs an existing series renderer, so the series count must not exceed
            // what SettingRenderer last built; the event list changes only when the chart is
            // rebuilt.
            renderer.getSeriesRendererAt(j).setColor(lineColors[j]);
            ((XYSeriesRenderer)renderer.getSeriesRendererAt(j)).setPointStyle(lineStyles[j]);
        }

        // to make series
        dataset.clear();
        SetupLineChart.addXYSeries(dataset, lineTitles, xValues, yValues, 0);

        // show event numbers
        mMode = MODE_GRAPH1;
        eventView();
        // invalidate schedules a redraw with the refreshed dataset.
        chartView.invalidate();

    }

    /**
     * A non-zero stored event position moves the selected bar there. 0 means none, so an event at
     * exactly 0 km cannot be applied this way. Without a selected bar the value is ignored. It is
     * cleared once read, so a later return leaves the bars where they are.
     */
    @Override
    public void onResume() {
        if (pref.getEventClick() != 0) {
            if (barAFlag) {
                aBarXValue = pref.getEventClick();
                updateChartView(aBarXValue, bBarXValue, 1);
            } else if (barBFlag) {
                bBarXValue = pref.getEventClick();
                updateChartView(aBarXValue, bBarXValue, 1);
            }
            pref.setEventClick(0);
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Tells the device to stop any measurement while the service is still bound.
        if (mBTService != null) {
            mBTService.sendSettingData(null, PacketManager.CMD_CANCEL); // stop measurement
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // unbindService throws IllegalArgumentException for a connection that is not bound, so the
        // flag guards it.
        if (isBinding == true) {
            unbindService(mServiceConnection);
            isBinding = false;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is consumed here and asks for confirmation instead of closing the screen.
                createDialog(DIALOG_MOVE_TO_MAIN_ACTIVITY).show();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns a configured dialog for the two known ids and null for any other; callers show it
     * right away.
     */
    private CustomDialog createDialog(final int id) {
        final CustomDialog customDialog = new CustomDialog(context);

        switch (id) {
        case DIALOG_MOVE_TO_MAIN_ACTIVITY:
            customDialog.setTitle(getResources().getString((R.string.common_dialog_title)));
            customDialog.setMessage(getResources().getString(R.string.dialog_msg_move_to_main_act));
            customDialog.setPositiveButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stops the device measurement and clears the service's queues before the
                    // activity closes, so it needs a bound service.
                    cancel();
                    customDialog.dismiss();
                    finish();
                }
            });
            customDialog.setNegativeButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    customDialog.dismiss();
                }
            });

            return customDialog;

        case DIALOG_NO_CHANGE:
            customDialog.setTitle(R.string.pw_warning);
            customDialog.setMessage(R.string.span_warning);
            customDialog.setPositiveButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    customDialog.dismiss();
                }
            });
            customDialog.setNegativeButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    customDialog.dismiss();
                }
            });
            return customDialog;

        default:
            break;
        }
        return null;
    }

    /**
     * Must run before initLayout, whose label code reads arrDistanceSpan.
     */
    private void readArrValue() {
        arrWaveLenxxx = getResources().getStringArray(R.array.wavelen_ex_xxx);
        arrTxMode = getResources().getStringArray(R.array.tx_mode_ex);
        arrDistanceSpan = getResources().getStringArray(R.array.distance_span_ex);
        arrPulse = getResources().getStringArray(R.array.pulsewidth_ex);
        arrCodeLen = getResources().getStringArray(R.array.code_len_ex);
        arrAverage = getResources().getStringArray(R.array.average_ex);
        arrChooseWaveLength = getResources().getStringArray(R.array.waveLength);
        arrhrMode = getResources().getStringArray(R.array.hr_mode);

    }

    /**
     * Builds the request on a new thread and sends it as the extended setting command (sorSaveMode
     * 0) or the real-time command (1). Empty or auto pulse values are resolved by span first: up
     * to 0.5 km 10 ns, 1 km 20 ns, 5 km 50 ns, 10 km 100 ns, 20 km 200 ns, 30 km 500 ns, 50 km
     * 1000 ns, beyond that 10000 ns. For example, 15 km gives 200 ns.
     */
    private void btnMeasureProcess(final int sorSaveMode) {

        Thread t = new Thread() {
            public void run() {

                // Auto span always uses an auto pulse; a fixed span takes the stored pulse, which
                // may itself be -1.
                if (mDistanceSpan == 0) {
                    pref.setAutoParamFlag(true);
                    pref.setAutoReceiveFlag(false);
                    mPulseWidthEx = -1;
                } else {
                    pref.setAutoParamFlag(false);
                    pref.setAutoReceiveFlag(false);
                    mPulseWidthEx = pref.getPulseWidthEx();
                }

                if (mPulseWidthEx == -1) {
                    if (mDistanceSpan >= 0 && mDistanceSpan <= 0.5) {
                        mPulseWidthEx = 10;
                    } else if (mDistanceSpan <= 1) {
                        mPulseWidthEx = 20;
                    } else if (mDistanceSpan <= 5) {
                        mPulseWidthEx = 50;
                    } else if (mDistanceSpan <= 10) {
                        mPulseWidthEx = 100;
                    } else if (mDistanceSpan <= 20) {
                        mPulseWidthEx = 200;
                    } else if (mDistanceSpan <= 30) {
                        mPulseWidthEx = 500;
                    } else if (mDistanceSpan <= 50) {
                        mPulseWidthEx = 1000;
                    } else {
                        mPulseWidthEx = 10000;
                    }
                }
                // The pulse actually used is stored for the XLS and PDF reports.
                pref.setRealPulseWidth(mPulseWidthEx);

                mCodeLenEx = pref.getPulseWidthEx();

                setParams = new SetParams();
                setParams.setAvrTime(oldSecond);

                setParams.setDynamicRange(0);

                setParams.setFiberUnit(iFiber);
                setParams.setIor(mIOR);
                // The cast applies before the multiply: a 10.5 km span gives 10 × 100 = 1000.
                setParams.setLogCount((int)mDistanceSpan * 100);

                setParams.setPixDistance("10");
                // Integer division: 200 ns gives 4, and pulses under 50 ns give 0.
                int pulse_width = mPulseWidthEx / 50;
                setParams.setPulseOld(pulse_width);
                setParams.setRso(0.0f);
                // Maps the chosen wavelength in nm to the device's code; a wavelength not listed
                // here sends 0.
                int mProtocolWL = 0; // wavelength index for the device protocol
                switch (mChooseWaveLength) {
                case 850:
                    mProtocolWL = 5;
                    break;
                case 1310:
                    mProtocolWL = 1;
                    break;
                case 1300:
                    mProtocolWL = 6;
                    break;
                case 1550:
                    mProtocolWL = 2;
                    break;
                case 1625:
                    mProtocolWL = 3;
                    break;
                case 1650:
                    mProtocolWL = 4;
                    break;
                }
                setParams.setWaveLenEx(mProtocolWL);

                // Calculate sampling rate and read length from the set values
                float distSpan = pref.getDistanceSpanEx();
                // Sampling rate depends on the stored span and HR mode; it is stored and also
                // copied into the request below.
                long samplingMhz = CommonUtil.calSamplingMhz(distSpan, mHrMode);
                pref.setSamplingMhzEx(samplingMhz);

                setParams.setDistanceSpanEx((int)distSpan);
                // The pulse is sent in units of 5 ns: 200 ns becomes 40.
                setParams.setPulseWidthEx(mPulseWidthEx / 5);
                setParams.setIOREx(pref.getIOREx());

                // Find array-index of the given item(=String) in an array
                for (int j = 1; j < arrTxMode.length; j++) {
                    // Sends the array index of the stored TX mode, searching from index 1. If no
                    // entry matches, neither TX mode nor code length is set.
                    if (arrTxMode[j].equals(pref.getTxModeEx())) {
                        // Set Array-index to TxMode
                        setParams.setTxModeEx(j);

                        if (j == 1) {
                            setParams.setCodeLenEx(mPulseWidthEx / 5);
                            // Auto span and HR mode replace the TX mode index with fixed codes 81
                            // and 64 respectively.
                            if (mDistanceSpan == 0.0f) {
                                setParams.setTxModeEx(81);
                            } else if (mHrMode) {
                                setParams.setTxModeEx(64);
                            }
                        } else {
                            setParams.setCodeLenEx(mCodeLenEx);
                        }

                        break;
                    }
                }
                // Event threshold from the loss (and reflection) thresholds
                if (pref.getOtdrHW().equals("1610")) {
                    // The +0.1 keeps a product that lands just below a whole number from
                    // truncating one too low: a loss threshold of 0.2 dB gives 2.1, sent as 2.
                    int byteEvTh = (int)(pref.getLossEventThresholdEx() * 10 + 0.1);
                    setParams.setEventThreshold10Ex(byteEvTh);
                } else {
                    // Other hardware packs both thresholds into one number: reflection 0.5 and
                    // loss 0.2 give 500 + 20 + 0.1, sent as 520.
                    int byteEvTh = (int)(pref.getReflEventThresholdEx() * 1000 + pref.getLossEventThresholdEx() * 100
                            + 0.1);
                    setParams.setEventThreshold10Ex(byteEvTh);
                }

                setParams.setSamplingMhzEx(pref.getSamplingMhzEx());

                // Real-time always uses the shortest average; the label update is posted because
                // this thread cannot touch views.
                if (sorSaveMode == 1) {
                    pref.setAverageEx(1024);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            textAverageSetText(pref.getAverageEx());
                        }
                    });
                }
                setParams.setAverageEx(pref.getAverageEx());

                // Fast mode shortens each read. For a fixed span up to 1 km the length is kept and
                // decim is 1. Up to 5 km it is quartered with decim 5, and beyond that it is
                // divided by 6 with decim 10, so 60000 at 10 km becomes 10000. Auto span divides
                // by 6, and hardware "1610" by 8.
                int readLen = CommonUtil.calReadLen(mDistanceSpan, mIOR, mHrMode);

                if (mFastMode == 1) {
                    if (pref.getOtdrHW().equals("1610")) {
                        readLen /= 8;
                    } else {
                        if (pref.getAutoParamFlag()) {
                            readLen /= 6;
                        } else {
                            if (mDistanceSpan <= 1) {
                                pref.setDecim(1);
                                readLen /= 1;
                            } else if (mDistanceSpan <= 5) {
                                pref.setDecim(5);
                                readLen /= 4;
                            } else {
                                pref.setDecim(10);
                                readLen /= 6;
                            }
                        }
                    }
                }
                pref.setReadLenEx(readLen);
                setParams.setReadLenEx(pref.getReadLenEx());

                // Resets the packet count so the progress bar starts from zero for this request.
                mySeq = 0;
                if (sorSaveMode == 0) { // SOR Mode
                    mBTService.sendSettingData(setParams, PacketManager.CMD_SETTING_EXTENDED);
                } else if (sorSaveMode == 1) { // real-time mode
                    mBTService.sendSettingData(setParams, PacketManager.CMD_SETTING_REAL_TIME);
                }

            }

        };
        t.start();

        // Runs on the calling thread once the send thread has started; it closes the dialog and
        // shows a toast when the preferences say no device is connected.
        if (!PrefManager.getInstance(context).isBTConnected()) {
            dismissProgressDialog();
            LogUtil.d("DISMISS", "1959");
            Toast.makeText(context, getResources().getString(R.string.no_device), Toast.LENGTH_SHORT).show();
            return;
        }

    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        // Used only by the settings choices below, which pass the item array and wait for the pick
        // in onActivityResult.
        Intent intent = new Intent(this, ListViewPopup.class);
        String[] arr;

        switch (vid) {

        case R.id.btnMeasure: {
            // mBTService must be bound here, as bluetoothEnable is called on it directly.
            if (!mBTService.bluetoothEnable() || !isBtConnected) {
                Toast.makeText(context, getResources().getString(R.string.ble_not_connected), Toast.LENGTH_SHORT)
                        .show();
                bleConnectStatus.setBackgroundResource(R.drawable.ble_disactive);
            } else {
                // Pressing Measure during real-time first stops real-time. It waits 800 ms in
                // cancel_rt, puts back the average and each save preference it changed, and makes
                // the settings controls clickable again.
                if (mRealTimeRun) {
                    cancel_rt();
                    mRealTimeRun = false;
                    pref.setAverageEx(oldAvr);
                    textAverageSetText(oldAvr);

                    if (flagPrefix == 1) {
                        pref.setCoreSOR(String.valueOf(oldCoreNo));
                        pref.setPrefixChk(true);
                        flagPrefix = 0;
                    }

                    if (flagSOR == 1) {
                        pref.setSaveSOR(false);
                        flagSOR = 0;
                    }

                    if (flagPDF == 1) {
                        pref.setSavePDF(true);
                        flagPDF = 0;
                    }
                    if (flagXLS == 1) {
                        pref.setSaveXLS(true);
                        flagXLS = 0;
                    }

                    realTimeSelectedBtn(mRealTimeRun);
                    Toast.makeText(context, getResources().getString(R.string.real_time_stop), Toast.LENGTH_SHORT)
                            .show();
                    textDistanceSpan.setClickable(true);
                    textPulseWidth.setClickable(true);
                    textIOR.setClickable(true);
                    textAverage.setClickable(true);
                    textStartPos.setClickable(true);
                    textChooseWavelength.setClickable(true);
                    btnEvent.setClickable(true);
                    btnPlus.setClickable(true);
                    btnMinus.setClickable(true);
                    btnPlusY.setClickable(true);
                    btnMinusY.setClickable(true);
                    textFileNo.setText("");
                }

                // Deep averaging with wide pulses reaches farther down, so the axis floor drops:
                // 131072 averages at 1000 ns give -50 dB, while 131072 at 200 ns or 8192 at any
                // pulse give -40 dB.
                if (pref.getAverageEx() >= 65536) {
                    if (pref.getPulseWidthEx() >= 500) {
                        MIN_Y = -50f; // on this range -50 to 0
                    } else {
                        MIN_Y = -40f;
                    }
                } else {
                    MIN_Y = -40f; // on this range -40 to 0
                }
                // In auto mode the launch position is fixed at 0 m and cannot be edited.
                if (pref.getAutoParamFlag()) {
                    pref.setStartPos(0);
                    textStartPos.setText(pref.getStartPos() + " m");
                    textStartPos.setClickable(false);

                }
                // Stores SOR mode so the file-open path and the progress thread treat the reply as
                // a single measurement.
                mFastMode = 0;
                pref.setFastMode(mFastMode);
                realTimeMode = SOR_MODE;
                pref.setRealTimeMode(realTimeMode);
                btnMeasureProcess(0);

                // The title also tells the progress thread to watch for the auto-parameter
                // hand-off.
                if (pref.getAutoParamFlag()) {
                    showProgressDialog("Calculate Auto Param");
                } else {
                    showProgressDialog("Sor Mode");
                }

            }

        }
            break;

        case R.id.btnScreen: {
            takeScreenshot();

        }
            break;

        case R.id.btnRealTime: {

            // Unlike Measure, this checks only that Bluetooth is enabled, not isBtConnected.
            if (!mBTService.bluetoothEnable()) {
                realTimeSelectedBtn(false);
                Toast.makeText(context, getResources().getString(R.string.ble_not_connected), Toast.LENGTH_SHORT)
                        .show();
                bleConnectStatus.setBackgroundResource(R.drawable.ble_disactive);
            } else {
                // Stops any running measurement before switching modes.
                cancel();
                if (pref.getPrefixChk()) {
                    // Integer.valueOf throws NumberFormatException if the stored core is not a
                    // number.
                    oldCoreNo = Integer.valueOf(pref.getCoreSOR());
                    pref.setPrefixChk(false);
                    flagPrefix = 1;

                }
                // The overrides come before the on/off test, so stopping applies and then reverts
                // them in one pass. The flags make sure only values changed here are reverted.
                if (!pref.getSaveSOR()) {
                    pref.setSaveSOR(true);
                    flagSOR = 1;
                }

                if (pref.getSavePDF()) {
                    pref.setSavePDF(false);
                    flagPDF = 1;
                }
                if (pref.getSaveXLS()) {
                    pref.setSaveXLS(false);
                    flagXLS = 1;
                }
                if (mRealTimeRun == true) {
                    mRealTimeRun = false;
                    pref.setAverageEx(oldAvr);
                    textAverageSetText(pref.getAverageEx());
                    if (flagPrefix == 1) {
                        pref.setCoreSOR(String.valueOf(oldCoreNo));
                        pref.setPrefixChk(true);
                        flagPrefix = 0;
                    }
                    if (flagSOR == 1) {
                        pref.setSaveSOR(false);
                        flagSOR = 0;
                    }
                    if (flagPDF == 1) {
                        pref.setSavePDF(true);
                        flagPDF = 0;
                    }
                    if (flagXLS == 1) {
                        pref.setSaveXLS(true);
                        flagXLS = 0;
                    }
                    realTimeSelectedBtn(mRealTimeRun);
                    Toast.makeText(context, getResources().getString(R.string.real_time_stop), Toast.LENGTH_SHORT)
                            .show();
                    textDistanceSpan.setClickable(true);
                    textPulseWidth.setClickable(true);
                    textIOR.setClickable(true);
                    textAverage.setClickable(true);
                    textStartPos.setClickable(true);
                    textChooseWavelength.setClickable(true);
                    btnEvent.setClickable(true);
                    textFileNo.setText("");
                    textStartPos.setClickable(true);
                } else {
                    // Starting real-time resets the frame counter so the first frame places the
                    // bars at their defaults.
                    rt = 0;
                    if (pref.getAutoParamFlag()) {
                        textFileNo.setText("REAL-TIME (Auto-Span). Press STOP to change Settings");
                        textFileNo.setTextColor(getResources().getColor(R.color.color_otdr_red));
                        pref.setStartPos(0);
                        textStartPos.setText(pref.getStartPos() + " m");
                        textStartPos.setClickable(false);

                    } else {
                        textFileNo.setText("REAL-TIME. Press STOP to change Settings");
                        textFileNo.setTextColor(getResources().getColor(R.color.color_otdr_red));
                        pref.setStartPos(0);
                        textStartPos.setText(pref.getStartPos() + " m");
                        textStartPos.setClickable(false);
                    }
                    // The previous average is kept for the stop path, and real-time runs at the
                    // base 1024 count.
                    oldAvr = pref.getAverageEx();
                    pref.setAverageEx(averageEx1);
                    textAverage.setText(R.string.one_sec);
                    mRealTimeRun = true;
                    realTimeFileReveived = 0;
                    realTimeSelectedBtn(mRealTimeRun);
                    Toast.makeText(context, getResources().getString(R.string.real_time_start), Toast.LENGTH_SHORT)
                            .show();
                    textDistanceSpan.setClickable(false);
                    textPulseWidth.setClickable(false);
                    textIOR.setClickable(false);
                    textAverage.setClickable(false);
                    btnEvent.setClickable(false);
                    textChooseWavelength.setClickable(false);
                    realTimeMode = REAL_TIME_MODE;
                    pref.setRealTimeMode(realTimeMode);
                    // Fast mode makes btnMeasureProcess shorten the read length for quicker
                    // frames.
                    mFastMode = 1;
                    pref.setFastMode(mFastMode);

                    btnMeasureProcess(1);
                    showProgressDialog("Real Time...");

                    // Zero tells SettingRenderer to use default axes for the first frame; later
                    // frames keep the zoom.
                    m_realTimeSeq = 0;
                }
            }
        }
            break;

        case R.id.btnEvent:
            if (eventList1 != null && eventList1.size() != 0) {
                Intent i = new Intent(context, EventListDialog.class);
                // ArrayList is Serializable, so the events travel as one extra to the event list
                // screen.
                i.putExtra("EXTRA_EVENT_LIST", eventList1);
                startActivity(i);
            } else {
                Toast.makeText(context, getResources().getString(R.string.no_event), Toast.LENGTH_SHORT).show();
            }
            break;

        case R.id.summeryLayout:
            summeryLayout.setVisibility(View.GONE);
            summeryLayout2.setVisibility(View.VISIBLE);
            break;

        case R.id.summeryLayout2:
            summeryLayout.setVisibility(View.VISIBLE);
            summeryLayout2.setVisibility(View.GONE);
            break;

        case R.id.btnExtendVisible:

            // Toggles the settings panel between shown and gone.
            int visible = settingLayout.getVisibility();
            if (visible != View.VISIBLE) {
                visible = View.VISIBLE;
            } else {
                visible = View.GONE;
            }
            settingLayout.setVisibility(visible);
            break;

        case R.id.btnImgA:
            selectBar(true, false);
            cursor = "A";

            // Series 1 is the A bar in the xValues order.
            seriesIndex = 1;
            updateChartView(aBarXValue, bBarXValue, 1);
            // The first refresh updated currentMinX and currentMaxX. A bar outside the view or
            // exactly on its edge moves to the middle: with a 2 to 6 km view, A at 8 km moves to 4
            // km, and with 0 to 10 km, A at 0 moves to 5.
            if ((aBarXValue <= currentMinX) || (aBarXValue >= currentMaxX)) {
                aBarXValue = (float)(currentMaxX + currentMinX) / 2;
                updateChartView(aBarXValue, bBarXValue, 1);
            }
            break;

        case R.id.btnImgB:
            selectBar(false, true);
            seriesIndex = 2;
            cursor = "B";
            updateChartView(aBarXValue, bBarXValue, 1);
            if ((bBarXValue <= currentMinX) || (bBarXValue >= currentMaxX)) {
                bBarXValue = (float)(currentMaxX + currentMinX) / 2;
                updateChartView(aBarXValue, bBarXValue, 1);
            }
            break;

        case R.id.btnPlus: {
            if (renderer != null) {
                double cMinX = renderer.getXAxisMin();
                double cMaxX = renderer.getXAxisMax();
                // Halves the visible width around the selected bar, or around the middle without
                // one, then shifts the window back inside 0 to MAX_X. For a 0 to 10 km view: A at
                // 7 gives 4.5 to 9.5, A at 1 gives 0 to 5, A at 9.5 gives 5 to 10. At 0.005 km or
                // narrower the range is kept and a limit toast shown.
                if ((cMaxX - cMinX) > LIMIT_X) {
                    double delta = (cMaxX - cMinX) / 2;
                    double mid = (cMinX + cMaxX) / 2;

                    if (barAFlag) {
                        cMinX = aBarXValue - delta / 2;
                        cMaxX = aBarXValue + delta / 2;

                        if (cMinX < 0) {
                            cMinX = 0;
                            cMaxX = delta;
                        }

                    } else if (barBFlag) {
                        cMinX = bBarXValue - delta / 2;
                        cMaxX = bBarXValue + delta / 2;

                        if (cMinX < 0) {
                            cMinX = 0;
                            cMaxX = delta;
                        }
                    } else {
                        cMinX = mid - delta / 2;
                        cMaxX = mid + delta / 2;

                        if (cMinX < 0) {
                            cMinX = 0;
                            cMaxX = delta;
                        }
                    }

                    if (cMinX < 0) {
                        cMinX = 0;
                        cMaxX = delta;

                        if (cMaxX > MAX_X) {
                            cMaxX = MAX_X;

                        }
                    } else if (cMaxX > MAX_X) {
                        cMaxX = MAX_X;
                        cMinX = cMaxX - delta;

                        if (cMinX < 0) {
                            cMinX = 0;
                        }
                    }
                } else if ((cMaxX - cMinX) <= LIMIT_X) {
                    Toast.makeText(context, getResources().getString(R.string.limit_x), Toast.LENGTH_SHORT).show();
                }

                // Applied before updateChartView so the refresh reads the new range.
                renderer.setXAxisMin(cMinX);
                renderer.setXAxisMax(cMaxX);
                updateChartView(aBarXValue, bBarXValue, 1);
                chartView.repaint();
            }
        }
            break;

        case R.id.btnMinus: {
            if (renderer != null) {
                double cMinX = renderer.getXAxisMin();
                double cMaxX = renderer.getXAxisMax();
                // Doubles the visible width around the selected bar or the middle, then fits it
                // into 0 to MAX_X. With no bar, 4 to 6 km becomes 3 to 7. With MAX_X 10, a 6 to 10
                // km view becomes 4 to 12, then 2 to 10 after the shift.
                double delta = (cMaxX - cMinX) * 2;
                double mid = (cMaxX + cMinX) / 2;

                if (barAFlag) {
                    cMinX = aBarXValue - delta / 2;
                    cMaxX = aBarXValue + delta / 2;

                } else if (barBFlag) {
                    cMinX = bBarXValue - delta / 2;
                    cMaxX = bBarXValue + delta / 2;
                } else {
                    cMinX = mid - delta / 2;
                    cMaxX = mid + delta / 2;
                }

                // Sliding the window to start at 0 keeps its width unless that exceeds MAX_X.
                if (cMinX < 0) {
                    cMinX = 0;
                    cMaxX = delta;

                    if (cMaxX > MAX_X) {
                        cMaxX = MAX_X;
                    }
                } else if (cMaxX > MAX_X) {
                    cMaxX = MAX_X;
                    cMinX = cMaxX - delta;

                    if (cMinX < 0) {
                        cMinX = 0;
                    }
                }
                renderer.setXAxisMin(cMinX);
                renderer.setXAxisMax(cMaxX);
                updateChartView(aBarXValue, bBarXValue, 1);
                chartView.repaint();
            }
        }
            break;

        case R.id.btnPlusY: { // -50 ~ 0 +dB
            // Vertical zoom centres on the H bar, which exists only while a bar is selected.
            if (!barAFlag && !barBFlag) {
                Toast.makeText(context, getResources().getString(R.string.no_flag), Toast.LENGTH_SHORT).show();
            } else {

                if (renderer != null) {
                    double cMinY = renderer.getYAxisMin();
                    double cMaxY = renderer.getYAxisMax();
                    double delta = (cMaxY - cMinY);

                    // Zooms only when the span is above LIMIT_Y and no larger than the full -MIN_Y
                    // range; a wider span leaves the view unchanged.
                    if (delta > LIMIT_Y && delta <= -MIN_Y) {
                        // An H bar at exactly 0 dB cannot be centred, so a limit toast is shown
                        // instead.
                        if (hBarYValue != 0) {
                            delta = (cMaxY - cMinY) / 2;

                            // The half span is made negative so the lines below centre on the H
                            // bar. From -40 to 0 with H at -30, the new range is -40 to -20; with
                            // H at -10, it is -20 to 0.
                            delta = -delta;

                            if (barAFlag) {
                                if (hBarYValue <= MIN_Y) {

                                    Toast.makeText(context, getResources().getString(R.string.limit_y),
                                            Toast.LENGTH_SHORT).show();
                                    renderer.setYAxisMin(cMinY);
                                    renderer.setYAxisMax(cMaxY);
                                } else {
                                    cMaxY = hBarYValue - delta / 2;
                                    cMinY = hBarYValue + delta / 2;
                                }
                            }

                            if (barBFlag) {
                                if (hBarYValue <= MIN_Y) {
                                    Toast.makeText(context, getResources().getString(R.string.limit_y),
                                            Toast.LENGTH_SHORT).show();
                                    renderer.setYAxisMin(cMinY);
                                    renderer.setYAxisMax(cMaxY);
                                } else {
                                    cMaxY = hBarYValue - delta / 2;
                                    cMinY = hBarYValue + delta / 2;
                                }
                            }

                            // A range pushed above 0 dB is pinned to end at 0: with H at -5 and a
                            // 20 dB span, it becomes -20 to 0 instead of -15 to 5.
                            if (cMaxY > 0) {
                                cMaxY = 0;
                                cMinY = delta;

                                if (cMinY < MIN_Y) {
                                    cMinY = MIN_Y;
                                }
                            }

                            renderer.setYAxisMin(cMinY);
                            renderer.setYAxisMax(cMaxY);
                            updateChartView(aBarXValue, bBarXValue, 1);
                            chartView.repaint();
                        } else {
                            Toast.makeText(context, getResources().getString(R.string.limit_y), Toast.LENGTH_SHORT)
                                    .show();
                            renderer.setYAxisMin(cMinY);
                            renderer.setYAxisMax(cMaxY);
                        }
                    } else if (delta <= LIMIT_Y) {
                        // At or below the minimum span the range is kept, shown with a limit toast
                        // and redrawn.
                        Toast.makeText(context, getResources().getString(R.string.limit_y), Toast.LENGTH_SHORT).show();
                        renderer.setYAxisMin(cMinY);
                        renderer.setYAxisMax(cMaxY);
                        updateChartView(aBarXValue, bBarXValue, 1);
                        chartView.repaint();
                    }
                }
            }
        }
            break;

        case R.id.btnMinusY: {
            if (!barAFlag && !barBFlag) {
                Toast.makeText(context, getResources().getString(R.string.no_flag), Toast.LENGTH_SHORT).show();
            } else {
                if (renderer != null) {

                    double cMinY = renderer.getYAxisMin();
                    double cMaxY = renderer.getYAxisMax();
                    // Doubles the dB span around the H bar, stored as a negative value. From -40
                    // to -20 with H at -30, the result is -50 to -10, which the floor check turns
                    // into -40 to 0. An H bar at 0 dB or above keeps the old range.
                    double delta = -((cMaxY - cMinY) * 2);

                    if (barAFlag) {
                        if (hBarYValue <= MIN_Y) {
                            Toast.makeText(context, getResources().getString(R.string.limit_y), Toast.LENGTH_SHORT)
                                    .show();
                            renderer.setYAxisMin(cMinY);
                            renderer.setYAxisMax(cMaxY);
                        } else if (hBarYValue > MIN_Y && hBarYValue < 0) {
                            cMaxY = hBarYValue - delta / 2;
                            cMinY = hBarYValue + delta / 2;
                        }
                    }

                    if (barBFlag) {
                        if (hBarYValue <= MIN_Y) {

                            Toast.makeText(context, getResources().getString(R.string.limit_y), Toast.LENGTH_SHORT)
                                    .show();
                            renderer.setYAxisMin(cMinY);
                            renderer.setYAxisMax(cMaxY);
                        } else if (hBarYValue > MIN_Y && hBarYValue < 0) {
                            cMaxY = hBarYValue - delta / 2;
                            cMinY = hBarYValue + delta / 2;
                        }
                    }

                    // Hitting the floor resets the range to start at MIN_Y; the top takes the
                    // negative doubled span and is then raised to 0.
                    if (cMinY < MIN_Y) {
                        cMinY = MIN_Y;
                        cMaxY = delta;

                        if (cMaxY < 0) {
                            cMaxY = 0;
                        }
                    }
                    renderer.setYAxisMin(cMinY);
                    renderer.setYAxisMax(cMaxY);
                    updateChartView(aBarXValue, bBarXValue, 1);
                    chartView.repaint();
                }
            }
        }
            break;

        case R.id.textDistanceSpan:
            arr = arrDistanceSpan;
            intent.putExtra("ITEMS", arr);
            startActivityForResult(intent, REQ_DISTANCE_SPAN);
            break;

        case R.id.textAverage:
            arr = arrAverage;
            intent.putExtra("ITEMS", arr);
            startActivityForResult(intent, REQ_AVERAGE);
            break;

        case R.id.textPulseWidth:
            // With auto span the pulse cannot be changed, so a warning is shown instead of the
            // chooser.
            if (mDistanceSpan == 0) {
                createDialog(DIALOG_NO_CHANGE).show();
                break;
            }

            arr = arrPulse;
            intent.putExtra("ITEMS", arr);
            startActivityForResult(intent, REQ_PULSE);
            break;

        case R.id.chooseWavelength:
            arr = arrChooseWaveLength;
            intent.putExtra("ITEMS", arr);
            startActivityForResult(intent, REQ_CHOOSE_WAVE_LEN);
            break;

        // Asks for the launch position in metres, rounded to a whole number: 12.6 becomes 13. An
        // empty field stores 0. Text that Float.valueOf cannot parse, such as a lone point, throws
        // NumberFormatException.
        case R.id.textStartPos: {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle("Title");
            alert.setMessage("Message");
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            alert.setView(input);
            alert.setTitle("Dummy Fiber Launch Position");
            alert.setMessage("Input the length (m)");
            input.setText(pref.getStartPos() + "");
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (CommonUtil.isNull(input.getText().toString())) {
                        textStartPos.setText("0 m");
                        pref.setStartPos(0);
                        return;
                    }

                    mStartPos = Math.round(Float.valueOf(input.getText().toString()));
                    textStartPos.setText(mStartPos + " m");

                    pref.setStartPos(mStartPos);
                }
            });

            alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });

            alert.show();
        }
            break;

        case R.id.textIOR: {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle("Title");
            alert.setMessage("Message");
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            alert.setView(input);
            alert.setTitle("IOR");
            alert.setMessage("Input IOR(input 0 for default: 1.4827");
            input.setText(pref.getIOREx() + "");
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // A cleared field keeps the current IOR.
                    if (CommonUtil.isNull(input.getText().toString())) return;
                    // Float.valueOf throws NumberFormatException for text it cannot parse.
                    mIOR = Float.valueOf(input.getText().toString());

                    // Entering 0 selects 1.4827, as the prompt says.
                    if (mIOR == 0) {
                        mIOR = 1.4827f;
                    }

                    textIOR.setText(mIOR + "");

                    pref.setIOREx(mIOR);
                    boolean hrModeTemp = mHrMode;

                    // The read length depends on the index of refraction, so it is recomputed for
                    // the current span and HR mode.
                    int readLen = CommonUtil.calReadLen(mDistanceSpan, mIOR, hrModeTemp);
                    pref.setReadLenEx(readLen);

                }
            });

            alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });

            alert.show();
        }
            break;
        }
    }

    /**
     * Saves the current screen, without the settings strip on the right, as a full-quality JPEG
     * named after the current SOR file name. It then adds the file to the media store. Any
     * failure, including a screen narrower than the crop, is caught and only printed.
     */
    private void takeScreenshot() {
        filename1 = pref.getSORFileName();
        String fileName = filename1 + ".jpg";

        try {
            File folder = new File(
                    Environment.getExternalStorageDirectory() + File.separator + "GCIotdr" + File.separator
                            + "screenshots" + File.separator);
            folder.mkdirs();
            // create bitmap screen capture
            final View v1 = getWindow().getDecorView().getRootView();
            // The drawing cache is turned on just long enough to copy the rendered screen into a
            // new bitmap.
            v1.setDrawingCacheEnabled(true);

            Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
            v1.setDrawingCacheEnabled(false);

            // cut bitmap on right to remove SETTING
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() - 447, bitmap.getHeight());
            File imageFile = new File(folder, fileName);
            // createNewFile leaves an existing file alone; the output stream below then truncates
            // and rewrites it.
            imageFile.createNewFile();

            FileOutputStream outputStream = new FileOutputStream(imageFile);
            int quality = 100;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.flush();
            outputStream.close();
            Toast.makeText(this, R.string.screen_capture, Toast.LENGTH_SHORT).show();

            // make the image visible to the media store
            MediaScannerConnection.scanFile(this, new String[] {imageFile.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Same capture without cropping, always written as temp.jpg, and pdfPath is left pointing at
     * the screenshots folder.
     */
    public void takeScreenshotForXLS() {

        pdfPath = new File(Environment.getExternalStorageDirectory() + File.separator + "GCIotdr" + File.separator
                + "screenshots" + File.separator);
        pdfPath.mkdirs();

        String fileName;
        fileName = "temp.jpg";
        try {
            // create bitmap screen capture
            View v1 = getWindow().getDecorView().getRootView();
            v1.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
            v1.setDrawingCacheEnabled(false);

            File imageFile = new File(pdfPath, fileName);
            imageFile.createNewFile();

            FileOutputStream outputStream = new FileOutputStream(imageFile);
            int quality = 100;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.flush();
            outputStream.close();

            // make the image visible to the media store
            MediaScannerConnection.scanFile(this, new String[] {imageFile.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the selected drawable on the real-time button while real-time runs.
     */
    private void realTimeSelectedBtn(boolean mRealTimeRun) {
        if (mRealTimeRun) {
            btnRealTime.setBackgroundResource(R.drawable.measure_save_sel);
        } else {
            btnRealTime.setBackgroundResource(R.drawable.measure_save);

        }
    }

    private void getDefaultValue() {
    }

    /**
     * A long press on Measure is consumed with no action. On the chart, it selects the series
     * under the finger; only the A, B or H bar is accepted, and then this activity starts
     * receiving the chart's touch events so a bar can be dragged.
     */
    @Override
    public boolean onLongClick(View v) {

        if (v.getId() == R.id.btnMeasure) {
            return true;
        }

        SeriesSelection point = chartView.getCurrentSeriesAndPoint();
        if (point != null) {

            // Series 1 to 3 are A, B and H in the xValues order; anything else clears the
            // selection and leaves the long press unhandled.
            if (point.getSeriesIndex() == 1 || point.getSeriesIndex() == 2 || point.getSeriesIndex() == 3) {
                // If Bar A/B/H Selected
            } else {
                // Something else selected other than Bar A/B/H
                seriesIndex = -1;
                return false;
            }

            if (point.getSeriesIndex() == 1) {
                selectBar(true, false);
            } else if (point.getSeriesIndex() == 2) {
                selectBar(false, true);
            } else {
                // Picking the H bar deselects both bars, so the H bar falls to MIN_Y on the next
                // refresh.
                selectBar(false, false);
            }

            seriesIndex = point.getSeriesIndex();

            // start dragging the selected bar
            chartView.setOnTouchListener(MeasureActivity.this);
        }

        return true;
    }

    /**
     * Stores which bar the arrows, zoom and H bar follow, and shows the matching selected
     * drawable.
     */
    private void selectBar(boolean aFlag, boolean bFlag) {

        barAFlag = aFlag;
        barBFlag = bFlag;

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
     * Highlights the arrow being held and shows the other one normal.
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

        } else if (LArrow && RArrow) {
            leftArrow.setBackgroundResource(R.drawable.left_arrow_sel);
            rightArrow.setBackgroundResource(R.drawable.right_arrow_sel);
        } else {
            leftArrow.setBackgroundResource(R.drawable.left_arrow);
            rightArrow.setBackgroundResource(R.drawable.right_arrow);
        }

    }

    /**
     * Moves the selected bar to the finger's x position in km, clamped at 0. It draws half
     * resolution while moving and full resolution on release, then stops listening. Returning true
     * keeps these touches from the chart's own pan and zoom.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        GraphicalView chartView = (GraphicalView)v;
        // The listener is removed only inside this branch, on ACTION_UP.
        if (seriesIndex == 1 || seriesIndex == 2) { // only A or B bar can be dragged
            if (event.getAction() == MotionEvent.ACTION_MOVE) {

                // get graph info
                xPoint = event.getX();
                // Graph size excludes the renderer margins, so pixel 0 is the left edge of the
                // plot area.
                yPoint = event.getY();

                int[] margins = renderer.getMargins();
                currentMinX = renderer.getXAxisMin();

                currentMinY = renderer.getYAxisMin();
                currentMaxX = renderer.getXAxisMax();
                currentMaxY = renderer.getYAxisMax();

                graphWidth = chartView.getWidth() - margins[1] - margins[3];
                graphHeight = chartView.getHeight() - margins[0] - margins[2];
                float x = xPoint - margins[1];
                float y = yPoint - margins[0];
                // Both conversions use the axis bounds and plot size read just above.
                double X = convertScreenxToKm(x);
                double Y = convertScreenxToDB(y);
                if (X < 0) {
                    X = 0;
                }
                if (Y < MIN_Y) {
                    Y = MIN_Y;
                }

                if (seriesIndex == 1) {
                    // Uses half resolution while moving; updateChartView still draws full
                    // resolution when fewer than 1000 samples are visible.
                    updateChartView(X, bBarXValue, 100);
                } else if (seriesIndex == 2) {
                    updateChartView(aBarXValue, X, 100);
                }

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // The next drag needs another long press on the chart.
                chartView.setOnTouchListener(null);
                if (seriesIndex == 1 || seriesIndex == 2) {
                    updateChartView(aBarXValue, bBarXValue, 1);
                    chartView.invalidate();
                }
                seriesIndex = -1;
            }
        }

        return true; // because it is a "Touch" Listener
    }

    // convert an X-axis pixel to Km
    private float convertScreenxToKm(float pxX) {

        // Linear map from plot pixels to km: with a 1000 px plot showing 0 to 10 km, pixel 250 is
        // 2.5 km.
        double count = (currentMaxX - currentMinX) / graphWidth;
        double x = count * pxX + currentMinX;
        return (float)x;
    }

    // convert a Y-axis pixel to dB
    private float convertScreenxToDB(float pxY) {

        double count = (currentMaxY - currentMinY) / graphHeight;
        // Screen y grows downward, so dB falls from the top: with an 800 px plot showing -40 to 0
        // dB, pixel 200 is -10 dB.
        double y = (count * pxY) * (-1) + currentMaxY;

        return (float)y;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled chooser changes nothing; every other result must carry SELECTED_VALUE.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        String rslt = data.getStringExtra("SELECTED_VALUE");

        if (CommonUtil.isNull(rslt)) {
            Toast.makeText(context, "Setting Value is abnormal.", Toast.LENGTH_SHORT).show();
            return;
        }

        switch (requestCode) {
        case REQ_DISTANCE_SPAN:
            // Defaults to "1" if the pick matches no preset. "AUTO" matches in any case and sets
            // span 0, auto mode and HR off.
            String strDistance = "1";
            for (int i = 0; i < arrDistanceSpan.length; i++) {
                if (rslt.equals(arrDistanceSpan[i])) {
                    strDistance = arrDistanceSpan[i];
                    break;
                }
            }
            if (strDistance.equalsIgnoreCase("AUTO")) {
                pref.setAutoParamFlag(true);
                autoDisableBtn();
                mHrMode = false;
                mDistanceSpan = 0.0f;
            } else {
                pref.setAutoParamFlag(false);
                mDistanceSpan = Float.parseFloat(CommonUtil.convertStringToDigString(strDistance)); // km
                autoEnableBtn();
            }

            // MAX_X follows the span, so auto gives 0 here, and initRenderer replaces that with
            // 100 km when the chart is next built.
            MAX_X = mDistanceSpan; // km
            pref.setDistanceSpanEx(MAX_X);
            // Keeps the same time setting for the new span. "20 sec" is 32768 at 10 km and becomes
            // 16384 at 40 km. The span is stored first because secToAverage reads it from the
            // preferences.
            int avr = secToAverage(currentSec);
            pref.setAverageEx(avr);

            showTextDistanceSpan(mDistanceSpan);
            showTextPulseWidth(mPulseWidthEx);

            // Sampling rate and read length both depend on the span, so they are recalculated with
            // it.
            pref.setSamplingMhzEx(CommonUtil.calSamplingMhz(mDistanceSpan, mHrMode));
            int newReadLen = CommonUtil.calReadLen(mDistanceSpan, mIOR, mHrMode);
            pref.setReadLenEx(newReadLen);
            break;

        case REQ_AVERAGE:
            // Defaults to "10 sec" if the pick matches no entry.
            String strAvr = "10 sec";
            for (int i = 0; i < arrAverage.length; i++) {
                if (rslt.equals(arrAverage[i])) {
                    strAvr = arrAverage[i];
                    break;
                }
            }
            mAverage = secToAverage(strAvr);
            pref.setAverageEx(mAverage);

            textAverageSetText(pref.getAverageEx());
            break;

        case REQ_PULSE:
            if (rslt.equalsIgnoreCase("Auto")) {
                textPulseWidth.setText("Auto");
                mPulseWidthEx = -1;
            } else {
                textPulseWidth.setText(rslt + " ns");
                // Keeps only the digits of a choice such as "200 ns", giving 200.
                mPulseWidthEx = Integer.parseInt(CommonUtil.convertStringToDigString(rslt));
            }
            pref.setPulseWidthEx(mPulseWidthEx);
            break;

        case REQ_CHOOSE_WAVE_LEN:
            // Defaults to 1310 if the pick matches no entry.
            String strWavelength = "1310";
            for (int i = 0; i < arrChooseWaveLength.length; i++) {
                if (rslt.equals(arrChooseWaveLength[i])) {
                    strWavelength = arrChooseWaveLength[i];
                    break;
                }
            }
            mChooseWaveLength = Integer.parseInt(CommonUtil.convertStringToDigString(strWavelength));
            pref.setChooseWaveLength(mChooseWaveLength);
            textChooseWavelength.setText(pref.getChooseWaveLength() + "");
            break;

        case REQ_HR_MODE:

            // Recomputes sampling rate and read length with the current span, IOR and HR mode.
            long samplingRateMHz = CommonUtil.calSamplingMhz(mDistanceSpan, mHrMode);
            pref.setSamplingMhzEx(samplingRateMHz);
            int readLenTemp = CommonUtil.calReadLen(mDistanceSpan, mIOR, mHrMode);
            pref.setReadLenEx(readLenTemp);
            break;

        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Converts a time label to an average count using the stored span's multiplier: "1 min" gives
     * 32768 × 4 at 10 km, × 2 at 30 km, and 32768 at 60 km. An unknown label returns 8192.
     */
    private int secToAverage(String sec) {
        if (pref.getDistanceSpanEx() <= 20) {
            if (sec.equals("2 sec")) {
                return averageEx1 * 4;
            } else if (sec.equals("5 sec")) {
                return averageEx2 * 4;
            } else if (sec.equals("10 sec")) {
                return averageEx3 * 4;
            } else if (sec.equals("20 sec")) {
                return averageEx4 * 4;
            } else if (sec.equals("30 sec")) {
                return averageEx5 * 4;
            } else if (sec.equals("1 min")) {
                return averageEx6 * 4;
            } else if (sec.equals("2 min")) {
                return averageEx7 * 4;
            } else if (sec.equals("4 min")) {
                return averageEx8 * 4;
            }
        } else if (pref.getDistanceSpanEx() > 20 && pref.getDistanceSpanEx() <= 50) {
            if (sec.equals("2 sec")) {
                return averageEx1 * 2;
            } else if (sec.equals("5 sec")) {
                return averageEx2 * 2;
            } else if (sec.equals("10 sec")) {
                return averageEx3 * 2;
            } else if (sec.equals("20 sec")) {
                return averageEx4 * 2;
            } else if (sec.equals("30 sec")) {
                return averageEx5 * 2;
            } else if (sec.equals("1 min")) {
                return averageEx6 * 2;
            } else if (sec.equals("2 min")) {
                return averageEx7 * 2;
            } else if (sec.equals("4 min")) {
                return averageEx8 * 2;
            }
        } else if (pref.getDistanceSpanEx() > 50) {
            if (sec.equals("2 sec")) {
                return averageEx1;
            } else if (sec.equals("5 sec")) {
                return averageEx2;
            } else if (sec.equals("10 sec")) {
                return averageEx3;
            } else if (sec.equals("20 sec")) {
                return averageEx4;
            } else if (sec.equals("30 sec")) {
                return averageEx5;
            } else if (sec.equals("1 min")) {
                return averageEx6;
            } else if (sec.equals("2 min")) {
                return averageEx7;
            } else if (sec.equals("4 min")) {
                return averageEx8;
            }
        }
        return 8192;
    }

    /**
     * If Bluetooth is on and a bonded device is stored, asks the service to connect with a
     * progress dialog; if Bluetooth is off, asks the system to enable it.
     */
    public void checkTurnOnAndConnect() {
        if (bluetoothAdapter.isEnabled()) {
            if (pref.isBluetoothBonded()) {
                showProgressDialog("Bluetooth Connect..Try ");
                mBTService.connect(null);
            }
        } else {
            Intent DiscoveryIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(DiscoveryIntent, TURN_ON_BLUETOOTH);
        }
    }

    /**
     * The pulse label can be edited only when the span is fixed.
     */
    private void autoEnableBtn() {
        textPulseWidth.setEnabled(true);
    }

    private void autoDisableBtn() {
        textPulseWidth.setEnabled(false);
    }

    /**
     * Opens a SOR file on a worker thread. On success it converts the trace into the three
     * resolution arrays, replaces the event list and rebuilds the chart on the UI thread. In SOR
     * mode it may then save a PDF and/or XLS. On error it only closes the progress indicators and
     * shows a toast.
     */
    private void startOpenSorFileThread(final String filename) {
        openSorThread = new OpenSorFileThread(context, filename, new OpenSorFileThread.OpenSorCallback() {

            @Override
            public void onError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.setVisibility(View.GONE);
                        dismissProgressDialog();
                        Toast.makeText(context, R.string.open_file_notify, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCompleted(boolean isCompeleted, Sor sor) {
                orgSor = sor;

                double distanceKm = sor.getFixedParams().realDistanceKm();
                int dptCounts = sor.getFixedParams().realDataCount();

                // Example: 20 km over 10000 samples gives 0.002 km between samples.
                pixelDistance = (float)distanceKm / (float)dptCounts;
                // Long traces use 8 fine steps per sample instead of 4.
                if (distanceKm >= 99) {
                    INTERPOLATION_FACTOR = 8;
                } else {
                    INTERPOLATION_FACTOR = 4;
                }

                // Writes the sample count into the SOR's acquisition-range field before the data
                // is read below.
                sor.getFixedParams().setARD_aquisitionRangeDistance(dptCounts);

                MAX_X = 0;
                // Equal to the file's distance in km, since pixelDistance times the count undoes
                // the division above.
                MAX_X = Math.max(MAX_X, pixelDistance * dptCounts);

                // full, half and third resolution copies of the trace
                xDataArray1 = new double[sor.getDataParams().getTNDP_totalNumberOfDataPoints()];
                yDataArray1 = new double[sor.getDataParams().getTNDP_totalNumberOfDataPoints()];

                // The half and third copies hold every second and every third sample; integer
                // division drops a leftover sample, so 10001 points give 5000 and 3333 entries.
                xDataArray1_2 = new double[sor.getDataParams().getTNDP_totalNumberOfDataPoints() / 2];
                yDataArray1_2 = new double[sor.getDataParams().getTNDP_totalNumberOfDataPoints() / 2];

                xDataArray1_3 = new double[sor.getDataParams().getTNDP_totalNumberOfDataPoints() / 3];
                yDataArray1_3 = new double[sor.getDataParams().getTNDP_totalNumberOfDataPoints() / 3];

                DataPts.Dtp_ScaleFactor scaleFactor = sor.getDataParams().getFactorList()
                        .get(0);
                double xConst = (double)pixelDistance; // keep decimal
                for (int i = 0; i < sor.getDataParams().getTNDP_totalNumberOfDataPoints(); i++) {
                    // x is the sample index times the spacing: sample 500 at 0.002 km sits at 1.0
                    // km.
                    xDataArray1[i] = i * xConst;
                    // data points are unsigned 16-bit values
                    yDataArray1[i] = (-1) * (double)(scaleFactor.getDSFList().get(i) & 0xFFFF)
                            / scaleFactor.getSF_scaleFactor();
                }

                for (int i = 0; i < sor.getDataParams().getTNDP_totalNumberOfDataPoints() / 2; i++) {
                    // Every second raw sample, kept at its original distance.
                    xDataArray1_2[i] = i * 2 * xConst;
                    yDataArray1_2[i] = (-1) * (double)(scaleFactor.getDSFList().get(i * 2) & 0xFFFF)
                            / scaleFactor.getSF_scaleFactor();
                }

                for (int i = 0; i < sor.getDataParams().getTNDP_totalNumberOfDataPoints() / 3; i++) {
                    xDataArray1_3[i] = i * 3 * xConst;
                    yDataArray1_3[i] = (-1) * (double)(scaleFactor.getDSFList().get(i * 3) & 0xFFFF)
                            / scaleFactor.getSF_scaleFactor();
                }

                // The file's events replace the previous list and are drawn as markers and numbers
                // when the chart is rebuilt below.
                eventList1 = sor.getEventListForRead();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Files whose name contains "buffer" keep the progress dialog open.
                        if (!filename.contains("buffer")) {
                            dismissProgressDialog();
                        }
                        // Rebuilds the chart from the arrays filled above, on the UI thread.
                        initRenderer();

                        showSettingValue(sor);

                        // Reports are written only after a single SOR measurement, posted 50 ms
                        // later so they run after this update; savePdf captures the screen.
                        if (pref.getRealTimeMode() == 0) { // SavePdf, SaveXls
                            if (pref.getSavePDF()) {

                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {

                                    public void run() {
                                        savePdf();
                                    }
                                }, 50);
                            }

                            if (pref.getSaveXLS()) {

                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {

                                    public void run() {
                                        saveExcel();
                                    }
                                }, 50);
                            }
                        }
                    }
                });
            }
        });

        // In SOR mode with sorSaveMode 1, the save dialog opens while the file loads.
        if (pref.getRealTimeMode() == 0 && pref.getSorSaveMode() == 1) {
            openSorThread.start();
            SaveDialog();
        } else {
            openSorThread.start();
        }
    }

    /**
     * Updates the settings labels from the loaded file: distance, first pulse width, and IOR,
     * which is the group index divided by 100000 (148270 shows as 1.4827).
     */
    private void showSettingValue(Sor sor) {
        double pixDistKm = sor.getFixedParams().realDistanceKm();

        int pulseUsedEx = sor.getFixedParams().getPWU_pulseWidthsUsed().get(0).shortValue();
        int wavelength = sor.getFixedParams().getAW_actualWavelength() / 10;
        sor.getFixedParams().getNAV_numOfAverage();
        sor.getFixedParams().getAT_averageTime();
        float refrac = sor.getFixedParams().getGI_groupIndex() / 100000.0f;

        showTextDistanceSpan((float)pixDistKm);
        showTextPulseWidthAuto(pulseUsedEx);

        // The file name is shown only for a saved single SOR measurement.
        if (pref.getRealTimeMode() == 0 && pref.getSorSaveMode() == 0) {
            if (pref.getSaveSOR()) {
                textFileNo.setText(pref.getSORFileName() + ".sor");
                textFileNo.setTextColor(getResources().getColor(R.color.color_otdr_black_shadow));
            }
        }

        textIOR.setText(String.format("%.4f", refrac));

        // orgSor is already set, so the summary can read the new trace.
        updateSummeryViewOld();
        textStartPos.setClickable(true);
    }

    /**
     * Writes an XLS sheet named after the SOR file. Rows 0 to 13 hold label/value pairs for the
     * settings and row 15 the column titles. Each event follows from row 16 with its number,
     * comment, derived type, distance in m, loss and reflection. A write failure shows a toast and
     * skips the saved message.
     */
    public void saveExcel() {
        ArrayList<ItemExcel> mItems = new ArrayList<ItemExcel>();
        String dis, cor;
        // A stored span of 0 is reported as "Auto-" followed by the span the device chose.
        if (pref.getDistanceSpanEx() == 0.0) {
            dis = "Auto-" + pref.getAutoKm();
        } else {
            dis = String.valueOf(pref.getDistanceSpanEx());
        }
        if (pref.getCoreSOR().equals("")) {
            coreInt = 0;
            cor = "";
        } else {
            // The stored core number is written one lower: "5" becomes "4", and an empty value
            // leaves the cell blank.
            coreInt = Integer.valueOf(pref.getCoreSOR()) - 1;
            cor = String.valueOf(coreInt);
        }

        Workbook mWb = new HSSFWorkbook();// .xls workbook
        filename1 = pref.getSORFileName();
        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "GCIotdr" + File.separator
                + "excel" + File.separator);
        folder.mkdirs();

        // measurement information
        Sheet mSheet = mWb.createSheet();

        Row mRow0 = mSheet.createRow(0);
        Cell mCell = mRow0.createCell(0);
        mCell.setCellValue("File: ");
        mCell = mRow0.createCell(1);
        mCell.setCellValue(filename1 + ".sor");

        Row mRow1 = mSheet.createRow(1);
        mCell = mRow1.createCell(0);
        mCell.setCellValue("Date: ");
        mCell = mRow1.createCell(1);
        mCell.setCellValue(pref.getDate());

        Row mRow2 = mSheet.createRow(2);
        mCell = mRow2.createCell(0);
        mCell.setCellValue("Time: ");
        mCell = mRow2.createCell(1);
        mCell.setCellValue(pref.getTime());

        Row mRow3 = mSheet.createRow(3);
        mCell = mRow3.createCell(0);
        mCell.setCellValue("Device: ");
        mCell = mRow3.createCell(1);
        mCell.setCellValue("OFIX 1.0");

        Row mRow4 = mSheet.createRow(4);
        mCell = mRow4.createCell(0);
        mCell.setCellValue("Location: ");
        mCell = mRow4.createCell(1);
        mCell.setCellValue(String.valueOf(pref.getPrefixSOR()));

        Row mRow6 = mSheet.createRow(5);
        mCell = mRow6.createCell(0);
        mCell.setCellValue("Wavelength: ");
        mCell = mRow6.createCell(1);
        mCell.setCellValue(pref.getChooseWaveLength() + " nm");

        Row mRow8 = mSheet.createRow(6);
        mCell = mRow8.createCell(0);
        mCell.setCellValue("Pulse: ");
        mCell = mRow8.createCell(1);
        mCell.setCellValue(pref.getRealPulseWidth() + " ns");

        Row mRow9 = mSheet.createRow(7);
        mCell = mRow9.createCell(0);
        mCell.setCellValue("Average: ");
        mCell = mRow9.createCell(1);
        mCell.setCellValue(String.valueOf(pref.getAverageEx()));

        Row mRow10 = mSheet.createRow(8);
        mCell = mRow10.createCell(0);
        mCell.setCellValue("Range: ");
        mCell = mRow10.createCell(1);
        mCell.setCellValue(dis + " Km");

        Row mRow11 = mSheet.createRow(9);
        mCell = mRow11.createCell(0);
        mCell.setCellValue("IOR: ");
        mCell = mRow11.createCell(1);
        mCell.setCellValue(String.valueOf(pref.getIOREx()));

        Row mRow12 = mSheet.createRow(10);
        mCell = mRow12.createCell(0);
        mCell.setCellValue("Launch Position: ");
        mCell = mRow12.createCell(1);
        mCell.setCellValue(pref.getStartPos() + " m");

        Row mRow13 = mSheet.createRow(11);
        mCell = mRow13.createCell(0);
        mCell.setCellValue("Core No: ");
        mCell = mRow13.createCell(1);
        mCell.setCellValue(String.valueOf(cor));

        Row mRow14 = mSheet.createRow(12);
        mCell = mRow14.createCell(0);
        mCell.setCellValue("Firmware Version: ");
        mCell = mRow14.createCell(1);
        mCell.setCellValue(String.valueOf(pref.getOtdrHW()));

        Row mRow15 = mSheet.createRow(13);
        mCell = mRow15.createCell(0);
        mCell.setCellValue("App Version: ");
        mCell = mRow15.createCell(1);
        mCell.setCellValue("1.56");

        Row mRow16 = mSheet.createRow(14);
        mCell = mRow16.createCell(0);
        mCell.setCellValue("");
        mCell = mRow16.createCell(1);
        mCell.setCellValue("");

        Row mRow17 = mSheet.createRow(15);

        mCell = mRow17.createCell(0);
        mCell.setCellValue("NO.");
        mCell = mRow17.createCell(1);
        mCell.setCellValue("EVENT");
        mCell = mRow17.createCell(2);
        mCell.setCellValue("TYPE");
        mCell = mRow17.createCell(3);
        mCell.setCellValue("DISTANCE");
        mCell = mRow17.createCell(4);
        mCell.setCellValue("LOSS");
        mCell = mRow17.createCell(5);
        mCell.setCellValue("REFL");

        Row mRow18 = mSheet.createRow(17);
        mCell = mRow18.createCell(0);
        mCell.setCellValue("");
        mCell = mRow18.createCell(1);
        mCell.setCellValue("");
        mCell = mRow18.createCell(2);
        mCell.setCellValue("");
        mCell = mRow18.createCell(3);
        mCell.setCellValue("");
        mCell = mRow18.createCell(4);
        mCell.setCellValue("");
        mCell = mRow18.createCell(5);
        mCell.setCellValue("");

        int cnt = 1;
        int r = 0;
        String event_type = "";
        for (EventItemReal eventItem : eventList1) {
            double xx = eventItem.getEventLocationKm();
            double yy = eventItem.getEventReflect();
            double loss = eventItem.getEventLoss();
            String str = eventItem.getEventCmt();
            // Types come from the loss, tested in order, lower bound inclusive and upper
            // exclusive. Any event other than END with 5 to 8 dB is SPLIT(1:4), up to 15 to 18 dB
            // for SPLIT(1:32). REF with 0.65 to 3 dB or a negative loss is CON; LOSS or REF with
            // 0.1 to 0.65 dB is SPLICE. For example, REF at 0.8 dB is CON and LOSS at 3 dB stays
            // blank.
            if (!str.equals("END") && loss >= 5 && loss < 8) {
                event_type = "SPLIT(1:4)";
            } else if (!str.equals("END") && loss >= 8 && loss < 11) {
                event_type = "SPLIT(1:8)";
            } else if (!str.equals("END") && loss >= 11 && loss < 15) {
                event_type = "SPLIT(1:16)";
            } else if (!str.equals("END") && loss >= 15 && loss < 18) {
                event_type = "SPLIT(1:32)";
            } else if (str.equals("REF") && loss >= 0.65 && loss < 3) {
                event_type = "CON";
            } else if (str.equals("REF") && loss < 0.0) {
                event_type = "CON";
            } else if (str.equals("LOSS") && loss >= 0.1 && loss < 0.65) {
                event_type = "SPLICE";
            } else if (str.equals("REF") && loss >= 0.1 && loss < 0.65) {
                event_type = "SPLICE";
            } else {
                event_type = "";
            }

            // Event rows start at row 16, one row per event in list order.
            Row mRow = mSheet.createRow(r + 16);
            mCell = mRow.createCell(0);
            mCell.setCellValue(cnt + ""); // NO.
            mCell = mRow.createCell(1);
            mCell.setCellValue(str);

            mCell = mRow.createCell(2);
            mCell.setCellValue(event_type);

            mCell = mRow.createCell(3);
            // Km becomes metres with two decimals: 1.2345 km shows as 1234.50m.
            mCell.setCellValue(String.format("%.2f", xx * 1000) + "m");

            mCell = mRow.createCell(4);
            mCell.setCellValue(String.format("%.2f", loss) + "dB");

            mCell = mRow.createCell(5);
            mCell.setCellValue(String.format("%.2f", yy) + "dB");

            cnt++;
            r++;
        }

        File xls = new File(folder, filename1 + ".xls");

        // try-with-resources closes the stream whether or not the write succeeds.
        try (FileOutputStream os = new FileOutputStream(xls)) {
            mWb.write(os);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.file_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(getApplicationContext(), R.string.xls_saved, Toast.LENGTH_SHORT).show();

    }

    /**
     * Builds a one-page PDF named after the SOR file: a title, a two-column block of measurement
     * and setting values, a screen capture without the settings strip, and an event table typed by
     * the same loss rules as saveExcel. I/O and document errors are only printed and show no
     * message.
     */
    public void savePdf() {
        String dis, cor;
        ArrayList<ItemEventExcel> mEvents = new ArrayList<ItemEventExcel>();
        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "GCIotdr" + File.separator
                + "pdf" + File.separator);
        folder.mkdirs();
        filename1 = pref.getSORFileName();

        if (pref.getDistanceSpanEx() == 0.0) {
            dis = "Auto-" + pref.getAutoKm();
        } else {
            dis = String.valueOf(pref.getDistanceSpanEx());
        }

        if (pref.getCoreSOR().equals("")) {
            coreInt = 0;
            cor = "";
        } else {
            coreInt = Integer.valueOf(pref.getCoreSOR()) - 1;
            cor = String.valueOf(coreInt);
        }

        // A 297 × 420 point page with margins of 30 left, 40 right, 20 top and 76 bottom.
        Rectangle onePageSheet = new Rectangle(297f, 420f);
        Document document = new Document(onePageSheet, 30, 40, 20, 76);
        Paragraph paragraph = new Paragraph();
        // The outer table puts the measurement block on the left and the settings block on the
        // right.
        PdfPTable invoiceTable = new PdfPTable(2);
        invoiceTable.setWidthPercentage(100);

        PdfPCell tableCell;
        // The screen is captured now, before the document is built, so the image shows the chart
        // as it is when savePdf runs.
        View v1 = getWindow().getDecorView().getRootView();
        v1.setDrawingCacheEnabled(true);

        Bitmap screenorig = Bitmap.createBitmap(v1.getDrawingCache());
        v1.setDrawingCacheEnabled(false);
        // cut bitmap on right to remove SETTING
        Bitmap screen = Bitmap.createBitmap(screenorig, 0, 0, screenorig.getWidth() - 447, screenorig.getHeight());
        Font paraFont = FontFactory.getFont("Courier-Bold", 6);
        paraFont.setColor(BaseColor.BLACK);

        Font font1 = FontFactory.getFont("Courier", 4);
        font1.setColor(BaseColor.BLUE);

        Paragraph h1 = new Paragraph("OTDR Measurement Result \n\n", paraFont);
        h1.setAlignment(Paragraph.ALIGN_CENTER);
        Paragraph h2 = new Paragraph("File: " + filename1 + ".sor", font1);
        h2.setAlignment(Paragraph.ALIGN_CENTER);

        Paragraph p1 = new Paragraph("Event List \n\n", paraFont);
        p1.setAlignment(Paragraph.ALIGN_CENTER);

        Paragraph p2 = new Paragraph("Trace Capture \n\n", paraFont);
        p2.setAlignment(Paragraph.ALIGN_CENTER);

        tableCell = new PdfPCell();
        tableCell.setBorder(Rectangle.NO_BORDER);

        PdfPTable table = new PdfPTable(new float[] {15, 15});

        table.addCell(new Phrase("Date: ", FontFactory.getFont("Helvetica", 4)));
        table.addCell(new Phrase(pref.getDate(), FontFactory.getFont("Courier", 4)));
        table.setHeaderRows(1);

        table.addCell(new Phrase("Time: ", FontFactory.getFont("Helvetica", 4)));
        table.addCell(new Phrase(pref.getTime(), FontFactory.getFont("Courier", 4)));
        table.setHeaderRows(2);

        table.addCell(new Phrase("Device: ", FontFactory.getFont("Helvetica", 4)));
        table.addCell(new Phrase("OFIX 1.0", FontFactory.getFont("Courier", 4)));
        table.addCell(new Phrase("Location: ", FontFactory.getFont("Helvetica", 4)));
        table.addCell(new Phrase(pref.getPrefixSOR(), FontFactory.getFont("Courier", 4)));
        table.addCell(new Phrase("Operator: ", FontFactory.getFont("Helvetica", 4)));
        table.addCell(new Phrase("", FontFactory.getFont("Courier", 4)));
        table.addCell(new Phrase("Fiber Type: ", FontFactory.getFont("Helvetica", 4)));
        table.addCell(new Phrase("" + "", FontFactory.getFont("Courier", 4)));
        table.addCell(new Phrase("Core No: ", FontFactory.getFont("Helvetica", 4)));
        table.addCell(new Phrase("" + cor, FontFactory.getFont("Courier", 4)));
        table.addCell(new Phrase("Comment: ", FontFactory.getFont("Helvetica", 4)));
        table.addCell(new Phrase(" ", FontFactory.getFont("Courier", 4)));

        tableCell.addElement(table);
        invoiceTable.addCell(tableCell);

        tableCell = new PdfPCell();
        tableCell.setBorder(Rectangle.NO_BORDER);

        PdfPTable table2 = new PdfPTable(new float[] {15, 15});
        table2.addCell(new Phrase("Wavelength: ", FontFactory.getFont("Helvetica", 4)));
        table2.addCell(new Phrase("" + pref.getChooseWaveLength() + " nm", FontFactory.getFont("Courier", 4)));
        table.setHeaderRows(1);

        table2.addCell(new Phrase("Pulsewidth: ", FontFactory.getFont("Helvetica", 4)));
        table2.addCell(new Phrase("" + pref.getRealPulseWidth() + " ns", FontFactory.getFont("Courier", 4)));
        table.setHeaderRows(2);

        table2.addCell(new Phrase("Average: ", FontFactory.getFont("Helvetica", 4)));
        table2.addCell(new Phrase("" + pref.getAverageEx(), FontFactory.getFont("Courier", 4)));
        table2.addCell(new Phrase("Range: ", FontFactory.getFont("Helvetica", 4)));
        table2.addCell(new Phrase("" + dis + " Km", FontFactory.getFont("Courier", 4)));

        table2.addCell(new Phrase("Launch Position: ", FontFactory.getFont("Helvetica", 4)));
        table2.addCell(new Phrase("" + pref.getStartPos() + " m", FontFactory.getFont("Courier", 4)));

        table2.addCell(new Phrase("IOR: ", FontFactory.getFont("Helvetica", 4)));
        table2.addCell(new Phrase("" + pref.getIOREx(), FontFactory.getFont("Courier", 4)));

        table2.addCell(new Phrase("Firmware: ", FontFactory.getFont("Helvetica", 4)));
        table2.addCell(new Phrase("" + pref.getOtdrHW(), FontFactory.getFont("Courier", 4)));

        table2.addCell(new Phrase("OFIX App: ", FontFactory.getFont("Helvetica", 4)));
        table2.addCell(new Phrase("1.56", FontFactory.getFont("Courier", 4)));

        tableCell.addElement(table2);
        invoiceTable.addCell(tableCell);

        // Relative column widths 2:4:4:6:6:6 for number, event, type, distance, loss and
        // reflection.
        PdfPTable table3 = new PdfPTable(new float[] {2, 4, 4, 6, 6, 6});
        table3.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
        table3.addCell(new Phrase("NO.", FontFactory.getFont("Courier-Bold", 4)));
        table3.addCell(new Phrase("EVENT", FontFactory.getFont("Courier-Bold", 4)));
        table3.addCell(new Phrase("TYPE", FontFactory.getFont("Courier-Bold", 4)));
        table3.addCell(new Phrase("DISTANCE", FontFactory.getFont("Courier-Bold", 4)));
        table3.addCell(new Phrase("LOSS", FontFactory.getFont("Courier-Bold", 4)));
        table3.addCell(new Phrase("REFLECTION", FontFactory.getFont("Courier-Bold", 4)));

        int cnt = 1;
        String event_type = "";
        for (EventItemReal eventItem : eventList1) {
            double xx = eventItem.getEventLocationKm();
            double yy = eventItem.getEventReflect();
            double loss = eventItem.getEventLoss();
            String str = eventItem.getEventCmt();
            if (!str.equals("END") && loss >= 5 && loss < 8) {
                event_type = "SPLIT(1:4)";
            } else if (!str.equals("END") && loss >= 8 && loss < 11) {
                event_type = "SPLIT(1:8)";
            } else if (!str.equals("END") && loss >= 11 && loss < 15) {
                event_type = "SPLIT(1:16)";
            } else if (!str.equals("END") && loss >= 15 && loss < 18) {
                event_type = "SPLIT(1:32)";
            } else if (str.equals("REF") && loss >= 0.65 && loss < 3) {
                event_type = "CON";
            } else if (str.equals("REF") && loss < 0.0) {
                event_type = "CON";
            } else if (str.equals("LOSS") && loss >= 0.1 && loss < 0.65) {
                event_type = "SPLICE";
            } else if (str.equals("REF") && loss >= 0.1 && loss < 0.65) {
                event_type = "SPLICE";
            } else {
                event_type = "";
            }

            table3.addCell(new Phrase("" + cnt, FontFactory.getFont("Courier", 4))); // NO.
            table3.addCell(new Phrase(str, FontFactory.getFont("Courier", 4))); // EVENT
            table3.addCell(new Phrase(event_type, FontFactory.getFont("Courier", 4))); // TYPE
            table3.addCell(new Phrase(String.format("%.2f", xx * 1000) + "m", FontFactory.getFont("Courier", 4))); // DISTANCE
            table3.addCell(new Phrase(String.format("%.2f", loss) + "dB", FontFactory.getFont("Courier", 4)));// LOSS
            table3.addCell(new Phrase(String.format("%.2f", yy) + "dB", FontFactory.getFont("Courier", 4)));

            cnt++;
        }

        try {
            File file = new File(folder, filename1 + ".pdf");
            // The writer must be attached before the document is opened, or nothing is written to
            // the file.
            PdfWriter.getInstance(document, new FileOutputStream(file));

            Chunk glue = new Chunk(new VerticalPositionMark());

            document.open();
            document.add(h1);
            document.add(h2);
            paragraph.add(invoiceTable);
            document.add(paragraph);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            screen.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            bytes = stream.toByteArray();
            stream.flush();
            stream.close();
            // The capture is scaled and placed at a fixed spot near the bottom of the page.
            addImage(document, bytes);
            document.add(p1);
            document.add(table3);
            document.add(glue);
            document.add(p2);
            document.close();

            Toast.makeText(getApplicationContext(), R.string.pdf_saved, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DocumentException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Scales the JPEG to fit 200 × 150 points while keeping its aspect ratio, and pins it 45
     * points from the left and 20 from the bottom of the page.
     */
    private static void addImage(Document document, byte[] byteArray) {
        Image image = null;

        try {
            image = Image.getInstance(byteArray);
            image.scaleToFit(200, 150);
            image.setAbsolutePosition(45f, 20f);
        } catch (BadElementException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            document.add(image);
        } catch (DocumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a DAT file on a worker thread and fills only the full-resolution arrays with its km
     * values and negated dB values. The half and third copies and the event list keep whatever
     * they held before. The chart is then rebuilt and refreshed on the UI thread.
     */
    private void startOpenDatFileThread(final String filename) {
        openDatThread = new OpenDatFileThread(context, filename, new OpenDatFileThread.Callback() {

            @Override
            public void onError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        Toast.makeText(context, R.string.open_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCompleted(boolean isCompeleted, final MeasureDataItem measureDataItem) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();

                        int arrCount = measureDataItem.getArrXValue().size();
                        // The axis length is the sample spacing times the point count: 0.005 km
                        // over 4000 points gives 20 km.
                        float xDuration = measureDataItem.getPixelDistance() * arrCount;
                        MAX_X = xDuration;
                        xDataArray1 = new double[measureDataItem.getArrXValue().size()];
                        yDataArray1 = new double[measureDataItem.getArrYValue().size()];
                        for (int i = 0; i < measureDataItem.getArrXValue().size(); i++) {
                            float xValue = measureDataItem.getArrXValue().get(i);
                            xDataArray1[i] = measureDataItem.getArrXValue().get(i);

                            // Stored values are positive losses, so they are negated to match the
                            // 0-down dB axis.
                            yDataArray1[i] = -1 * measureDataItem.getArrYValue().get(i);

                        }

                        initRenderer();
                        // The bounds of the new renderer feed the bar-centring code and the screen
                        // conversions.
                        currentMinX = renderer.getXAxisMin();
                        currentMaxX = renderer.getXAxisMax();
                        updateChartView(aBarXValue, bBarXValue, 1);

                        chartView.invalidate();

                    }
                });
            }
        });
        openDatThread.start();
    }

    public void SaveDialog() {
        // Captures the screen to a temporary file before opening the save screen.
        CommonUtil.screenShot(this, Const.BASIC_PATH + "temp.sor");
        saveDialogIntent = new Intent(context, SaveDialog.class);
        startActivity(saveDialogIntent);
    }

    /**
     * Does nothing until a SOR is open. The sample index is the one under the bar's km
     * (convertKmIdx), raised to 0 when negative. Equal bar positions divide by 0 and print
     * Infinity or NaN in the dB/km field.
     */
    private void updateSummeryViewOld() {
        if (orgSor == null) {
            return;
        }
        // Distances come straight from the bar positions; the dB values come from the sample found
        // by convertKmIdx, with no interpolation.
        textMeasureA.setText(String.format("%.4f", aBarXValue));
        textMeasureB.setText(String.format("%.4f", bBarXValue));
        textMeasureA_B.setText(String.format("%.4f", Math.abs(aBarXValue - bBarXValue)));

        int aBarLoc;
        int bBarLoc;
        double aLoss = 0;
        double bLoss = 0;
        if (xDataArray1 != null) {
            aBarLoc = convertKmIdx((float)aBarXValue);
            bBarLoc = convertKmIdx((float)bBarXValue);

            if (aBarLoc < 0) {
                aBarLoc = 0;
            }

            if (bBarLoc < 0) {
                bBarLoc = 0;
            }
            aLoss = yDataArray1[aBarLoc];
            bLoss = yDataArray1[bBarLoc];
        }

        // Without a trace, the dB fields show 0.000.
        textMeasureAdB.setText(String.format("%.3f", aLoss));
        textMeasureBdB.setText(String.format("%.3f", bLoss));
        textMeasureA_BdB.setText(String.format("%.3f", Math.abs(aLoss - bLoss)));
        textdBPerKm.setText(String.format("%.3f dB/Km", Math.abs(aLoss - bLoss) / (Math.abs((aBarXValue - bBarXValue)))));
    }

    /**
     * Fills the summary from the bar positions with interpolated dB values and copies the
     * renderer's x range into currentMinX/currentMaxX. For example, A at 2.0 km reading -5.0 dB
     * and B at 7.0 km reading -6.5 dB give 5.0000 km, 1.500 dB and 0.300 dB per km.
     */
    private void updateABValueLayoutView() {
        double aPos = aBarXValue;
        double bPos = bBarXValue;

        textMeasureA.setText(String.format("%.4f", aPos));
        textMeasureB.setText(String.format("%.4f", bPos));
        textMeasureA_B.setText(String.format("%.4f", Math.abs(aPos - bPos)));

        currentMinX = renderer.getXAxisMin();
        currentMaxX = renderer.getXAxisMax();

        double aLoss = getdBValue_A(aBarXValue);
        double bLoss = getdBValue_B(bBarXValue);

        textMeasureAdB.setText(String.format("%.3f", aLoss));
        textMeasureBdB.setText(String.format("%.3f", bLoss));
        textMeasureA_BdB.setText(String.format("%.3f", Math.abs(aLoss - bLoss)));
        // Equal bar positions divide by zero, so this field shows the printed form of an infinite
        // or undefined result.
        textdBPerKm.setText(String.format("%.3f", Math.abs(aLoss - bLoss) / (Math.abs((aBarXValue - bBarXValue)))));

    }

    /**
     * Without a trace it returns 0.
     */
    private double getdBValue_A(double aBarXValue) {
        if (xDataArray1 != null) {
            // Steps back AdetailDelta fine steps to the sample the fine movement started from,
            // then interpolates linearly toward the next sample. With delta 2 of 4, -10.0 and
            // -10.4 give -10.2.
            int aBarLoc = convertKmIdx((float)(aBarXValue - AdetailDelta * m_step / INTERPOLATION_FACTOR));
            if (aBarLoc < 0) {
                aBarLoc = 0;
            }
            // The last sample interpolates toward itself, so the value stays at that sample.
            int aBarLoc_next = aBarLoc + 1;
            if (aBarLoc_next >= yDataArray1.length) {
                aBarLoc_next = yDataArray1.length - 1;
            }
            double aLoss = yDataArray1[aBarLoc];
            double aLoss_next = yDataArray1[aBarLoc_next];

            // interpolate between neighbouring points for sub-pixel bar positions
            double aLoss_detail = aLoss + AdetailDelta * (aLoss_next - aLoss) / INTERPOLATION_FACTOR;
            return aLoss_detail;
        }
        return 0;
    }

    /**
     * Mirror of getdBValue_A using BdetailDelta.
     */
    private double getdBValue_B(double bBarXValue) {
        if (xDataArray1 != null) {
            int bBarLoc = convertKmIdx((float)(bBarXValue - BdetailDelta * m_step / INTERPOLATION_FACTOR));
            if (bBarLoc < 0) {
                bBarLoc = 0;
            }
            int bBarLoc_next = bBarLoc + 1;
            if (bBarLoc_next >= yDataArray1.length) {
                bBarLoc_next = yDataArray1.length - 1;
            }
            double bLoss = yDataArray1[bBarLoc];
            double bLoss_next = yDataArray1[bBarLoc_next];
            double bLoss_detail = bLoss + BdetailDelta * (bLoss_next - bLoss) / INTERPOLATION_FACTOR;
            return bLoss_detail;
        }
        return 0;
    }

    /**
     * Resets the summary fields to zero text.
     */
    private void clearSummeryView() {

        textMeasureA.setText("0.0000");
        textMeasureB.setText("0.0000");
        textMeasureA_B.setText("0.0000");

        textMeasureAdB.setText("0.000");
        textMeasureBdB.setText("0.000");
        textMeasureA_BdB.setText("0.000");
        textdBPerKm.setText("0.000");

    }

    // show event numbers on the trace
    private void eventView() {
        ArrayList<EventItemReal> evtList = new ArrayList<EventItemReal>();

        // Outside MODE_GRAPH1 the list stays empty and no numbers are added.
        if (mMode == MODE_GRAPH1) {
            evtList = eventList1;
        }

        // Numbers go on series 0, so they share the trace's renderer and are recreated whenever
        // the dataset is rebuilt.
        XYSeries series = dataset.getSeriesAt(0);
        XYSeriesRenderer seriesRenderer = (XYSeriesRenderer)renderer.getSeriesRendererAt(0);
        seriesRenderer.setAnnotationsColor(-65536);
        seriesRenderer.setAnnotationsTextSize(40);

        int cnt = 1;
        for (EventItemReal eventItem : evtList) {
            double xx = eventItem.getEventLocationKm();
            // All numbers sit at -5 dB, not on the trace.
            double yy = -5;
            // Numbered from 1 in list order, nudged 0.004 km left of each event.
            series.addAnnotation((cnt++) + "", xx - 0.004, yy);

        }
    }

    // progress bar part
    public void showProgressDialog(String title) {
        // Real-time frames never show the dialog or start the polling thread.
        if (realTimeMode == REAL_TIME_MODE) {
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(title);

        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog cannot be closed by touching outside; Back only ends the polling loop through
        // the key listener below.
        progressDialog.setCancelable(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                return;
            }
        });
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    m_dialogFlag = false;
                    return true;
                }
                return false;
            }
        });

        progressDialog.show();
        // Expected packets are the read length divided by 100: 50000 gives 500.
        int nReadCnt = pref.getReadLenEx() / 100;
        if (realTimeMode == REAL_TIME_MODE) {
            nReadCnt = pref.getReadLenEx() / 200;
        }
        // The indeterminate spinner shows until the second packet arrives.
        progress.setVisibility(View.VISIBLE);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);

        m_dialogFlag = false;
        mTimeoutFlag = false;

        int finalReadCnt = nReadCnt;
        String msgTitle = title;

        // Polls mySeq every 200 ms and turns the packet count into a percentage. On an
        // auto-parameter run it hands over to mainHandler once the auto flag is set. Once the loop
        // ends in SOR mode without a hand-off, it cancels the measurement and closes the dialog.
        Thread t = new Thread() {

            // Created with the Thread object, so it runs on the looper of the thread calling
            // showProgressDialog, which must have one.
            private Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Toast.makeText(getApplicationContext(), "Data is no more received", Toast.LENGTH_SHORT).show();
                    super.handleMessage(msg);
                }
            };

            public void run() {
                int preSeq = 0;
                boolean isReceiveComplete = true;
                int realTimeFileReceiveCnt = finalReadCnt;

                m_dialogFlag = true;
                while (m_dialogFlag) {
                    try {
                        sleep(200);
                        // Only a changed count updates the bar, so a stalled transfer leaves it
                        // where it is.
                        if (mySeq != preSeq) { // new packets arrived since last check
                            if (progressDialog != null) {
                                int value;
                                if (mySeq == 1) {
                                    value = 1;
                                } else {

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progress.setVisibility(View.GONE);
                                        }
                                    });

                                    // For example, 251 of 500 packets gives (251-1) × 100 / 500 =
                                    // 50%. A count of 0 (read length under 100) divides by zero in
                                    // float and caps at 100.
                                    value = Math.min(100, (int)((mySeq - 1) * 100f / realTimeFileReceiveCnt));
                                    // An early small count would round to 0, so at least 1% is
                                    // shown once data flows.
                                    if (mySeq != 0 && value <= 0) {
                                        value = 1;
                                    }
                                }
                                progressDialog.setProgress(value);

                                if (msgTitle.equalsIgnoreCase("Calculate Auto Param")) {
                                    // When the auto-receive flag is set, the dialog reopens as
                                    // "Auto Sor Mode" through MSG_AUTORECEIVED. Clearing
                                    // isReceiveComplete keeps the code after the loop from
                                    // cancelling that run.
                                    if (pref.getAutoReceiveFlag()) {
                                        isReceiveComplete = false;
                                        Message msg = mainHandler.obtainMessage();
                                        msg.what = MSG_AUTORECEIVED;
                                        msg.obj = null;
                                        m_dialogFlag = false;
                                        mainHandler.sendMessage(msg);
                                    }
                                }
                            }
                            preSeq = mySeq;
                        }
                    } catch (Exception e) {
                        // Any exception ends polling, and the code after the loop still runs.
                        e.printStackTrace();
                        break;
                    }
                }

                // Real-time frames are not cancelled when polling stops.
                if (realTimeMode != REAL_TIME_MODE && isReceiveComplete) {
                    cancel();
                    dismissProgressDialog();
                }

                if (mTimeoutFlag) {
                    handler.sendEmptyMessage(0);
                }
            }
        };
        t.start();

    }

    /**
     * Tells the device to stop, waits 200 ms, then empties the service's send queue and any
     * received bulk data. It blocks the calling thread for the pause and needs a bound service.
     */
    void cancel() {
        mBTService.sendSettingData(null, PacketManager.CMD_CANCEL); // stop measurement

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mBTService.packetManager.clearQueue();
        if (mBTService.packetManager.rxBigData != null) {
            mBTService.packetManager.rxBigData.clear();
        }
    }

    /**
     * Same as cancel with an 800 ms pause, used when stopping real-time.
     */
    void cancel_rt() {
        mBTService.sendSettingData(null, PacketManager.CMD_CANCEL); // stop measurement
        try {
            Thread.sleep(800);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mBTService.packetManager.clearQueue();
        if (mBTService.packetManager.rxBigData != null) {
            mBTService.packetManager.rxBigData.clear();
        }
    }

    private void dismissProgressDialog() {
        // Clearing the flag ends the polling loop within about 200 ms. The spinner is hidden
        // through runOnUiThread, so this can be called from the polling thread.
        m_dialogFlag = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.GONE);
            }
        });
    }

    // sends the data in 18-byte packets
    private synchronized void datasend(byte[] out) {
        // Sends the data in 18-byte chunks with a 10 ms pause after each full one. The remainder
        // goes last, empty when the length is a multiple of 18: 40 bytes go as 18, 18 and 4, and
        // 36 bytes as 18, 18 and 0. synchronized keeps two callers from interleaving chunks.
        int processedLength = 0;

        while (true) {
            int remain = out.length - processedLength;
            if (remain < 18) {
                byte[] copyOut = new byte[remain];
                System.arraycopy(out, processedLength, copyOut, 0, remain);
                mBTService.sendData(copyOut);
                return;
            }

            byte[] copyOut = new byte[18];
            System.arraycopy(out, processedLength, copyOut, 0, 18);
            processedLength = processedLength + 18;

            mBTService.sendData(copyOut);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Created with the activity, so its messages run on the main thread, where view updates are
     * allowed.
     */
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case IS_ERROR: // nothing

                break;

            case IS_NACK:
                // A NACK ends a single measurement by closing the dialog, or marks real-time as
                // stopped. In both cases the error toast follows and the settings controls become
                // clickable again.
                if (realTimeMode == SOR_MODE) {
                    dismissProgressDialog();
                } else {
                    realTimeSelectedBtn(mRealTimeRun = false);
                    btnMeasure.setEnabled(true);
                }
                Toast.makeText(context, R.string.error_wave, Toast.LENGTH_LONG).show();
                textChooseWavelength.setClickable(true);
                textDistanceSpan.setClickable(true);
                textPulseWidth.setClickable(true);
                textIOR.setClickable(true);
                textAverage.setClickable(true);
                textStartPos.setClickable(true);
                btnEvent.setClickable(true);
                btnPlus.setClickable(true);
                btnMinus.setClickable(true);
                btnPlusY.setClickable(true);
                btnMinusY.setClickable(true);
                textFileNo.setText("");
                break;

            case IS_COMPLETED:
                // Both modes open the saved file the same way; only the stored mode later decides
                // whether reports are written.
                String filename = (String)msg.obj;
                File file = new File(filename);
                String filename1 = file.getName();

                if (pref.getRealTimeMode() == SOR_MODE) {
                    if (filename1.contains("buffer")) {
                    }
                }

                if (pref.getRealTimeMode() == REAL_TIME_MODE) {
                    startOpenSorFileThread(filename);
                } else {
                    startOpenSorFileThread(filename);
                }
                break;

            // Closes the "Calculate Auto Param" dialog and opens a new one that polls for the
            // measurement that follows.
            case MSG_AUTORECEIVED: {
                dismissProgressDialog();
                showProgressDialog("Auto Sor Mode");
            }
                break;
            }
        }
    };

    /**
     * Repeats onTouchInterval while a view is held, once on press and then every
     * touchIntervalMills, but only while a bar is selected. On release it clears the arrow
     * highlight and redraws at full resolution.
     */
    public abstract class LongTouchIntervalListener implements View.OnTouchListener {
        private final long touchIntervalMills;
        /**
         * Press time in epoch milliseconds, or 0 after release, which the repeat check reads.
         */
        private long touchTime;
        private long time;

        private Handler handler = new Handler();

        /**
         * Calls onTouchInterval, then reposts itself while touchTime is non-zero.
         */
        private final Runnable touchInterval = new Runnable() {
            @Override
            public void run() {
                onTouchInterval();
                // An epoch time is always above 2000, so the repeat continues until ACTION_UP or
                // ACTION_CANCEL sets touchTime to 0.
                if (touchTime > 2000) {
                    handler.postDelayed(this, touchIntervalMills);
                }
            }
        };

        public LongTouchIntervalListener(long touchIntervalMills) {
            super();
            // A zero or negative interval would repost with no delay, so it is rejected.
            if (touchIntervalMills <= 0) {
                throw new IllegalArgumentException("Touch touch interval must be more than zero");
            }
            this.touchIntervalMills = touchIntervalMills;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (barAFlag || barBFlag) {
                    touchTime = System.currentTimeMillis();
                    handler.postDelayed(touchInterval, touchIntervalMills);
                    // One step fires at once; the posted Runnable takes over after the first
                    // interval.
                    onTouchInterval();
                } else {
                    Toast.makeText(context, getResources().getString(R.string.no_flag), Toast.LENGTH_SHORT).show();
                }
                // Consuming ACTION_DOWN makes the view send the matching UP or CANCEL here, and
                // the view's own click handling does not run.
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchTime = 0;
                // Removing the pending Runnable stops the repeat even if it was just about to run.
                handler.removeCallbacks(touchInterval);
                onTouchIntervalUp();
                return true;
            default:
                return false;
            }
        }

        public void onTouchIntervalUp() {
            selectArrow(false, false);
            leftArrow.getBackground().setAlpha(150);
            rightArrow.getBackground().setAlpha(150);

            // Arrow steps may use coarser resolution; on release the full trace is drawn again.
            updateChartView(aBarXValue, bBarXValue, 1);
            chartView.invalidate();
            seriesIndex = -1;
        }

        public abstract void onTouchInterval();
    }
}
