/*
 * Turns raw measurement bytes into a MeasureDataItem of x/y points plus up to eleven
 * EventSorFormat records, then saves them as a text list of y values or through SorWriteFramework.
 * The five-argument constructor parses at once. dataParser first reads preferences (auto-parameter
 * flag, distance span, start position, IOREx value) to derive how many leading trace samples to
 * skip and how far to shift event positions. It then decodes the samples and the 26-byte event
 * records. The save methods read measureData, which only that parsing path fills, and the static
 * makeEventData helpers build 6-byte number/item/value frames.
 */
package com.alnevex.otdrv3rt.makefile;

import android.content.Context;

import com.alnevex.otdrv3rt.common.CommonUtil;
import com.alnevex.otdrv3rt.common.LogUtil;
import com.alnevex.otdrv3rt.parser.MeasureDataItem;
import com.alnevex.otdrv3rt.preference.PrefManager;
import com.alnevex.otdrv3rt.sorWriteFramework.EssentialParam;
import com.alnevex.otdrv3rt.sorWriteFramework.EventSerial;
import com.alnevex.otdrv3rt.sorWriteFramework.EventSorFormat;
import com.alnevex.otdrv3rt.sorWriteFramework.SorWriteFramework;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class DataFileManager {
    /**
     * Each size doubles as a dataType code and as the bytes per sample; U32_DATA_SIZE and
     * FLOAT_DATA_SIZE are both 4, so dataType 4 takes the first branch in dataParser, which reads
     * little-endian floats.
     */
    private static final int U32_DATA_SIZE = 4;
    private static final int USHORT_DATA_SIZE = 2;
    private static final int UCHAR_DATA_SIZE = 1;
    private static final int FLOAT_DATA_SIZE = 4;

    /**
     * One event frame is 1 number byte, 1 item byte and a 4-byte value, 6 bytes in all, the layout
     * makeOneEventFrame emits.
     */
    private static final int EVENT_NUM_SIZE = 1;
    private static final int EVENT_ITEM_SIZE = 1;
    private static final int EVENT_VALUE_SIZE = 4;

    /**
     * Start position from preferences; dataParser divides it by fac and fac1 to get sample offsets
     * for events and for the trace.
     */
    private int launchPos;
    private byte[] parserDataBuf;
    private byte[] parserEventBuf;
    private byte[] parserAutoParamBuf;
    /**
     * Each array is 4 bytes long, but autoParamParsor copies only the first 2 bytes of its field
     * into it, leaving the upper two bytes zero.
     */
    private byte[] autoParam_samplingMhz;
    private byte[] autoParam_pulseWidthDiv5;
    private byte[] autoParam_avrageCount;
    private byte[] autoParam_readLen;
    private byte[] autoParam_eventThreshold10;

    public Context context;

    /**
     * Stays 4 for the one-argument constructor; the other constructor overwrites it before
     * parsing.
     */
    private int dataType = U32_DATA_SIZE;

    private MeasureDataItem measureData;

    private EventSerial[] measureEventArr = new EventSerial[MAX_EVENT_NO];
    /**
     * Indexed by event number 0 to 10; a slot stays null until a record with that number arrives,
     * and saveSorFile skips null slots.
     */
    private EventSorFormat[] measureEvent2Arr = new EventSorFormat[MAX_EVENT_NO];
    private boolean autoParamFlag = false;
    /**
     * Set from the distance span in dataParser; a span of 0 leaves it unchanged, which on a fresh
     * instance is 0, making fac1 infinite and samp_space_trace 0.
     */
    private double cc;
    private double fac;
    private double fac1;
    private double pulse_space;
    private double samp_space_event;
    private double samp_space_trace;
    /**
     * First sample index that dataParser keeps; samples before it never reach measureData.
     */
    private double startPos;
    /**
     * MIN_Y * -1, that is 50, is both the upper clamp for decoded samples and the value given to
     * all-0xFF sentinel samples.
     */
    private float MIN_Y = -50;

    PrefManager pref;

    /**
     * The length of measureEvent2Arr; saveSorFile walks indices 0 to 10 of it.
     */
    private static final int MAX_EVENT_NO = 11;// 0~10

    /**
     * Parses nothing, so measureData stays null and neither save method has data to read.
     */
    public DataFileManager(Context context) {
        this.pref = PrefManager.getInstance(context);
        this.context = context;
    }

    /**
     * Stores the buffers and dataType, then parses at once; parserDataBuf must be non-null, a null
     * parserEventBuf just yields no events, and with the auto-parameter preference on,
     * parserAutoParamBuf needs at least 18 bytes.
     */
    public DataFileManager(Context context, byte[] parserDataBuf, byte[] parserEventBuf, int dataType, byte[] parserAutoParamBuf) {
        this.pref = PrefManager.getInstance(context);
        this.context = context;
        this.dataType = dataType;
        this.parserDataBuf = parserDataBuf;
        this.parserEventBuf = parserEventBuf;
        this.parserAutoParamBuf = parserAutoParamBuf;
        dataParser();

    }

    private void dataParser_eventOld() {
        // Parsing Data to Float Value
        measureData = new MeasureDataItem();
        ArrayList<Float> arrX = new ArrayList<Float>();
        ArrayList<Float> arrY = new ArrayList<Float>();
        float fx, fy;

        if (dataType == USHORT_DATA_SIZE) {
            int size = this.parserDataBuf.length / USHORT_DATA_SIZE;
            for (int nIdx = 0; nIdx < size; nIdx++) {
                byte[] temp = new byte[2];
                byte[] temp_int = new byte[4];

                System.arraycopy(parserDataBuf, nIdx * USHORT_DATA_SIZE, temp, 0, USHORT_DATA_SIZE);
                temp_int[0] = temp[0];
                temp_int[1] = temp[1];
                temp_int[2] = 0;
                temp_int[3] = 0;

                fx = (float) (nIdx + 1);
                fy = (float) ByteBuffer.wrap(temp_int).order(ByteOrder.LITTLE_ENDIAN).getInt() * 0.001f;
                if (fy > MIN_Y * -1) {
                    fy = MIN_Y * -1;
                }

                if (temp[0] == (byte) 0xFF && temp[1] == (byte) 0xFF) {
                    fy = MIN_Y * -1;
                }

                Boolean bFlag = false;

                arrX.add(fx);
                arrY.add(fy);
            }

            measureData.setArrXValue(arrX);
            measureData.setArrYValue(arrY);

        } else if (dataType == FLOAT_DATA_SIZE) {
            int size = this.parserDataBuf.length / FLOAT_DATA_SIZE;
            for (int nIdx = 0; nIdx < size; nIdx++) {
                byte[] temp = new byte[4];
                System.arraycopy(parserDataBuf, nIdx * FLOAT_DATA_SIZE, temp, 0, FLOAT_DATA_SIZE);

                fx = (float) (nIdx + 1);
                fy = ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN).getFloat();

                if (temp[0] == (byte) 0xFF && temp[1] == (byte) 0xFF && temp[2] == (byte) 0xFF && temp[3] == (byte) 0xFF) {
                    fy = MIN_Y * -1;
                }

                Boolean bFlag = false;

                arrX.add(fx);
                arrY.add(fy);
            }

            measureData.setArrXValue(arrX);
            measureData.setArrYValue(arrY);
        }

        // Parsing Event Data
        if (parserAutoParamBuf == null) {
            return;
        }

        final int oneEvent_size_auto = 6;
        final int eventCnt = parserAutoParamBuf.length / oneEvent_size_auto;

        for (int nIdx = 0; nIdx < eventCnt; nIdx++) {
            byte[] bEventNum = new byte[EVENT_NUM_SIZE];
            byte[] bEventItem = new byte[EVENT_ITEM_SIZE];
            byte[] bEventValue = new byte[EVENT_VALUE_SIZE];

            System.arraycopy(parserEventBuf, nIdx * oneEvent_size_auto, bEventNum, 0, EVENT_NUM_SIZE);
            System.arraycopy(parserEventBuf, nIdx * oneEvent_size_auto + EVENT_ITEM_SIZE, bEventItem, 0, EVENT_ITEM_SIZE);
            System.arraycopy(parserEventBuf, nIdx * oneEvent_size_auto + EVENT_ITEM_SIZE + EVENT_NUM_SIZE, bEventValue, 0, EVENT_VALUE_SIZE);

            int eventNum = (int) bEventNum[0];
            int eventItem = (int) bEventItem[0];

            if (eventNum < 0 || eventNum >= measureEvent2Arr.length) {
                continue;
            }

            if (measureEvent2Arr[eventNum] == null) {
                measureEvent2Arr[eventNum] = new EventSorFormat();
            }
            measureEvent2Arr[eventNum].setEventValue(eventItem, bEventValue);
        }
    }

    private void dataParser() {
        // When the flag is on, the auto-parameter buffer is decoded into preferences before the
        // trace itself is parsed.
        autoParamFlag = pref.getAutoParamFlag();
        if (autoParamFlag == true)
            autoParamParsor(parserAutoParamBuf);

        // Picks cc by span band: below 20 gives 4, 20 to under 30 gives 2, 30 to under 100 gives
        // 1, and 100 or more gives 0.5; a span of 25, for example, sets cc to 2.
        float spanCC = pref.getDistanceSpanEx();
        if (spanCC != 0.0f) {
            if (spanCC < 20) {
                cc = 4;
            } else if (spanCC < 30) {
                cc = 2;
            } else if (spanCC < 100) {
                cc = 1;
            } else {
                cc = 0.5;
            }
        }
        launchPos = pref.getStartPos();

        // Both factors scale with 1 / IOREx and fac1 also carries cc, so samp_space_trace equals
        // samp_space_event * cc / 100; IOREx 1.5, launchPos 100 and cc 1 give fac ≈ 0.019986,
        // samp_space_event ≈ 5003.5 and samp_space_trace ≈ 50.03.
        fac = 0.0299792458 / pref.getIOREx();
        fac1 = 0.299792458 / pref.getIOREx();
        fac1 = fac1 / cc;

        samp_space_event = launchPos / fac;
        samp_space_trace = launchPos * 0.1 / fac1;

        // With a nonzero start position the trace is trimmed by samp_space_trace samples,
        // truncated to an int in the loops; in the example above the first kept index is 50.
        if (pref.getStartPos() == 0) startPos = 0;
        else startPos = samp_space_trace;

        // Parsing Data to Float Value
        measureData = new MeasureDataItem();
        // measureData is replaced on every parse; x values stay 1-based absolute sample numbers,
        // so a trace trimmed at index 50 starts at x = 51.
        ArrayList<Float> arrX = new ArrayList<Float>();
        ArrayList<Float> arrY = new ArrayList<Float>();
        float fx, fy;

        if (dataType == U32_DATA_SIZE) {

            // Only whole 4-byte samples count and trailing bytes are ignored; if startPos is at or
            // beyond size, the lists stay empty.
            int size = this.parserDataBuf.length / FLOAT_DATA_SIZE;
            for (int nIdx = (int) startPos; nIdx < size; nIdx++) {
                byte[] temp = new byte[4];
                System.arraycopy(parserDataBuf, nIdx * FLOAT_DATA_SIZE, temp, 0, FLOAT_DATA_SIZE);

                fx = (float) (nIdx + 1);
                fy = ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN).getFloat();

                // Four 0xFF bytes decode as a NaN float, so such samples are replaced by 50
                // instead.
                if (temp[0] == (byte) 0xFF && temp[1] == (byte) 0xFF && temp[2] == (byte) 0xFF && temp[3] == (byte) 0xFF) {
                    fy = MIN_Y * -1;
                }

                Boolean bFlag = false;

                arrX.add(fx);
                arrY.add(fy);
            }

            measureData.setArrXValue(arrX);
            measureData.setArrYValue(arrY);
        } else if (dataType == USHORT_DATA_SIZE) {
            // Each 2-byte sample is zero-extended into a little-endian int (0 to 65535) and scaled
            // by 0.001; bytes 0x10 0x27 give 10000, so y = 10.0, while any raw value above 50000
            // is clamped to 50.
            int size = this.parserDataBuf.length / USHORT_DATA_SIZE;
            for (int nIdx = (int) startPos; nIdx < size; nIdx++) {
                byte[] temp = new byte[2];
                byte[] temp_int = new byte[4];

                System.arraycopy(parserDataBuf, nIdx * USHORT_DATA_SIZE, temp, 0, USHORT_DATA_SIZE);
                temp_int[0] = temp[0];
                temp_int[1] = temp[1];
                temp_int[2] = 0;
                temp_int[3] = 0;

                fx = (float) (nIdx+1);
                fy = (float) ByteBuffer.wrap(temp_int).order(ByteOrder.LITTLE_ENDIAN).getInt() * 0.001f;
                if (fy > MIN_Y * -1) {
                    fy = MIN_Y * -1;
                }

                // 0xFFFF would decode to 65.535 and be clamped anyway; this check sets the same 50
                // explicitly.
                if (temp[0] == (byte) 0xFF && temp[1] == (byte) 0xFF) {
                    fy = MIN_Y * -1;
                }

                Boolean bFlag = false;

                arrX.add(fx);
                arrY.add(fy);
            }

            measureData.setArrXValue(arrX);
            measureData.setArrYValue(arrY);

        } else if (dataType == UCHAR_DATA_SIZE) {
            // Each byte lands in the low byte of a zero-filled int, so it reads unsigned (0 to
            // 255) before scaling by 0.23529412; 128 gives about 30.12, 255 gives 60, and every
            // byte above 212 ends at the clamp of 50.
            int size = this.parserDataBuf.length / UCHAR_DATA_SIZE;
            for (int nIdx = (int) startPos; nIdx < size; nIdx++) {
                byte[] temp = new byte[1];
                byte[] temp_int = new byte[4];

                System.arraycopy(parserDataBuf, nIdx * UCHAR_DATA_SIZE, temp, 0, UCHAR_DATA_SIZE);
                temp_int[0] = temp[0];
                temp_int[1] = 0;
                temp_int[2] = 0;
                temp_int[3] = 0;

                fx = (float) (nIdx + 1);
                fy = (float) ByteBuffer.wrap(temp_int).order(ByteOrder.LITTLE_ENDIAN).getInt() * 0.23529412f;
                if (fy > MIN_Y * -1) {
                    fy = MIN_Y * -1;
                }

                if (temp[0] == (byte) 0xFF) {
                    fy = MIN_Y * -1;
                }

                Boolean bFlag = false;

                arrX.add(fx);
                arrY.add(fy);
            }

            measureData.setArrXValue(arrX);
            measureData.setArrYValue(arrY);
        }

        // Parsing Event Data
        final int oneEvent_size = 26;
        // Each event record is 26 bytes: a 2-byte index, then six 4-byte fields (A, B, C
        // positions, reflectance, loss, type); a null buffer gives no events and a trailing
        // partial record is ignored.
        int eventCnt;

        if (parserEventBuf == null) {
            eventCnt = 0;
        } else {
            eventCnt = parserEventBuf.length / oneEvent_size;
        }

        for (int nIdx = 0; nIdx < eventCnt; nIdx++) {
            // Running byte offset inside the current record, advanced by each field's length in
            // read order.
            int i = 0;
            byte[] b_eventIdx = new byte[2];
            byte[] b_A100psec = new byte[4];
            byte[] b_B100psec = new byte[4];
            byte[] b_C100psec = new byte[4];
            byte[] b_reflectance = new byte[4];
            byte[] b_loss = new byte[4];
            byte[] b_type = new byte[4];


            System.arraycopy(parserEventBuf, nIdx * oneEvent_size + i, b_eventIdx, 0, b_eventIdx.length);
            i += b_eventIdx.length;
            System.arraycopy(parserEventBuf, nIdx * oneEvent_size + i,  b_A100psec, 0, b_A100psec.length);
            i += b_A100psec.length;
            System.arraycopy(parserEventBuf, nIdx * oneEvent_size +i, b_B100psec, 0, b_B100psec.length);
            i += b_B100psec.length;

            System.arraycopy(parserEventBuf, nIdx * oneEvent_size + i, b_C100psec, 0, b_C100psec.length);
            i += b_C100psec.length;

            System.arraycopy(parserEventBuf, nIdx * oneEvent_size + i, b_reflectance, 0, b_reflectance.length);
            i += b_reflectance.length;
            System.arraycopy(parserEventBuf, nIdx * oneEvent_size + i, b_loss, 0, b_loss.length);
            i += b_loss.length;
            System.arraycopy(parserEventBuf, nIdx * oneEvent_size + i, b_type, 0, b_type.length);
            i += b_type.length;

            short eventIdx = CommonUtil.getShort(b_eventIdx);
            int A100psec = CommonUtil.getInt(b_A100psec);
            int B100psec = CommonUtil.getInt(b_B100psec);
            int C100psec = CommonUtil.getInt(b_C100psec);
            float reflectance = CommonUtil.getFloat(b_reflectance);
            float loss = CommonUtil.getFloat(b_loss);
            int type = CommonUtil.getInt(b_type);

            // Positions are shifted back by the launch offset and truncated toward zero; A = 6000
            // with samp_space_event ≈ 5003.5 becomes 996.
            A100psec = (int) (A100psec - samp_space_event);
            B100psec = (int) (B100psec - samp_space_event);
            C100psec = (int) (C100psec - samp_space_event);

            // To Distance Value
            if (A100psec <= 0) {
                // An event at or before the launch point has all three positions zeroed, and the
                // check below then drops it, so only events with A above 0 are stored.
                A100psec = 0;
                B100psec = 0;
                C100psec = 0;
            }

            // Positions are re-encoded after the shift, while loss and reflectance go on as the
            // raw 4-byte fields received.
            byte[] b_A100psec1 = CommonUtil.convert4Byte(A100psec);
            byte[] b_B100psec1 = CommonUtil.convert4Byte(B100psec);
            byte[] b_C100psec1 = CommonUtil.convert4Byte(C100psec);

            if (A100psec <= 0 && B100psec == 0 && C100psec == 0) {
                continue;
            }

            int eventNum = eventIdx;

            // Any index outside 0 to 10, including -1, is dropped here or just below, which keeps
            // the array access in range.
            if (eventNum == -1) { // Not Set Event Number (예외처리. eventNum이 -1로 오는지는 확인안됨..)
                continue;
            }

            if (eventNum < 0 || eventNum >= measureEvent2Arr.length) {
                continue;
            }

            // Slots are created on first use; a later record with the same index writes the same
            // items again into that object.
            if (measureEvent2Arr[eventNum] == null) {
                measureEvent2Arr[eventNum] = new EventSorFormat();
            }

            // type-> 1 : REFLECTION ,  2 : LOSS ,
            // 3 : GAIN ,  4 : END OF FIBER ,  5 : LAUNCH
            String strCMT = "";
            // Types 1 to 5 pick the comment text and code string; any other type keeps an empty
            // comment and "1F9999".
            String strEC = "1F9999";

            switch (type) {
                case 1:
                    strCMT = "REF";
                    strEC = "1F9999";
                    break;
                case 2:
                    strCMT = "LOSS";
                    strEC = "0F9999";
                    break;
                case 3:
                    strCMT = "GAIN";
                    strEC = "0F9999";
                    break;
                case 4:
                    strCMT = "END";
                    strEC = "1E9999";
                    break;
                case 5:
                    strCMT = "LAUNCH";
                    strEC = "1F9999";
                    break;
            }

            // Items 1, 7 and 8 take the shifted A position, 9 and 10 take B, 11 takes C, 2 gets a
            // 2-byte zero, 3 loss, 4 reflectance, 5 the code string and 12 the comment.
            measureEvent2Arr[eventNum].setEventValue(1, b_A100psec1);
            measureEvent2Arr[eventNum].setEventValue(2, CommonUtil.convert2Byte(0));
            measureEvent2Arr[eventNum].setEventValue(3, b_loss);
            measureEvent2Arr[eventNum].setEventValue(4, b_reflectance);
            measureEvent2Arr[eventNum].setEventValue(5, CommonUtil.convertStringToByte(strEC));
            measureEvent2Arr[eventNum].setEventValue(7, b_A100psec1);
            measureEvent2Arr[eventNum].setEventValue(8, b_A100psec1);
            measureEvent2Arr[eventNum].setEventValue(9, b_B100psec1);
            measureEvent2Arr[eventNum].setEventValue(10, b_B100psec1);
            measureEvent2Arr[eventNum].setEventValue(11, b_C100psec1);
            measureEvent2Arr[eventNum].setEventValue(12, CommonUtil.convertStringToByte(strCMT));

            // Item 6 is "2P" only for type 5 (LAUNCH) and "LS" for every other type, unknown ones
            // included.
            if (type == 5) {
                measureEvent2Arr[eventNum].setEventValue(6, CommonUtil.convertStringToByte("2P"));
            } else {
                measureEvent2Arr[eventNum].setEventValue(6, CommonUtil.convertStringToByte("LS"));
            }

        }
    }

    /**
     * Fetches its own PrefManager from context and re-checks the flag, so calling it directly with
     * the flag off changes nothing.
     */
    public void autoParamParsor(byte[] autoParamBuf) {
        PrefManager pref = PrefManager.getInstance(this.context);

        autoParamFlag = pref.getAutoParamFlag();
        if (autoParamFlag == true) {
            //01. autoParam_samplingMhz
            autoParam_samplingMhz = new byte[4];
            autoParam_pulseWidthDiv5 = new byte[4];
            autoParam_avrageCount = new byte[4];
            autoParam_readLen = new byte[4];
            autoParam_eventThreshold10 = new byte[4];

            // Fields sit at a 4-byte stride (offsets 0, 4, 8, 12, 16) but only the first 2 bytes
            // of each are copied, so the buffer needs at least 18 bytes or arraycopy throws.
            int i = 0;
            System.arraycopy(autoParamBuf, i, autoParam_samplingMhz, 0, 2);
            i += 4;
            System.arraycopy(autoParamBuf, i, autoParam_pulseWidthDiv5, 0, 2);
            i += 4;
            System.arraycopy(autoParamBuf, i, autoParam_avrageCount, 0, 2);
            i += 4;
            System.arraycopy(autoParamBuf, i, autoParam_readLen, 0, 2);
            i += 4;
            System.arraycopy(autoParamBuf, i, autoParam_eventThreshold10, 0, 2);


            pref.setSamplingMhzEx(CommonUtil.convertByteArrayToInt(autoParam_samplingMhz));
            // The decoded pulse-width field is multiplied by 5 before storing, so a decoded 20 is
            // saved as 100.
            pref.setRealPulseWidth(CommonUtil.convertByteArrayToInt(autoParam_pulseWidthDiv5) * 5);
            pref.setReadLenEx(CommonUtil.convertByteArrayToInt(autoParam_readLen));
            // Set only after the three values above are stored.
            pref.setAutoReceiveFlag(true);
        }

    }

    /**
     * Writes one y value per line as text, creating the folder if missing and joining it to the
     * name with File.separator; measureData must already be parsed.
     */
    public void saveDataFile(String filePath, String mFileName) {
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdirs();
        }

        String m_strFolderPath = filePath;
        String m_strFullPath = null;

        ArrayList<Float> fData = measureData.getArrYValue();

        try {
            FileOutputStream outs = null;

            m_strFullPath = m_strFolderPath + File.separator + mFileName;
            outs = new FileOutputStream(m_strFullPath);
            for (int i = 0; i < fData.size(); i++) {
                float val = fData.get(i);
                // Float.toString gives "12.5" for 12.5f, and getBytes encodes it in the platform
                // default charset.
                outs.write(Float.toString(val).getBytes());
                outs.write("\n".getBytes());
            }
            outs.flush();
            outs.close();

            LogUtil.d("DataFileManager", "Content of StringBuffer written to File.");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the parameters from defaults, then preferences, then the y values, and passes events
     * in index order 0 to 10, keeping only non-null slots whose getSettingFlag is true.
     */
    public void saveSorFile(String filePath, String mFileName) {
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdirs();
        }

        ArrayList<Float> fData = measureData.getArrYValue();

        EssentialParam essentialParam = new EssentialParam();
        essentialParam.defaultParam();
        essentialParam.prefParam(context);
        essentialParam.setData(fData);


        SorWriteFramework sorWriteFramework = new SorWriteFramework(context);

        ArrayList<EventSorFormat> eventList = new ArrayList<EventSorFormat>();
        for (int i = 0; i < MAX_EVENT_NO; i++) {

            if ( measureEvent2Arr[i] != null &&  measureEvent2Arr[i].getSettingFlag() )
                eventList.add(measureEvent2Arr[i]);
        }

        // filePath and mFileName are joined directly here, unlike saveDataFile, so filePath must
        // end with a separator for the file to land inside the created folder.
        sorWriteFramework.writeFile2( filePath + mFileName, essentialParam, eventList, (byte)0x00);
    }

    /**
     * Builds five 6-byte frames, 30 bytes, for one event number; item 7 passes the int literal 1,
     * which selects the int overload, while the others use the float one.
     */
    public static ArrayList<Byte> makeEventData(byte byteEventNum) {
        ArrayList<Byte> rxEventData = new ArrayList<Byte>();

        ArrayList<Byte> oneEvent = makeOneEventFrame(byteEventNum, (byte) 1, 10.0f);
        rxEventData.addAll(oneEvent);
        oneEvent = makeOneEventFrame(byteEventNum, (byte) 2, 20.0f);
        rxEventData.addAll(oneEvent);

        oneEvent = makeOneEventFrame(byteEventNum, (byte) 4, 1.33f);
        rxEventData.addAll(oneEvent);

        oneEvent = makeOneEventFrame(byteEventNum, (byte) 7, 1);
        rxEventData.addAll(oneEvent);

        oneEvent = makeOneEventFrame(byteEventNum, (byte) 8, 1.0f);
        rxEventData.addAll(oneEvent);

        return rxEventData;
    }

    /**
     * Builds ten 6-byte frames, 60 bytes, for one event number, all through the int overload.
     */
    public static ArrayList<Byte> makeEventData2(byte byteEventNum) {
        ArrayList<Byte> rxEventData = new ArrayList<Byte>();

        ArrayList<Byte> oneEvent = makeOneEventFrame(byteEventNum, (byte) 1, 1000000);
        rxEventData.addAll(oneEvent);
        oneEvent = makeOneEventFrame(byteEventNum, (byte) 2, 0);
        rxEventData.addAll(oneEvent);
        oneEvent = makeOneEventFrame(byteEventNum, (byte) 3, 1330);
        rxEventData.addAll(oneEvent);
        oneEvent = makeOneEventFrame(byteEventNum, (byte) 4, 50000);
        rxEventData.addAll(oneEvent);
        oneEvent = makeOneEventFrame(byteEventNum, (byte) 7, 1045300);
        rxEventData.addAll(oneEvent);
        oneEvent = makeOneEventFrame(byteEventNum, (byte) 8, 1045300);
        rxEventData.addAll(oneEvent);
        oneEvent = makeOneEventFrame(byteEventNum, (byte) 9, 1050400);
        rxEventData.addAll(oneEvent);
        oneEvent = makeOneEventFrame(byteEventNum, (byte) 10, 1050400);
        rxEventData.addAll(oneEvent);
        oneEvent = makeOneEventFrame(byteEventNum, (byte) 11, 1045300);
        rxEventData.addAll(oneEvent);

        oneEvent = makeOneEventFrame(byteEventNum, (byte) 11, 1045300);
        rxEventData.addAll(oneEvent);

        return rxEventData;
    }

    /**
     * Frame layout is event number, item number, then the four bytes from CommonUtil.convert4Byte,
     * matching EVENT_NUM_SIZE, EVENT_ITEM_SIZE and EVENT_VALUE_SIZE.
     */
    private static ArrayList<Byte> makeOneEventFrame(byte evtNo, byte evtItem, int value) {
        ArrayList<Byte> oneFrame = new ArrayList<Byte>();

        oneFrame.add(evtNo);
        oneFrame.add(evtItem);
        byte[] bValues = CommonUtil.convert4Byte(value);
        for (int i = 0; i < bValues.length; i++) {
            oneFrame.add(bValues[i]);
        }

        return oneFrame;
    }

    /**
     * Same 6-entry layout as the int version; only the 4 value bytes come from the float overload
     * of convert4Byte.
     */
    private static ArrayList<Byte> makeOneEventFrame(byte evtNo, byte evtItem, float value) {
        ArrayList<Byte> oneFrame = new ArrayList<Byte>();

        oneFrame.add(evtNo);
        oneFrame.add(evtItem);
        byte[] bValues = CommonUtil.convert4Byte(value);
        for (int i = 0; i < bValues.length; i++) {
            oneFrame.add(bValues[i]);
        }

        return oneFrame;
    }
}
