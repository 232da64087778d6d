/*
 * Builds outgoing command frames, splits the incoming byte stream into frames, acknowledges each
 * frame, reassembles chunked payloads and passes finished results to a file writer or the
 * callback. Received bytes must go through three steps in order. push adds them to queue.
 * deleteSpecialCharacter moves them into pureQueue with escape pairs undone. getOneFrame cuts one
 * frame off pureQueue into the shared frameParsor. ackAndReceivePacket then echoes the header back
 * through onMakeAckData and routes the frame to a receive method that grows rxBigData, rxEventData
 * or rxAutoParam across CTRL_FIRST, CTRL_ING and CTRL_END frames. A .sor file is written only when
 * both the measurement buffer and the event buffer hold data; its name comes from preference
 * settings and the current time.
 */
package com.alnevex.otdrv3rt.parser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.alnevex.otdrv3rt.common.CommonUtil;
import com.alnevex.otdrv3rt.common.Const;
import com.alnevex.otdrv3rt.common.LogUtil;
import com.alnevex.otdrv3rt.makefile.DataFileManager;
import com.alnevex.otdrv3rt.preference.PrefManager;
import com.alnevex.otdrv3rt.sorWriteFramework.SorBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

public class PacketManager {
    private static final String TAG = "PacketManager";

    public static final byte STX = 0x7E;		// Start of Text ( 0x7E : 126 : '~' )
    /**
     * The header is 8 bytes: STX, SEQ, a two-byte LEN, CMD, ACK, CTRL and RSV, with payload from
     * POS_DATA. MIN_PACKET_SIZE of 9 is a header plus ETX with no payload, which is the size of an
     * ack frame.
     */
    public static final int OVERHEAD_LENGTH   = 8;
    public static final int MIN_PACKET_SIZE   = (OVERHEAD_LENGTH + 1);
    public static final int POS_STX = 0;
    public static final int POS_SEQ = 1;
    public static final int POS_LEN = 2;
    public static final int POS_CMD = 4;
    public static final int POS_ACK = 5;
    public static final int POS_CTRL = 6;
    public static final int POS_RSV = 7;
    public static final int POS_DATA = 8;
    /**
     * ETX sits at index 32 of a 33-byte setting frame and at index 44 of the 45-byte frame that
     * sendDataToPacket builds. POS_ETX_RSP puts it at index 8 of the 9-byte ack frame.
     */
    public static final int POS_ETX_SET  = 32;
    public static final int POS_ETX_EXTENDED_SET  = 44;
    public static final int POS_ETX_RSP  = 8;
    public static final byte ETX = 0x7F;		// End of Text ( 0x7F : 127 )
    /**
     * PACKET_LENGTH is 33 (POS_ETX_SET + 1). DATA_LENGTH is the 24 bytes between POS_DATA and
     * POS_ETX_SET.
     */
    public static  int PACKET_LENGTH = POS_ETX_SET+1;
    public static  int DATA_LENGTH = 24;

    /**
     * CTRL values mark a frame's place in a chunked transfer. FIRST starts a new buffer, ING only
     * appends, END delivers the buffer, and ONE_TIME both starts and delivers.
     */
    public static final int CTRL_FIRST    = 0;
    public static final int CTRL_ING    = 1;
    public static final int CTRL_END    = 2;
    public static final int CTRL_ONE_TIME    = 3;

    /**
     * responseResultMsg treats TO_OTDR and TO_APP as success. A FAIL ack leads to onNack in
     * parsorAckRsv and to a toast in responseResultMsg.
     */
    public static final int ACK_TO_OTDR    = 0;
    public static final int ACK_TO_APP    = 1;
    public static final int ACK_FAIL    = 2;

    public static final int CMD_SETTING		= 0x01;

    public static final int PT_UNDEFINED = -1;
    public static final int PT_EVENT_SETTING = 1;


    /**
     * This shares the value 2 with CMD_MEASURE_DATA_RSP; ackAndReceivePacket tests this constant
     * first, so a packetType of 2 takes this branch.
     */
    public static final int PT_SND_MEASURE_CMD = 2;
    public static final int CMD_MEASURE_DATA_RSP		= 0x02;

    public static final int CMD_SETTING_EXTENDED		= 0x11;
    public static final int CMD_EVENT_DATA_RSP		= 0x22;		// event data
    public static final int CMD_MEASURE_DATA_RSP_EX		= 0x04;
    public static final int CMD_KEEP_ALIVE		= 0x03;

    public static final int CMD_SETTING_REAL_TIME		= 0x21;
    public static final int CMD_MEASURE_DATA_RSP_RT		= 0x06;

    public static final int CMD_AUTO_PARAM_RSP		= 0x55;

    public static final int CMD_DIAGNOSTIC		= 0x1D;
    public static final int CMD_DIAGNOSTIC_RSP		= 0x1E;
    public static final int CMD_CANCEL		= 0x99;

    /**
     * Counts bytes appended to rxBigData since the last FIRST or ONE_TIME measurement frame. The
     * diagnostic path fills the same list but does not touch this count.
     */
    long arraySize;


    private static final int LEN_MAX = 2038;

    // raw received bytes and bytes with escape sequences removed
    private LinkedList<Byte> queue;
    private LinkedList<Byte> pureQueue;

    /**
     * Set by receivePacketForData_platform and read later by saveCondition. An event frame that
     * completes the pair therefore saves with the type of the last data transfer.
     */
    private int dataType;

    private byte[] packet;

    /**
     * Every getOneFrame call overwrites this object, so the ack and receive calls must use it
     * before the next frame is parsed.
     */
    public FrameParsor frameParsor = new FrameParsor();
    /**
     * Alternates between 0 and 1 so that real-time saves switch between two buffer files.
     */
    private int bufferIdx = 0;

    /**
     * Holds measurement data, and the diagnostic path rebuilds and fills this same list.
     */
    public ArrayList<Byte> rxBigData;
    private ArrayList<Byte> rxEventData;
    private ArrayList<Byte> rxAutoParam;

    private Context context;

    private PacketCallback packetCallback;

    /**
     * Called from parsing code, so implementations receive data on whatever thread drives push and
     * getOneFrame.
     */
    public interface PacketCallback{
        public void onMakeAckData(byte[] rspPacket);
        public void onSaveCompleted(String saveFileName);
        public void onNack();
        public void onDiagnostic(ArrayList<Byte> data);
    }

    /**
     * Set by saveToFile on each save and mirrored into preferences.
     */
    private String datetime, date, time, automeas, justmeas, prefix, core ;
    public String filename;
    /**
     * Keeps the display name for the toasts after filename has been replaced by temp or a buffer
     * name.
     */
    private String filename1;
    private double autoSpan;
    /**
     * Parsed from the core preference only when it is non-empty; otherwise the previous value is
     * used, starting at 0.
     */
    private int coreInt;

    PrefManager pref = PrefManager.getInstance(context);


    private SorBuilder build;

    /**
     * rxBigData and rxEventData start as null, so saveCondition returns until FIRST or ONE_TIME
     * frames create both of them. rxAutoParam starts empty so that saveToFile can convert it even
     * before any auto-param frame arrives.
     */
    public PacketManager(Context context, PacketCallback packetCallback) {
        this.context = context;
        this.packetCallback = packetCallback;

        queue = new LinkedList<Byte>();
        pureQueue = new LinkedList<Byte>();

        rxAutoParam = new ArrayList<Byte>();

    }

    /**
     * On a success ack, RSV values 1 to 6 are stored as the wavelength setting and any other value
     * falls back to 1. ACK_FAIL raises onNack, and any other ack value is ignored.
     */
    public void parsorAckRsv(){
        PrefManager pref = PrefManager.getInstance(context);

        switch( frameParsor.ack){
            case PacketManager.ACK_TO_APP:
            case PacketManager.ACK_TO_OTDR:
                switch(frameParsor.rsv){
                    case 1: pref.setWaveLength(1); break;
                    case 2: pref.setWaveLength(2); break;
                    case 3: pref.setWaveLength(3); break;
                    case 4: pref.setWaveLength(4); break;
                    case 5: pref.setWaveLength(5); break;
                    case 6: pref.setWaveLength(6); break;
                    default: pref.setWaveLength(1); break;
                }
                break;
            case PacketManager.ACK_FAIL:
                packetCallback.onNack();
                break;
        }

    }

    public void setPacketCallback(PacketCallback packetCallback) {
        this.packetCallback = packetCallback;
    }

    /**
     * Always builds a 45-byte frame (ETX at index 44). sendData must fit the 36 bytes from
     * POS_DATA to the ETX slot: a 37th byte is overwritten by ETX and anything longer makes
     * arraycopy throw.
     */
    public byte[] sendDataToPacket(byte[] sendData, int cmd) {
        LogUtil.d(TAG, "Original sendData length     = " + sendData.length);
        int packetLength = POS_ETX_EXTENDED_SET+1;
        byte[] packet = new byte[packetLength];
        packet[0] = STX;        // STX

        packet[1] = 0x00;
        // LEN counts the whole unescaped frame, here 45, with the high slot left at 0.
        packet[2] = (byte)packet.length;
        packet[3] = 0x00;
        packet[4] = (byte)cmd;
        packet[5] = ACK_TO_OTDR;
        packet[6] = CTRL_ONE_TIME;

        byte eds = 0x0;
        if(PrefManager.getInstance(context).getFastMode() == 1) {
            eds = 0x1;
        }

        byte codedPulse = 0x0;
        // codedPulse is fixed at 0, so RSV ends up equal to eds: 1 in fast mode and 0 otherwise.
        packet[7] = (byte)((codedPulse << 4) | eds);

        System.arraycopy(sendData, 0, packet, POS_DATA, sendData.length);

        packet[POS_ETX_EXTENDED_SET] = ETX;
        // Escaping runs on the finished frame, so the sent array can be longer than 45 bytes; the
        // trailing 0x0D is appended after escaping.
        ArrayList<Byte> arrB = CommonUtil.specialCharacterAdd(packet);
        arrB.add((byte) 0x0D);

        packet = new byte[arrB.size()];
        for(int i = 0 ;i<arrB.size(); i++) {
            packet[i] = arrB.get(i);
        }

        return packet;
    }

    /**
     * Only appends raw bytes. Nothing is decoded until deleteSpecialCharacter runs.
     */
    public void push(byte[] buf){
        for(int i=0; i<buf.length; i++){
            queue.addLast(buf[i]);
        }
    }

    /**
     * Drains queue into pureQueue, replacing each 0x7D pair with one byte. Example: a queue of 7E
     * 7D D7 7D gives pureQueue 7E 7D, and the last 7D stays in queue so the next push can complete
     * its pair.
     */
    public void deleteSpecialCharacter(){
        int originSize = queue.size();
        for(int i=0; i<originSize; i++){
            Byte value = queue.peek();

            // ESC 문자열 '0x7D' 가 데이터의 맨 끝에 있을 경우 그냥 넘어감.
            if(i == originSize-1 && value == (byte) 0x7D)
                break;
            else
                queue.poll();
            
            // Maps A0 to 0A, D0 to 0D and D7 to 7D.
            if(value == (byte) 0x7D){
                byte porByte = queue.poll();
                if( porByte == (byte) 0xA0) pureQueue.addLast((byte) 0x0A);
                else if( porByte == (byte) 0xD0) pureQueue.addLast((byte) 0x0D);
                else if( porByte == (byte) 0xD7) pureQueue.addLast((byte) 0x7D);
                else {
                    // For any other follower the escape byte is dropped and the follower is kept
                    // as it is.
                    pureQueue.addLast(porByte);
                    LogUtil.d(TAG, "0x7D error occur 0x7d "+porByte);
                }
                // Counts the second byte of the pair, because the loop runs over the original
                // queue size.
                i++;
            } else {
                pureQueue.addLast(value);
            }

        }


    }

    public void clearQueue(){
        queue.clear();
        pureQueue.clear();
    }

    /**
     * Returns true only when a full frame ending in ETX was read into frameParsor. On false with
     * too few bytes nothing is consumed, although header fields in frameParsor may already be
     * overwritten.
     */
    public synchronized boolean getOneFrame(){
        byte value;

        int originSize = pureQueue.size();
        if (originSize < MIN_PACKET_SIZE)
            return false;

        for(int i = 0; i < originSize; ){
            // Bytes before STX are not removed here; they are dropped together with the frame by
            // the poll loop below.
            value = pureQueue.get(i++);
            int remainingSize = originSize - i;
            if (value == STX) {
                // STX!
                frameParsor.stx = value;
                if (remainingSize < OVERHEAD_LENGTH) // not enough for the header excluding STX
                    return false;
                // read ALL FIELD
                frameParsor.seq = pureQueue.get(i++);
                byte[] lenArr = new byte[2];
                lenArr[0] = pureQueue.get(i++);
                lenArr[1] = pureQueue.get(i++);
                frameParsor.len = CommonUtil.convertByteArrayToShort(lenArr);
                frameParsor.cmd = pureQueue.get(i++);
                frameParsor.ack = pureQueue.get(i++);
                frameParsor.ctrl = pureQueue.get(i++);
                frameParsor.rsv = pureQueue.get(i++);
                // LEN counts the whole frame, so after subtracting the header len is payload plus
                // ETX. Example: the 9-byte ack has LEN 9, so len becomes 1, no payload bytes are
                // read, and the next byte is read as ETX.
                frameParsor.len -= OVERHEAD_LENGTH;   // correct len as data region

                remainingSize = originSize - i;
                // Waits for more bytes without consuming anything, so a later call can parse the
                // same frame.
                if (remainingSize < frameParsor.len) {
                    return false;
                }

                // read DATA
                // clear first
                frameParsor.data.clear();
                try {
                    // Reads len-1 payload bytes, leaving the last counted byte for ETX.
                    for (int j = 0; j < frameParsor.len-1; j++)
                        frameParsor.data.addLast(pureQueue.get(i++));

                    // read ETX
                    frameParsor.etx = pureQueue.get(i++);
                }
                catch(IndexOutOfBoundsException e){
                    // If a read runs past the buffer, the bytes read so far are still dropped
                    // below and etx keeps whatever it held before.
                    Log.d("IndexOutOfBoundsExcept", "i=" +i+ ", size=" +originSize);
                }

                // 확보한 만큼 size 줄여줌.
                for (int x = 0; x < i; x++) {
                    // Drops everything up to the current index, including any bytes before STX, so
                    // a bad frame is discarded rather than retried.
                    pureQueue.poll();
                }

                // A frame whose closing byte is not ETX is still consumed, and false is returned.
                return (frameParsor.etx == ETX);
            } else { // not STX, go to the next
                // No STX in the whole buffer, so all of it is discarded.
                if (i >= originSize) {
                    pureQueue.clear();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Every frame is acknowledged first, even one not dispatched below.
     */
    public void ackAndReceivePacket(int packetType){

        ackPacket(frameParsor);

        // Only frames marked ACK_TO_APP carry data to gather. The packetType chosen by the caller
        // picks the dataType passed on: 2 maps to 0x04, 0x04 to 0x02, and 0x06 to 0x01.
        if(frameParsor.ack == ACK_TO_APP) {
            if(packetType == PT_SND_MEASURE_CMD)
                receivePacketForData_platform(frameParsor, CMD_MEASURE_DATA_RSP_EX);
            else if(packetType == CMD_MEASURE_DATA_RSP_EX)
                receivePacketForData_platform(frameParsor, CMD_MEASURE_DATA_RSP);
            else if(packetType == CMD_MEASURE_DATA_RSP_RT)
                receivePacketForData_platform(frameParsor, CMD_SETTING);
            else if(packetType == CMD_EVENT_DATA_RSP)
                receivePacketForEvent_Platform(frameParsor);
            else if(packetType == CMD_DIAGNOSTIC_RSP)
                receivePacketForDiag_platform(frameParsor);
            else if(packetType == CMD_AUTO_PARAM_RSP)
                receivePacketForAutoParam(frameParsor);
        }
    }

    public void receivePacketForData_platform(FrameParsor frameParsor, int dataType) {
        this.dataType = dataType;

        // A failing ack shows a toast and skips this frame's bytes.
        if (PacketManager.responseResultMsg(context, frameParsor.ack) != 0)
            return;
        // ctrl first : 버퍼를 새로 만든다.
        if (frameParsor.ctrl == PacketManager.CTRL_FIRST || frameParsor.ctrl == PacketManager.CTRL_ONE_TIME) {
            // Replaces the list object instead of clearing it, so a list already passed elsewhere
            // keeps its contents.
            arraySize = 0;
            rxBigData = new ArrayList<Byte>();
        }
        byte[] tempData = frameParsor.getDataWithoutLength(dataType);
        // 파싱된 데이터 바이트를 넣어줌.
        if(tempData != null)
            for (byte b : tempData) {
                // A CTRL_ING or END frame that arrives before any FIRST frame finds rxBigData
                // null, and its bytes are dropped.
                if(rxBigData != null) {
                    rxBigData.add(b);
                    arraySize++;
                }
            }
        // CTRL_END : 파일에 쓰러 가자.
        if (frameParsor.ctrl == PacketManager.CTRL_END || frameParsor.ctrl == PacketManager.CTRL_ONE_TIME) {
            // Whichever of data or event data finishes last triggers the save, because both paths
            // call saveCondition.
            saveCondition(rxBigData, rxEventData);
        }
    }

    void saveCondition(ArrayList<Byte> buff, ArrayList<Byte> buff2) {
        // saves only when both measurement data and event data were received
        if(buff2 == null || buff2.size() == 0) {
            return;
        }

        // The cmd of the frame being handled now selects the type. A measurement-response frame
        // saves as CMD_MEASURE_DATA_RSP_EX; extended, real-time and event frames save with the
        // stored dataType.
        if(buff != null && buff.size() != 0) {
            String saveFileName;
            if(frameParsor.cmd == CMD_MEASURE_DATA_RSP) {
                saveFileName = saveToFile(CommonUtil.convertToBytes(buff), CommonUtil.convertToBytes(buff2), CMD_MEASURE_DATA_RSP_EX);

                // callback to main activity with filename
                packetCallback.onSaveCompleted(saveFileName);
            }
            if(frameParsor.cmd == CMD_MEASURE_DATA_RSP_EX || frameParsor.cmd == CMD_MEASURE_DATA_RSP_RT || frameParsor.cmd == CMD_EVENT_DATA_RSP) {
                saveFileName = saveToFile(CommonUtil.convertToBytes(buff), CommonUtil.convertToBytes(buff2), dataType);

                // callback to main activity with filename
                packetCallback.onSaveCompleted(saveFileName);
            }


            // 전체 ctrl clear
            buff.clear();
            // Both shared buffers are emptied even when no cmd matched, so a later save needs both
            // transfers to be received again.
            buff2.clear();
        }
    }

    public void receivePacketForEvent(FrameParsor frameParsor) {
        if (PacketManager.responseResultMsg(context, frameParsor.ack) != 0)
            return;
        // ctrl first : 버퍼를 새로 만든다.
        if (frameParsor.ctrl == PacketManager.CTRL_FIRST || frameParsor.ctrl == PacketManager.CTRL_ONE_TIME) {
            rxEventData = new ArrayList<Byte>();
        }
        // Unlike the platform variant, this reads the payload through getDataWithoutLength with a
        // fixed type argument.
        byte[] tempData = frameParsor.getDataWithoutLength(4);
        // 파싱된 데이터 바이트를 넣어줌.
        if(tempData != null)
            for (byte b : tempData) {
                if(rxEventData != null)
                    rxEventData.add(b);
            }

        // CTRL_END : 파일에 쓰러 가자.
        if (frameParsor.ctrl == PacketManager.CTRL_END || frameParsor.ctrl == PacketManager.CTRL_ONE_TIME) {
            saveCondition(rxBigData, rxEventData);
        }
    }

    public void receivePacketForEvent_Platform(FrameParsor frameParsor) {
        if (PacketManager.responseResultMsg(context, frameParsor.ack) != 0)
            return;
        // ctrl first : 버퍼를 새로 만든다.
        if (frameParsor.ctrl == PacketManager.CTRL_FIRST || frameParsor.ctrl == PacketManager.CTRL_ONE_TIME) {
            rxEventData = new ArrayList<Byte>();
        }
        // The return value of getEventIdx is not used here; keep the call ahead of
        // getDataWithEventIdx.
        frameParsor.getEventIdx();
        byte[] tempData = frameParsor.getDataWithEventIdx();
        // 파싱된 데이터 바이트를 넣어줌.

        if(tempData != null)
            for (byte b : tempData) {
                if(rxEventData != null)
                    rxEventData.add(b);
            }

        // CTRL_END : 파일에 쓰러 가자.
        if (frameParsor.ctrl == PacketManager.CTRL_END || frameParsor.ctrl == PacketManager.CTRL_ONE_TIME) {
            saveCondition(rxBigData, rxEventData);
        }
    }

    public void receivePacketForDiag_platform(FrameParsor frameParsor) {
        if (PacketManager.responseResultMsg(context, frameParsor.ack) != 0)
            return;

        if (frameParsor.ctrl == PacketManager.CTRL_FIRST || frameParsor.ctrl == PacketManager.CTRL_ONE_TIME) {
            // Rebuilding rxBigData here discards any partially gathered measurement data.
            rxBigData = new ArrayList<Byte>();
        }
        byte[] tempData = frameParsor.getDiagData();

        if(tempData != null)
            for (byte b : tempData) {
                if(rxBigData != null)
                    rxBigData.add(b);
            }

        if (frameParsor.ctrl == PacketManager.CTRL_END || frameParsor.ctrl == PacketManager.CTRL_ONE_TIME) {
            // Hands over the live list; a later FIRST frame replaces the field rather than
            // changing this list.
            packetCallback.onDiagnostic(rxBigData);
        }
    }

    public void receivePacketForAutoParam(FrameParsor frameParsor) {
        if (PacketManager.responseResultMsg(context, frameParsor.ack) != 0)
            return;
        if (frameParsor.ctrl == PacketManager.CTRL_FIRST || frameParsor.ctrl == PacketManager.CTRL_ONE_TIME) {
            rxAutoParam = new ArrayList<Byte>();
        }
        byte[] tempData = frameParsor.getAutoParamData();
        if(tempData != null)
            for (byte b : tempData) {
                if(rxAutoParam != null)
                    rxAutoParam.add(b);
            }
        // The whole accumulated buffer is parsed again after every chunk, not only at CTRL_END.
        DataFileManager dfm = new DataFileManager(context);
        dfm.autoParamParsor(CommonUtil.convertToBytes(rxAutoParam));
    }

    /**
     * Returns BASIC_PATH plus the chosen name even when no branch below writes the file.
     */
    public String saveToFile(byte[] data_temp , byte[] event_temp, int type) {
        String strdateTime, starttime , endtime, stradate;
        Handler handler = new Handler(Looper.getMainLooper());
        PrefManager pref = PrefManager.getInstance(context);

        // A SOR save mode of 1 stores the file as temp.sor and shows the "Saved by User" toast.
        boolean isEXSorSaveMode = (pref.getSorSaveMode()==1);

        // Captures the current rxAutoParam bytes, so the latest auto parameters are passed along
        // with every saved file.
        DataFileManager dfm = new DataFileManager(context, data_temp, event_temp, type, CommonUtil.convertToBytes(rxAutoParam));

        // These patterns give the name part yyMMdd_HHmmss and the stored date and time strings.
        DateFormat sdFormat = new SimpleDateFormat("yyMMdd_HHmmss");
        DateFormat sdFormat1 = new SimpleDateFormat("yyyy/MM/dd");
        DateFormat sdFormat2 = new SimpleDateFormat("HH:mm:ss");
        Date strartDate = new Date();

        strdateTime = sdFormat.format(strartDate);
        stradate = sdFormat1.format(strartDate);
        starttime = sdFormat2.format(strartDate);

        datetime = strdateTime;
        date = stradate;
        time = starttime;

        // Example: prefix A, core 3, span 0 and prefix enabled give
        // A_3_<yyMMdd_HHmmss>_<wavelen>_<pulse>ns_Auto-span. With a 5 km span the suffix becomes
        // _<wavelen>_<pulse>ns_5km.
        automeas = "_"+pref.getWavelenString()+"_" + pref.getRealPulseWidth() + "ns" + "_Auto-span";	// Auto-span
        justmeas = "_"+ pref.getWavelenString()+"_" + pref.getRealPulseWidth() + "ns" +"_"+  pref.getDistanceSpanEx() + "km";
        prefix = pref.getPrefixSOR();
        core = pref.getCoreSOR();

        // A core value that is not numeric makes Integer.valueOf throw here.
        if(!core.equals(""))
            coreInt = Integer.valueOf(core);

        if(pref.getDistanceSpanEx() == 0) {
            if(pref.getPrefixChk()) {

                filename = prefix +"_"+coreInt+"_"+ datetime + automeas;
                filename1 = filename;
            } // ex) <prefix>_<core>_yyMMdd_HHmmss_<파장>_<펄스폭>ns_Auto-span
            else {

                filename = datetime + automeas;
                filename1 = filename;
            }
            pref.setDate(date);
            pref.setTime(time);
            pref.setDateTime(datetime);
            pref.setSORFileName(filename);

            if(!core.equals("")) {
                // The stored core number is raised by one after it is used in the name, so the
                // next file gets the next core.
                if ( pref.getSaveSOR() || pref.getRealTimeMode() != 1) { // 리얼타임 아님 또는 자동저장
                    coreInt = coreInt+1;
                    pref.setCoreSOR(String.valueOf(coreInt));
                }
            }
        }

        else {
            if(pref.getPrefixChk()) {
                filename = prefix +"_"+coreInt+"_"+ datetime + justmeas;
                filename1 = filename;
            }
            else {
                filename = datetime + justmeas;
                filename1 = filename;
            }
            pref.setDate(date);
            pref.setTime(time);
            pref.setDateTime(datetime);
            pref.setSORFileName(filename);

            if(!core.equals("")) {
                if (pref.getSaveSOR()||  pref.getRealTimeMode() != 1) {   // 리얼타임 아님 또는 자동저장
                    coreInt = coreInt+1;
                    pref.setCoreSOR(String.valueOf(coreInt));
                }
            }
        }

        // Both span branches give the same result: SOR save mode 1 replaces the name with temp.
        if(pref.getDistanceSpanEx() == 0) {
            if(isEXSorSaveMode)
                filename = "temp";
        }
        else {
            if(isEXSorSaveMode)
                filename = "temp";
        }

        // With autosave off the file is always written as temp.
        if (!(pref.getSaveSOR()))   // Autosave check
            filename = "temp";

        // 리얼타임 모드에서는 두 개의 버퍼 파일을 번갈아 사용함.
        if(pref.getRealTimeMode() == 1) {  // 리얼타임 확인
            // Real-time mode ignores SOR save mode, and each save switches between buffer1 and
            // buffer0, starting with buffer1.
            isEXSorSaveMode = false;
            bufferIdx = (bufferIdx + 1) % 2;
            filename = "buffer" + String.valueOf(bufferIdx);
        }

        // Both branches add the same extension.
        if (isEXSorSaveMode) {
            filename = filename + ".sor";
        } else {
            filename = filename + ".sor";
        }
        // In real-time mode the file is written silently; the posted task is empty.
        if (pref.getRealTimeMode() == 1 && isEXSorSaveMode == false) {
            dfm.saveSorFile(Const.BASIC_PATH, filename);
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                }
            });
        }

        else if(pref.getRealTimeMode() == 0 && pref.getSaveSOR() ) {
            // Toasts are posted to the main looper, so this method can run on a thread that cannot
            // show a Toast directly.
            if(isEXSorSaveMode == false) {

                dfm.saveSorFile(Const.BASIC_PATH, filename);
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(context, "Autosaved!!! \r\nFilename = " + filename1, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                dfm.saveSorFile(Const.BASIC_PATH, filename);
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(context, "Saved by User!!! \r\nFilename = " + filename1, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        else if(pref.getRealTimeMode() == 0 && pref.getSaveSOR() == false) {
            // With autosave off the measurement is still written, as temp.sor.
            dfm.saveSorFile(Const.BASIC_PATH, filename);
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(context, "SOR Save Mode is OFF", Toast.LENGTH_SHORT).show();
                }
            });
        }
        return Const.BASIC_PATH + filename;
    }

    /**
     * Sends the ack for the frame in frameParsor without any routing.
     */
    public void ackOnly(){
        ackPacket(frameParsor);
    }
    /**
     * Echoes the received header with LEN 9 and no payload. The frame is then escaped, ended with
     * 0x0D and handed to onMakeAckData for sending.
     */
    private void ackPacket(FrameParsor frameParsor) {
        byte[] packet = new byte[9] ;
        packet[0] = frameParsor.stx;
        packet[1] = frameParsor.seq;
        packet[2] = (byte)packet.length;
        packet[3] = 0x00;
        packet[4] = frameParsor.cmd;
        packet[5] = frameParsor.ack;
        packet[6] = frameParsor.ctrl;
        packet[7] = frameParsor.rsv;
        packet[8] = ETX;

        // packet size check
        packet[2] = (byte)packet.length;
        ArrayList<Byte> arrB = CommonUtil.specialCharacterAdd(packet);
        arrB.add((byte) 0x0D);

        packet = new byte[arrB.size()];
        for(int i = 0 ;i<arrB.size(); i++) {
            packet[i] = arrB.get(i);
        }
        packetCallback.onMakeAckData(packet);
    }

    /**
     * Returns 0 for either success ack and -1 otherwise, showing a toast for failure or for an
     * unknown value. Because it calls Toast directly, callers need a thread that can show one.
     */
    public static int responseResultMsg(Context context, int result) {
        switch (result) {
            case PacketManager.ACK_TO_OTDR:
            case PacketManager.ACK_TO_APP:
                // Success!!
                return 0;
            case PacketManager.ACK_FAIL:
                // Fail!!
                Toast.makeText(context, "Command 처리에 실패했습니다.(NACK : " + result + ")", Toast.LENGTH_SHORT).show();
                return -1;
            default:
                // ETC ACK..
                Toast.makeText(context, "정의되지 않은 ACK입니다.(ACK : " + result + ")", Toast.LENGTH_SHORT).show();
                return -1;
        }
    }

}
