/*
 * Builds an OTDR trace file as a chain of binary blocks and then stores a CRC in its last two
 * bytes. buildAndSave drives the whole path. SetScanParams fills the general, supplier,
 * fixed-parameter and checksum blocks from scan, trace and device data plus stored preferences.
 * SetEvents2 copies the key events, SetRawData scales the trace samples and calcBlockSize2 records
 * block sizes. The Write*Block methods then append Map, GenParams, SupParams, FxdParams,
 * KeyEvents, DataPts and Cksum to one stream, and WriteCheckSum reopens the finished file to patch
 * in the CRC. Results are short codes: 0 success, 2 open or read failure, 5 write failure, 6 for a
 * block size not yet computed.
 */
package com.alnevex.otdrv3rt.sorWriteFramework;

import android.content.Context;
import android.util.Log;

import com.alnevex.otdrv3rt.preference.PrefManager;
import com.alnevex.otdrv3rt.sor.CheckSum;
import com.alnevex.otdrv3rt.sor.DataPts;
import com.alnevex.otdrv3rt.sor.FxdParams;
import com.alnevex.otdrv3rt.sor.GenParams;
import com.alnevex.otdrv3rt.sor.KeyEvents;
import com.alnevex.otdrv3rt.sor.LnkParams;
import com.alnevex.otdrv3rt.sor.MapParams;
import com.alnevex.otdrv3rt.sor.SpecialParams;
import com.alnevex.otdrv3rt.sor.SupParams;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SorBuilder {
    /**
     * CKS_BLK_STR gives the id length used to size the Cksum map entry in WriteMapBlock; the Set
     * and Write methods assign the same id texts as literals.
     */
    private static final String CKS_BLK_STR = "Cksum";
    private static final String DPT_BLK_STR = "DataPts";
    private static final String EVT_BLK_STR = "KeyEvents";
    private static final String FXD_BLK_STR = "FxdParams";
    private static final String GEN_BLK_STR = "GenParams";
    private static final String LNK_BLK_STR = "LnkParams";
    private static final String MAP_BLK_STR = "Map";
    private static final String SPP_BLK_STR = "UserNamedplus";
    private static final String SUP_BLK_STR = "SupParams";

    /**
     * Byte sizes per block as recorded in the map. Gen, Sup, Fxd, KeyEvent and DataPts come from
     * calcBlockSize2, Cksum is computed in WriteMapBlock, and Map is the byte count WriteMapBlock
     * actually wrote. Until calcBlockSize2 runs they are zero, which makes WriteEvtBlock and
     * WriteDptBlock return 6.
     */
    private int m_sizeofCksum;
    private int m_sizeofDataPts;
    private int m_sizeofFxd;
    private int m_sizeofGen;
    private int m_sizeofKeyEvent;
    private int m_sizeofLnk;
    private int m_sizeofMap;
    private int m_sizeofSup;
    private int m_sizeofUser;

    private final Context context;
    public String justmeas;
    public String automeas;

    /**
     * Block models that the Set methods fill and the Write methods serialise. They are created
     * once in the constructor and reused across calls, which is why the Set methods clear their
     * lists before adding.
     */
    public CheckSum m_CksBlock;
    public DataPts m_DptBlock;
    /**
     * Holds the single scale-factor group for the data points. SetRawData also puts this same
     * object into m_DptBlock.FactorList, so the samples can be reached through either reference.
     */
    public DataPts.Dtp_ScaleFactor m_DptBlockInfo;
    public FxdParams m_FxdBlock;
    public GenParams m_GenBlock;
    public KeyEvents m_KeyEvtBlock;
    public LnkParams m_LnkBlock;
    /**
     * Scratch entry for WriteMapBlock, which replaces it with a new object for every map entry
     * because blockList keeps references. Reusing one object would leave every entry showing the
     * last name and size.
     */
    public MapParams.MapBlockInfo m_MapBlockInfo;
    public MapParams m_MapBlock;
    public SpecialParams m_SPPBlock;
    public SupParams m_SupBlock;

    /**
     * Starts with every block size at zero and a fresh block object for each block, so
     * WriteEvtBlock and WriteDptBlock return 6 until calcBlockSize2 has run. The context serves to
     * reach preferences in SetScanParams.
     */
    public SorBuilder(Context context) {
        this.m_sizeofMap = 0;
        this.m_sizeofGen = 0;
        this.m_sizeofSup = 0;
        this.m_sizeofFxd = 0;
        this.m_sizeofKeyEvent = 0;
        this.m_sizeofLnk = 0;
        this.m_sizeofDataPts = 0;
        this.m_sizeofUser = 0;
        this.m_sizeofCksum = 0;
        this.context = context;
        this.m_MapBlockInfo = new MapParams.MapBlockInfo();
        this.m_MapBlock = new MapParams();
        this.m_GenBlock = new GenParams();
        this.m_SupBlock = new SupParams();
        this.m_FxdBlock = new FxdParams();
        this.m_KeyEvtBlock = new KeyEvents();
        this.m_LnkBlock = new LnkParams();
        this.m_DptBlockInfo = new DataPts.Dtp_ScaleFactor();
        this.m_DptBlock = new DataPts();
        this.m_SPPBlock = new SpecialParams();
        this.m_CksBlock = new CheckSum();
    }

    /**
     * Fills GenParams, SupParams, FxdParams and the Cksum header from the scan settings, the
     * trace's point count and power offset, the device strings and the current preferences, and
     * writes the rounded auto range back into preferences. SetEvents_old reads the group index set
     * here, so that method needs this one to run first; buildAndSave calls it ahead of
     * calcBlockSize2 and the writes.
     */
    public void SetScanParams(ST_SCANPARAM stScanParam, ST_OTDRDATA_EVENT pstTraceDataEvent, ST_DEVICEPARAM pstDeviceParam) {
        int Pulse = stScanParam.PulseWidth;
        double Ior = stScanParam.IOR;
        int AvgTime = stScanParam.AvgTime;
        int Unit = stScanParam.Unit;
        int wl = stScanParam.WaveLength;
        int ChannelNUM = pstTraceDataEvent.lDataCount;
        double resolution = pstTraceDataEvent.dbDistance;
        this.m_MapBlock.MBID_blockId = "Map";
        this.m_GenBlock.PBID_blockUD = "GenParams";
        this.m_GenBlock.LC_languageCode_CharArr[0] = 'E';
        this.m_GenBlock.LC_languageCode_CharArr[1] = 'N';
        // The cable id stops at the length CppUtil.strlen gives for CableID, whereas the SupParams
        // strings below copy their whole char arrays, including any trailing chars.
        String sz_sn = new String(pstDeviceParam.CableID, 0, CppUtil.strlen(pstDeviceParam.CableID, 0));
        this.m_GenBlock.CID_cableId = sz_sn;
        GenParams genParams = this.m_GenBlock;
        // The fiber id is written as its decimal text, so 3 becomes "3".
        genParams.FID_fiberId = "" + pstDeviceParam.FiberID;
        this.m_GenBlock.FT_fiberType = 652;
        this.m_GenBlock.NW_nominalWavelength = (short) wl;
        this.m_GenBlock.OL_originalLocation = " ";
        this.m_GenBlock.TL_terminatingLocation = " ";
        this.m_GenBlock.CCD_cableCode = " ";
        this.m_GenBlock.CDF_currentDataFlag_CharArr[0] = ' ';
        this.m_GenBlock.CDF_currentDataFlag_CharArr[1] = ' ';
        this.m_GenBlock.UO_userOffset = 0;
        this.m_GenBlock.UOD_userOffsetDistance = 0;
        this.m_GenBlock.OP_operator = " ";
        this.m_GenBlock.CMT_comment = " ";
        this.m_SupBlock.SPID_blockId = "SupParams";
        this.m_SupBlock.SN_supplierName = String.copyValueOf(pstDeviceParam.BrandName);
        this.m_SupBlock.MFID_OTDRMainframeID = String.copyValueOf(pstDeviceParam.MFGID);
        this.m_SupBlock.OTDR_OTDRMainframeSN = String.copyValueOf(pstDeviceParam.MFGSN_debug);
        this.m_SupBlock.OMID_opticalModuleId = String.copyValueOf(pstDeviceParam.ModuleID);
        this.m_SupBlock.OMSN_opticalModuleSN = String.copyValueOf(pstDeviceParam.SN_debug);
        this.m_SupBlock.SR_softwareRevision = String.copyValueOf(pstDeviceParam.SoftwareRev);
        this.m_SupBlock.OT_other = String.copyValueOf(pstDeviceParam.Other);
        this.m_FxdBlock.FPID_blockId = "FxdParams";
        this.m_FxdBlock.DTS_dateTimeStamp = stScanParam.Timestamp;
        this.m_FxdBlock.UD_unitOfDistance_CharArr[0] = 'k';
        this.m_FxdBlock.UD_unitOfDistance_CharArr[1] = 'm';
        // The actual wavelength is ten times the nominal one, so 1550 becomes 15500; the short
        // cast keeps this in range only for wavelengths up to 3276.
        this.m_FxdBlock.AW_actualWavelength = (short) (wl * 10);
        this.m_FxdBlock.AO_acquitionOffset = 0;
        this.m_FxdBlock.AOD_acquitionOffsetDistance = stScanParam.XStartOffset;
        // One pulse width is recorded, and the pulse, data-spacing and point-count lists each
        // receive exactly one value, matching the single triple WriteFxdBlock iterates over.
        this.m_FxdBlock.TPW_totalNumOfPulseWidthsUsed = (short) 1;
        this.m_FxdBlock.PWU_pulseWidthsUsed.clear();
        this.m_FxdBlock.PWU_pulseWidthsUsed.add((short) Pulse);
        Log.d("CSOR", "pulse = " + Pulse);
        Log.d("CSOR", "m_FxdBlock.vtPulseWidthUsed.get(0) = " + this.m_FxdBlock.PWU_pulseWidthsUsed.get(0));
        PrefManager pref = PrefManager.getInstance(this.context);
        int intervaldistance = pstTraceDataEvent.lDataSpacing;
        float rangemm = pref.getDistanceSpanEx() * 1000.0f;
        double resolution1 = ((double) rangemm) / ((double) ChannelNUM);
        // Samples per second are twice the preference's MHz value. In fast mode a "1610" hardware
        // string takes precedence over the auto-parameter flag, which takes precedence over
        // decimation; decimation values other than 1, 5 or 10 leave the rate unchanged.
        float actualSamplingrate = (float) ((pref.getSamplingMhzEx() * 2L) * Math.pow(10.0d, 6.0d));
        if (pref.getFastMode() == 1) {
            if (pref.getOtdrHW().equals("1610")) {
                actualSamplingrate /= 8.0f;
            } else if (pref.getAutoParamFlag()) {
                actualSamplingrate /= 6.0f;
            } else if (pref.getDecim() == 1) {
                actualSamplingrate /= 1.0f;
            } else if (pref.getDecim() == 5) {
                actualSamplingrate /= 4.0f;
            } else if (pref.getDecim() == 10) {
                actualSamplingrate /= 6.0f;
            }
        }
        // Example: 100 MHz gives 200e6, and fast mode with decim 5 gives 50e6; one sample is 2e-8
        // s, 10000 samples 2e-4 s, stored rounded as 2,000,000 units of 100 ps. A zero rate makes
        // the time infinite and the rounding yields Integer.MAX_VALUE.
        float samplingTime_UnitSec = (float) (1.0d / ((double) actualSamplingrate));
        float time10000Samples_UnitSec = samplingTime_UnitSec * 10000.0f;
        int time10000Samples_Unit100psec = Math.round((float) (((double) time10000Samples_UnitSec) * Math.pow(10.0d, 10.0d)));
        this.m_FxdBlock.DS_dataSpacing.clear();
        this.m_FxdBlock.DS_dataSpacing.add(time10000Samples_Unit100psec);
        this.m_FxdBlock.NPPW_numOfDataPoints.clear();
        this.m_FxdBlock.NPPW_numOfDataPoints.add(ChannelNUM);
        // Stored as IOR times 100000, rounded: 1.4682 becomes 146820. SetEvents_old
        // divides by 10000 and then by 10 to get the index back.
        this.m_FxdBlock.GI_groupIndex = (int) Math.round(10000.0d * Ior * 10.0d);
        this.m_FxdBlock.BC_backscatterCoefficient = 820;
        this.m_FxdBlock.NAV_numOfAverage = pref.getAverageEx();
        // The average time is stored times ten, so 30 becomes 300, cast to short.
        this.m_FxdBlock.AT_averageTime = (short) (AvgTime * 10);
        double lenth = ((double) ChannelNUM) * resolution1;
        // AutoKm is read right after realDistanceKm() runs and rounded to a whole number held as a
        // double, so 4.6 becomes 5.0, which is saved to preferences as the text "5.0".
        this.m_FxdBlock.realDistanceKm();
        double temp = Math.round(this.m_FxdBlock.AutoKm);
        pref.setAutoKm(String.valueOf(temp));
        // Both range fields scale that whole number: 5 gives an acquisition range of 250000 and a
        // range distance of 500.
        this.m_FxdBlock.AR_acquisitionRange = ((int) temp) * 50000;
        this.m_FxdBlock.ARD_aquisitionRangeDistance = ((int) temp) * 100;
        this.m_FxdBlock.FPO_frontPanelOffset = 0;
        this.m_FxdBlock.NF_noiseFloorLevel = 0;
        this.m_FxdBlock.NFSF_noiseFloorScaleFactor = 0;
        // The power offset is cast to short, which keeps only the low 16 bits of larger values.
        this.m_FxdBlock.PO_powerOffsetFirstPoint = (short) pstTraceDataEvent.lPowerOffset;
        double ld = stScanParam.LossThrd;
        // Loss thresholds strictly between 0.1 and 9.9 are stored times 1000 and truncated, so
        // 0.25 becomes 250. Anything else, including 0.1 itself, falls back to 100.
        if (ld > 0.1d && ld < 9.9d) {
            this.m_FxdBlock.LT_lossThreshold = (short) (ld * 1000.0d);
        } else {
            this.m_FxdBlock.LT_lossThreshold = (short) 100;
        }
        // The reflection and end-of-fiber thresholds are truncated toward zero by the short cast,
        // so -45.8 becomes -45.
        this.m_FxdBlock.RT_reflectionThreshold = (short) stScanParam.RTLThrd;
        this.m_FxdBlock.ET_endOfFiberThreshold = (short) stScanParam.FBEndLossThrd;
        this.m_FxdBlock.TT_traceType_CharArr[0] = 'S';
        this.m_FxdBlock.TT_traceType_CharArr[1] = 'T';
        this.m_FxdBlock.WC_windowCoordinates_Arr[0] = 0;
        this.m_FxdBlock.WC_windowCoordinates_Arr[1] = 0;
        this.m_FxdBlock.WC_windowCoordinates_Arr[2] = 0;
        this.m_FxdBlock.WC_windowCoordinates_Arr[3] = 0;
        this.m_CksBlock.CBID_blockId = "Cksum";
        // The checksum starts at zero; WriteCksBlock writes it as a placeholder and WriteCheckSum
        // later overwrites the file's last two bytes.
        this.m_CksBlock.CSM_checkSum = 0;
    }

    /**
     * Builds the key events from the raw EventTable entries. It turns start and end sample indexes
     * into times with RangeToTime and scales losses and reflectance by 1000. It needs the group
     * index set by SetScanParams, and EventTable must hold non-null entries for the first
     * nEventCount slots, at most 200.
     */
    public void SetEvents_old(ST_OTDRDATA_EVENT pstTraceDataEvent) {
        this.m_KeyEvtBlock.KEID_blockId = "KeyEvents";
        this.m_KeyEvtBlock.TNKE_totalNumOfKeyEvents = pstTraceDataEvent.nEventCount;
        if (this.m_FxdBlock.PWU_pulseWidthsUsed.size() != 0) {
            short pulsewidth = this.m_FxdBlock.PWU_pulseWidthsUsed.get(0).shortValue();
        }
        // Recovers the index from the stored group index: 146820 divided by 10000 gives 14.682,
        // and dividing by 10 gives about 1.4682, in float precision.
        float ior = (1.0f * ((float) this.m_FxdBlock.GI_groupIndex)) / 10000.0f;
        double ior2 = ior / 10.0f;
        double dbdistance = pstTraceDataEvent.dbDistance;
        Log.d("dd", "SorBuilder dbDistance = " + dbdistance);
        this.m_KeyEvtBlock.keyEventList.clear();
        for (int i = 0; i < this.m_KeyEvtBlock.TNKE_totalNumOfKeyEvents; i++) {
            KeyEvents.KeyEventSubBlock eb = new KeyEvents.KeyEventSubBlock();
            eb.EN_eventNumber = (short) i;
            // An event at sample 500 with a spacing of 2.0 has range 1000, which RangeToTime turns
            // into 48967 at index 1.468.
            double value = pstTraceDataEvent.EventTable[i].nStart * dbdistance;
            int time = RangeToTime(value, ior2);
            Log.d("dd", "save sor - event time = " + time);
            int endtime = RangeToTime(pstTraceDataEvent.EventTable[i].nEnd * dbdistance, ior2);
            // Only the start time is raised from 0 to 1; the end time stays 0 when the event ends
            // at the origin.
            if (time == 0) {
                time = 1;
            }
            eb.EPT_evnetPropagationTime = time;
            // Attenuation, loss and reflectance are multiplied by 1000 and truncated toward zero,
            // so a loss of 0.2346 becomes 234 and a reflectance of -45.5 becomes -45500.
            eb.ACI_attenCoeffLeadInFiber = (short) (pstTraceDataEvent.EventTable[i].dfAttenuation * 1000.0d);
            eb.EL_eventLoss = (short) (pstTraceDataEvent.EventTable[i].dfTwoPtLoss * 1000.0d);
            eb.ER_eventReflectance = (int) (pstTraceDataEvent.EventTable[i].dfReflectance * 1000.0d);
            eb.EC_EventCode_CharArr[0] = pstTraceDataEvent.EventTable[i].EventCode[0];
            eb.EC_EventCode_CharArr[1] = pstTraceDataEvent.EventTable[i].EventCode[1];
            // The event code keeps the two chars from the table and fills positions 2 to 5 with
            // '9'.
            for (int l = 2; l < 6; l++) {
                eb.EC_EventCode_CharArr[l] = '9';
            }
            eb.LMT_LossMeasureTech_CharArr[0] = '2';
            eb.LMT_LossMeasureTech_CharArr[1] = 'P';
            // Markers 0, 1 and 4 take the start time, and markers 2 and 3 take the end time.
            eb.ML_MarkerLocation[0] = eb.EPT_evnetPropagationTime;
            eb.ML_MarkerLocation[1] = eb.EPT_evnetPropagationTime;
            eb.ML_MarkerLocation[2] = endtime;
            eb.ML_MarkerLocation[3] = endtime;
            eb.ML_MarkerLocation[4] = eb.EPT_evnetPropagationTime;
            eb.CMT_comment = " ";
            // The comment field carries the LSA loss times 1000 as decimal text, so 0.5 gives
            // "500".
            int losstemp = (int) (pstTraceDataEvent.EventTable[i].dfLSAloss * 1000.0d);
            eb.CMT_comment = "" + losstemp;
            this.m_KeyEvtBlock.keyEventList.add(eb);
        }
        double tloss = pstTraceDataEvent.fTotalLoss;
        // The end-to-end loss is stored times 1000 and truncated; the marker and return-loss
        // fields are zeroed.
        this.m_KeyEvtBlock.EEL_endToEndLoss = (int) (1000.0d * tloss);
        this.m_KeyEvtBlock.ELMP1_endToEndMarkerPosition = 0;
        this.m_KeyEvtBlock.ELMP2_endToEndMarkerPosition = 0;
        this.m_KeyEvtBlock.ORL_opticalReturnLoss = 0;
        this.m_KeyEvtBlock.RLMP1_opticalReturnLossMarkerPosition = 0;
        this.m_KeyEvtBlock.RLMP2_opticalReturnLossMarkerPosition = 0;
    }

    /**
     * Copies each event's prepared key-event sub-block from EventTable2 field by field and numbers
     * the events from 0, so the caller's times, codes, markers and comments pass through
     * unchanged. EventTable2 needs non-null entries for the first nEventCount slots. End-to-end
     * loss, return loss and their markers are left at zero, unlike SetEvents_old, which fills in
     * the end-to-end loss.
     */
    public void SetEvents2(ST_OTDRDATA_EVENT pstTraceDataEvent) {
        this.m_KeyEvtBlock.KEID_blockId = "KeyEvents";
        this.m_KeyEvtBlock.TNKE_totalNumOfKeyEvents = pstTraceDataEvent.nEventCount;
        // Clearing first keeps the list length equal to the TNKE count when the builder is reused,
        // since WriteEvtBlock writes the count but loops over the list.
        this.m_KeyEvtBlock.keyEventList.clear();
        for (int i = 0; i < this.m_KeyEvtBlock.TNKE_totalNumOfKeyEvents; i++) {
            KeyEvents.KeyEventSubBlock eb = new KeyEvents.KeyEventSubBlock();
            eb.EN_eventNumber = (short) i;
            EventSorFormat bd = pstTraceDataEvent.EventTable2[i].eventSorFormat;
            eb.EPT_evnetPropagationTime = bd.keyEventSubBlock.EPT_evnetPropagationTime;
            eb.ACI_attenCoeffLeadInFiber = bd.keyEventSubBlock.ACI_attenCoeffLeadInFiber;
            eb.EL_eventLoss = bd.keyEventSubBlock.EL_eventLoss;
            eb.ER_eventReflectance = bd.keyEventSubBlock.ER_eventReflectance;
            for (int l = 0; l < 6; l++) {
                eb.EC_EventCode_CharArr[l] = bd.keyEventSubBlock.EC_EventCode_CharArr[l];
            }
            eb.LMT_LossMeasureTech_CharArr[0] = bd.keyEventSubBlock.LMT_LossMeasureTech_CharArr[0];
            eb.LMT_LossMeasureTech_CharArr[1] = bd.keyEventSubBlock.LMT_LossMeasureTech_CharArr[1];
            eb.ML_MarkerLocation[0] = bd.keyEventSubBlock.ML1_markerLocations;
            eb.ML_MarkerLocation[1] = bd.keyEventSubBlock.ML2_markerLocations;
            eb.ML_MarkerLocation[2] = bd.keyEventSubBlock.ML3_markerLocations;
            eb.ML_MarkerLocation[3] = bd.keyEventSubBlock.ML4_markerLocations;
            eb.ML_MarkerLocation[4] = bd.keyEventSubBlock.ML5_markerLocations;
            eb.CMT_comment = bd.keyEventSubBlock.CMT_comment;
            this.m_KeyEvtBlock.keyEventList.add(eb);
        }
        this.m_KeyEvtBlock.EEL_endToEndLoss = 0;
        this.m_KeyEvtBlock.ELMP1_endToEndMarkerPosition = 0;
        this.m_KeyEvtBlock.ELMP2_endToEndMarkerPosition = 0;
        this.m_KeyEvtBlock.ORL_opticalReturnLoss = 0;
        this.m_KeyEvtBlock.RLMP1_opticalReturnLossMarkerPosition = 0;
        this.m_KeyEvtBlock.RLMP2_opticalReturnLossMarkerPosition = 0;
    }

    /**
     * Stores ChannelNUM samples from the start of the buffer as one scale-factor group with factor
     * 1000, each sample negated and scaled into a short. ChannelNUM must not exceed the buffer
     * length, and a count of 0 leaves an empty sample list with a point count of 0.
     */
    public void SetRawData(double[] pchReadDataBufferPtr, int ChannelNUM) {
        this.m_DptBlock.DPID_blockId = "DataPts";
        this.m_DptBlock.TNDP_totalNumberOfDataPoints = ChannelNUM;
        this.m_DptBlock.TSF_totalNumberOfScaleFactorUsed = (short) 1;
        DataPts.Dtp_ScaleFactor dtp_ScaleFactor = this.m_DptBlockInfo;
        dtp_ScaleFactor.TPS_totalDataPointsForScaleFactor = this.m_DptBlock.TNDP_totalNumberOfDataPoints;
        this.m_DptBlockInfo.SF_scaleFactor = 1000;
        int sf = -this.m_DptBlockInfo.SF_scaleFactor;
        byte step = 1;
        double[] pBuf = pchReadDataBufferPtr;
        int pBufCount = 0;
        this.m_DptBlockInfo.DSFList.clear();
        for (int i = 0; i < this.m_DptBlockInfo.TPS_totalDataPointsForScaleFactor; i++) {
            // Each point is multiplied by -1000 and rounded to short, so 3.5 becomes -3500.
            // Products outside the short range wrap, so 40.0 gives 25536.
            this.m_DptBlockInfo.DSFList.add(Short.valueOf((short) Math.round(((double) sf) * pBuf[pBufCount])));
            pBufCount += step;
        }
        // FactorList holds exactly one group, matching the scale-factor count of 1 set above.
        this.m_DptBlock.FactorList.clear();
        this.m_DptBlock.FactorList.add(this.m_DptBlockInfo);
    }

    /**
     * Builds the map block in a 256-byte buffer. It holds the id, revision 200, a size field and a
     * block count, then one name, revision and size triple per entry for GenParams, SupParams,
     * FxdParams, KeyEvents, DataPts and Cksum, in the order buildAndSave writes them. The sizes
     * come from calcBlockSize2, so that must run first. Returns 0, or 5 if the write fails.
     */
    public short WriteMapBlock(FileOutputStream sorFileptr) throws IOException {
        byte[] Buffer = new byte[256];
        this.m_MapBlock.MBID_blockId = "Map";
        this.m_MapBlock.MRN_revisionNo = 200;
        // The map size is the constant 102 rather than the final byte count, so changing the
        // entries or their names changes the real length without changing this field.
        this.m_MapBlock.MBS_SizeOfMap = 102;
        this.m_MapBlock.NB_numberOfBlocks = 7;
        this.m_MapBlock.blockList.clear();
        this.m_MapBlockInfo = new MapParams.MapBlockInfo();
        this.m_MapBlockInfo.BlockName = "GenParams";
        this.m_MapBlockInfo.Revision = 200;
        this.m_MapBlockInfo.SizeOfBlock = this.m_sizeofGen;
        this.m_MapBlock.blockList.add(this.m_MapBlockInfo);
        this.m_MapBlockInfo = new MapParams.MapBlockInfo();
        this.m_MapBlockInfo.BlockName = "SupParams";
        this.m_MapBlockInfo.Revision = 200;
        this.m_MapBlockInfo.SizeOfBlock = this.m_sizeofSup;
        this.m_MapBlock.blockList.add(this.m_MapBlockInfo);
        this.m_MapBlockInfo = new MapParams.MapBlockInfo();
        this.m_MapBlockInfo.BlockName = "FxdParams";
        this.m_MapBlockInfo.Revision = 200;
        this.m_MapBlockInfo.SizeOfBlock = this.m_sizeofFxd;
        this.m_MapBlock.blockList.add(this.m_MapBlockInfo);
        this.m_MapBlockInfo = new MapParams.MapBlockInfo();
        this.m_MapBlockInfo.BlockName = "KeyEvents";
        this.m_MapBlockInfo.Revision = 200;
        this.m_MapBlockInfo.SizeOfBlock = this.m_sizeofKeyEvent;
        this.m_MapBlock.blockList.add(this.m_MapBlockInfo);
        this.m_MapBlockInfo = new MapParams.MapBlockInfo();
        this.m_MapBlockInfo.BlockName = "DataPts";
        this.m_MapBlockInfo.Revision = 200;
        this.m_MapBlockInfo.SizeOfBlock = this.m_sizeofDataPts;
        this.m_MapBlock.blockList.add(this.m_MapBlockInfo);
        this.m_MapBlockInfo = new MapParams.MapBlockInfo();
        this.m_MapBlockInfo.BlockName = "Cksum";
        this.m_MapBlockInfo.Revision = 200;
        // The Cksum entry size is the whole block: its NUL-terminated id and the checksum field.
        this.m_sizeofCksum = CKS_BLK_STR.length() + 1 + CppUtil.sizeof(this.m_CksBlock.CSM_checkSum);
        this.m_MapBlockInfo.SizeOfBlock = this.m_sizeofCksum;
        this.m_MapBlock.blockList.add(this.m_MapBlockInfo);
        // Each memcpy returns the bytes it wrote, so every offset is the running total of the
        // fields before it; the same pattern holds in all the Write methods.
        int lSize = 0 + CppUtil.memcpy(Buffer, this.m_MapBlock.MBID_blockId, 0);
        int lSize2 = lSize + CppUtil.memcpy(Buffer, this.m_MapBlock.MRN_revisionNo, lSize);
        // The count covers the six entries plus the map itself, giving 7. It is set before the
        // count is copied and replaces the earlier 7 with the same value.
        this.m_MapBlock.NB_numberOfBlocks = (short) (this.m_MapBlock.blockList.size() + 1);
        int lSize3 = lSize2 + CppUtil.memcpy(Buffer, this.m_MapBlock.MBS_SizeOfMap, lSize2);
        int lSize4 = lSize3 + CppUtil.memcpy(Buffer, this.m_MapBlock.NB_numberOfBlocks, lSize3);
        for (int i = 0; i < this.m_MapBlock.blockList.size(); i++) {
            int lSize5 = lSize4 + CppUtil.memcpy(Buffer, this.m_MapBlock.blockList.get(i).BlockName, lSize4);
            int lSize6 = lSize5 + CppUtil.memcpy(Buffer, this.m_MapBlock.blockList.get(i).Revision, lSize5);
            lSize4 = lSize6 + CppUtil.memcpy(Buffer, this.m_MapBlock.blockList.get(i).SizeOfBlock, lSize6);
        }
        this.m_sizeofMap = lSize4;
        try {
            sorFileptr.write(Buffer, 0, lSize4);
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 5;
        }
    }

    /**
     * Serialises the general block's fields in their fixed order into a 1024-byte buffer and
     * writes the used prefix. Returns 0, or 5 if the write fails; the strings set in SetScanParams
     * must fit the buffer together.
     */
    public short WriteGenBlock(FileOutputStream sorFileptr) {
        byte[] Buffer = new byte[1024];
        int lSize = 0 + CppUtil.memcpy(Buffer, this.m_GenBlock.PBID_blockUD, 0);
        int lSize2 = lSize + CppUtil.memcpy(Buffer, this.m_GenBlock.LC_languageCode_CharArr, lSize);
        int lSize3 = lSize2 + CppUtil.memcpy(Buffer, this.m_GenBlock.CID_cableId, lSize2);
        int lSize4 = lSize3 + CppUtil.memcpy(Buffer, this.m_GenBlock.FID_fiberId, lSize3);
        int lSize5 = lSize4 + CppUtil.memcpy(Buffer, this.m_GenBlock.FT_fiberType, lSize4);
        int lSize6 = lSize5 + CppUtil.memcpy(Buffer, this.m_GenBlock.NW_nominalWavelength, lSize5);
        int lSize7 = lSize6 + CppUtil.memcpy(Buffer, this.m_GenBlock.OL_originalLocation, lSize6);
        int lSize8 = lSize7 + CppUtil.memcpy(Buffer, this.m_GenBlock.TL_terminatingLocation, lSize7);
        int lSize9 = lSize8 + CppUtil.memcpy(Buffer, this.m_GenBlock.CCD_cableCode, lSize8);
        int lSize10 = lSize9 + CppUtil.memcpy(Buffer, this.m_GenBlock.CDF_currentDataFlag_CharArr, lSize9);
        int lSize11 = lSize10 + CppUtil.memcpy(Buffer, this.m_GenBlock.UO_userOffset, lSize10);
        int lSize12 = lSize11 + CppUtil.memcpy(Buffer, this.m_GenBlock.UOD_userOffsetDistance, lSize11);
        int lSize13 = lSize12 + CppUtil.memcpy(Buffer, this.m_GenBlock.OP_operator, lSize12);
        int lSize14 = lSize13 + CppUtil.memcpy(Buffer, this.m_GenBlock.CMT_comment, lSize13);
        try {
            sorFileptr.write(Buffer, 0, lSize14);
            return 0;
        } catch (IOException e) {
            return 5;
        }
    }

    /**
     * Writes the block id and the seven supplier strings in order, like WriteGenBlock. Since these
     * strings are whole device char arrays, their combined size must fit the 1024-byte buffer.
     */
    public short WriteSupBlock(FileOutputStream sorFileptr) {
        byte[] Buffer = new byte[1024];
        int lSize = 0 + CppUtil.memcpy(Buffer, this.m_SupBlock.SPID_blockId, 0);
        int lSize2 = lSize + CppUtil.memcpy(Buffer, this.m_SupBlock.SN_supplierName, lSize);
        int lSize3 = lSize2 + CppUtil.memcpy(Buffer, this.m_SupBlock.MFID_OTDRMainframeID, lSize2);
        int lSize4 = lSize3 + CppUtil.memcpy(Buffer, this.m_SupBlock.OTDR_OTDRMainframeSN, lSize3);
        int lSize5 = lSize4 + CppUtil.memcpy(Buffer, this.m_SupBlock.OMID_opticalModuleId, lSize4);
        int lSize6 = lSize5 + CppUtil.memcpy(Buffer, this.m_SupBlock.OMSN_opticalModuleSN, lSize5);
        int lSize7 = lSize6 + CppUtil.memcpy(Buffer, this.m_SupBlock.SR_softwareRevision, lSize6);
        int lSize8 = lSize7 + CppUtil.memcpy(Buffer, this.m_SupBlock.OT_other, lSize7);
        try {
            sorFileptr.write(Buffer, 0, lSize8);
            return 0;
        } catch (IOException e) {
            return 5;
        }
    }

    /**
     * Writes the fixed parameters in order. Between the pulse count and the group index it writes
     * a pulse width, a data spacing and a point count for each pulse used, so the three lists need
     * at least TPW elements.
     */
    public short WriteFxdBlock(FileOutputStream sorFileptr) {
        byte[] Buffer = new byte[1024];
        int lSize = 0 + CppUtil.memcpy(Buffer, this.m_FxdBlock.FPID_blockId, 0);
        int lSize2 = lSize + CppUtil.memcpy(Buffer, this.m_FxdBlock.DTS_dateTimeStamp, lSize);
        int lSize3 = lSize2 + CppUtil.memcpy(Buffer, this.m_FxdBlock.UD_unitOfDistance_CharArr, lSize2);
        int lSize4 = lSize3 + CppUtil.memcpy(Buffer, this.m_FxdBlock.AW_actualWavelength, lSize3);
        int lSize5 = lSize4 + CppUtil.memcpy(Buffer, this.m_FxdBlock.AO_acquitionOffset, lSize4);
        int lSize6 = lSize5 + CppUtil.memcpy(Buffer, this.m_FxdBlock.AOD_acquitionOffsetDistance, lSize5);
        int lSize7 = lSize6 + CppUtil.memcpy(Buffer, this.m_FxdBlock.TPW_totalNumOfPulseWidthsUsed, lSize6);
        // With a count of zero or less, the else branch still writes the first triple, so the
        // lists must not be empty or get(0) throws IndexOutOfBoundsException.
        if (this.m_FxdBlock.TPW_totalNumOfPulseWidthsUsed > 0) {
            for (int i = 0; i < this.m_FxdBlock.TPW_totalNumOfPulseWidthsUsed; i++) {
                int lSize8 = lSize7 + CppUtil.memcpy(Buffer, this.m_FxdBlock.PWU_pulseWidthsUsed.get(i).shortValue(), lSize7);
                int lSize9 = lSize8 + CppUtil.memcpy(Buffer, this.m_FxdBlock.DS_dataSpacing.get(i).intValue(), lSize8);
                lSize7 = lSize9 + CppUtil.memcpy(Buffer, this.m_FxdBlock.NPPW_numOfDataPoints.get(i).intValue(), lSize9);
            }
        } else {
            int lSize10 = lSize7 + CppUtil.memcpy(Buffer, this.m_FxdBlock.PWU_pulseWidthsUsed.get(0).shortValue(), lSize7);
            int lSize11 = lSize10 + CppUtil.memcpy(Buffer, this.m_FxdBlock.DS_dataSpacing.get(0).intValue(), lSize10);
            lSize7 = lSize11 + CppUtil.memcpy(Buffer, this.m_FxdBlock.NPPW_numOfDataPoints.get(0).intValue(), lSize11);
        }
        int lSize12 = lSize7 + CppUtil.memcpy(Buffer, this.m_FxdBlock.GI_groupIndex, lSize7);
        int lSize13 = lSize12 + CppUtil.memcpy(Buffer, this.m_FxdBlock.BC_backscatterCoefficient, lSize12);
        int lSize14 = lSize13 + CppUtil.memcpy(Buffer, this.m_FxdBlock.NAV_numOfAverage, lSize13);
        int lSize15 = lSize14 + CppUtil.memcpy(Buffer, this.m_FxdBlock.AT_averageTime, lSize14);
        int lSize16 = lSize15 + CppUtil.memcpy(Buffer, this.m_FxdBlock.AR_acquisitionRange, lSize15);
        int lSize17 = lSize16 + CppUtil.memcpy(Buffer, this.m_FxdBlock.ARD_aquisitionRangeDistance, lSize16);
        int lSize18 = lSize17 + CppUtil.memcpy(Buffer, this.m_FxdBlock.FPO_frontPanelOffset, lSize17);
        int lSize19 = lSize18 + CppUtil.memcpy(Buffer, this.m_FxdBlock.NF_noiseFloorLevel, lSize18);
        int lSize20 = lSize19 + CppUtil.memcpy(Buffer, this.m_FxdBlock.NFSF_noiseFloorScaleFactor, lSize19);
        int lSize21 = lSize20 + CppUtil.memcpy(Buffer, this.m_FxdBlock.PO_powerOffsetFirstPoint, lSize20);
        int lSize22 = lSize21 + CppUtil.memcpy(Buffer, this.m_FxdBlock.LT_lossThreshold, lSize21);
        int lSize23 = lSize22 + CppUtil.memcpy(Buffer, this.m_FxdBlock.RT_reflectionThreshold, lSize22);
        int lSize24 = lSize23 + CppUtil.memcpy(Buffer, this.m_FxdBlock.ET_endOfFiberThreshold, lSize23);
        int lSize25 = lSize24 + CppUtil.memcpy(Buffer, this.m_FxdBlock.TT_traceType_CharArr, lSize24);
        // All four window coordinates are written one after another.
        for (int i2 = 0; i2 < this.m_FxdBlock.WC_windowCoordinates_Arr.length; i2++) {
            lSize25 += CppUtil.memcpy(Buffer, this.m_FxdBlock.WC_windowCoordinates_Arr[i2], lSize25);
        }
        try {
            sorFileptr.write(Buffer, 0, lSize25);
            return 0;
        } catch (IOException e) {
            return 5;
        }
    }

    /**
     * Writes the key-event block into a buffer sized exactly by m_sizeofKeyEvent, so
     * calcBlockSize2 must have run after the events were set. Without that call the size is 0 and
     * 6 is returned. The block holds one entry per list element, written after the TNKE header.
     */
    public short WriteEvtBlock(FileOutputStream sorFileptr) {
        if (this.m_sizeofKeyEvent <= 0) {
            return 6;
        }
        byte[] Buffer = new byte[this.m_sizeofKeyEvent];
        int lSize = 0 + CppUtil.memcpy(Buffer, this.m_KeyEvtBlock.KEID_blockId, 0);
        int lSize2 = lSize + CppUtil.memcpy(Buffer, this.m_KeyEvtBlock.TNKE_totalNumOfKeyEvents, lSize);
        for (int i = 0; i < this.m_KeyEvtBlock.keyEventList.size(); i++) {
            int lSize3 = lSize2 + CppUtil.memcpy(Buffer, this.m_KeyEvtBlock.keyEventList.get(i).EN_eventNumber, lSize2);
            int lSize4 = lSize3 + CppUtil.memcpy(Buffer, this.m_KeyEvtBlock.keyEventList.get(i).EPT_evnetPropagationTime, lSize3);
            int lSize5 = lSize4 + CppUtil.memcpy(Buffer, this.m_KeyEvtBlock.keyEventList.get(i).ACI_attenCoeffLeadInFiber, lSize4);
            int lSize6 = lSize5 + CppUtil.memcpy(Buffer, this.m_KeyEvtBlock.keyEventList.get(i).EL_eventLoss, lSize5);
            int lSize7 = lSize6 + CppUtil.memcpy(Buffer, this.m_KeyEvtBlock.keyEventList.get(i).ER_eventReflectance, lSize6);
            int lSize8 = lSize7 + CppUtil.memcpy(Buffer, this.m_KeyEvtBlock.keyEventList.get(i).EC_EventCode_CharArr, lSize7);
            int lSize9 = lSize8 + CppUtil.memcpy(Buffer, this.m_KeyEvtBlock.keyEventList.get(i).LMT_LossMeasureTech_CharArr, lSize8);
            // Each event carries five marker positions.
            for (int i2 = 0; i2 < this.m_KeyEvtBlock.keyEventList.get(i).ML_MarkerLocation.length; i2++) {
                lSize9 += CppUtil.memcpy(Buffer, this.m_KeyEvtBlock.keyEventList.get(i).ML_MarkerLocation[i2], lSize9);
            }
            lSize2 = lSize9 + CppUtil.memcpy(Buffer, this.m_KeyEvtBlock.keyEventList.get(i).CMT_comment, lSize9);
        }
        int lSize10 = lSize2 + CppUtil.memcpy(Buffer, this.m_KeyEvtBlock.EEL_endToEndLoss, lSize2);
        int lSize11 = lSize10 + CppUtil.memcpy(Buffer, this.m_KeyEvtBlock.ELMP1_endToEndMarkerPosition, lSize10);
        int lSize12 = lSize11 + CppUtil.memcpy(Buffer, this.m_KeyEvtBlock.ELMP2_endToEndMarkerPosition, lSize11);
        int lSize13 = lSize12 + CppUtil.memcpy(Buffer, this.m_KeyEvtBlock.ORL_opticalReturnLoss, lSize12);
        int lSize14 = lSize13 + CppUtil.memcpy(Buffer, this.m_KeyEvtBlock.RLMP1_opticalReturnLossMarkerPosition, lSize13);
        int lSize15 = lSize14 + CppUtil.memcpy(Buffer, this.m_KeyEvtBlock.RLMP2_opticalReturnLossMarkerPosition, lSize14);
        try {
            sorFileptr.write(Buffer, 0, lSize15);
            return 0;
        } catch (IOException e) {
            return 5;
        }
    }

    /**
     * Writes the data-point header and each scale-factor group with its samples into a buffer of
     * m_sizeofDataPts bytes, and returns 6 when that size is not positive.
     */
    public short WriteDptBlock(FileOutputStream sorFileptr) {
        if (this.m_sizeofDataPts <= 0) {
            return 6;
        }
        byte[] Buffer = new byte[this.m_sizeofDataPts];
        int lSize = 0 + CppUtil.memcpy(Buffer, this.m_DptBlock.DPID_blockId, 0);
        int lSize2 = lSize + CppUtil.memcpy(Buffer, this.m_DptBlock.TNDP_totalNumberOfDataPoints, lSize);
        int lSize3 = lSize2 + CppUtil.memcpy(Buffer, this.m_DptBlock.TSF_totalNumberOfScaleFactorUsed, lSize2);
        for (int i = 0; i < this.m_DptBlock.FactorList.size(); i++) {
            int lSize4 = lSize3 + CppUtil.memcpy(Buffer, this.m_DptBlock.FactorList.get(i).TPS_totalDataPointsForScaleFactor, lSize3);
            int lSize5 = lSize4 + CppUtil.memcpy(Buffer, this.m_DptBlock.FactorList.get(i).SF_scaleFactor, lSize4);
            // Samples are read from m_DptBlockInfo rather than the current FactorList entry; with
            // the single group SetRawData adds, these are the same object.
            for (int j = 0; j < this.m_DptBlockInfo.DSFList.size(); j++) {
                lSize5 += CppUtil.memcpy(Buffer, this.m_DptBlockInfo.DSFList.get(j).shortValue(), lSize5);
            }
            lSize3 = lSize5;
        }
        try {
            sorFileptr.write(Buffer, 0, lSize3);
            return 0;
        } catch (IOException e) {
            return 5;
        }
    }

    /**
     * Writes the Cksum id followed by a zero checksum as a placeholder, resetting the field to 0
     * first; WriteCheckSum fills in the real value after the file is closed.
     */
    public short WriteCksBlock(FileOutputStream sorFileptr) {
        byte[] Buffer = new byte[100];
        int lSize = 0 + CppUtil.memcpy(Buffer, this.m_CksBlock.CBID_blockId, 0);
        this.m_CksBlock.CSM_checkSum = 0;
        int lSize2 = lSize + CppUtil.memcpy(Buffer, this.m_CksBlock.CSM_checkSum, lSize);
        try {
            sorFileptr.write(Buffer, 0, lSize2);
            return 0;
        } catch (IOException e) {
            return 5;
        }
    }

    /**
     * Reads the finished file back, computes the CRC over every byte but the last two, copies it
     * over those two bytes and rewrites the file in full. Returns 0, 2 when the file can't be
     * read, and 5 when the rewrite fails.
     */
    public short WriteCheckSum(char[] szSorFileName) {
        // The buffer holds the whole file, which is read in full, checksummed and written back.
        byte[] SorBuf = new byte[(int) new File(new String(szSorFileName)).length()];
        try {
            int lSorLen = readBin(szSorFileName, SorBuf);
            // An empty file makes readBin return -1, which is reported as 2.
            if (lSorLen < 0) {
                return 2;
            }
            short CRCcheck = CalcCRCByBit(SorBuf, lSorLen - 2);
            CppUtil.memcpy(SorBuf, CRCcheck, lSorLen - 2);
            try {
                // Opening the path for output truncates the file, and the whole patched buffer is
                // written back.
                FileOutputStream sorFileptr = new FileOutputStream(new File(new String(szSorFileName)));
                sorFileptr.write(SorBuf, 0, lSorLen);
                sorFileptr.close();
                return 0;
            } catch (IOException e) {
                return 5;
            }
        } catch (IOException e2) {
            return 2;
        }
    }

    // CRC-16 with polynomial 0x1021, processed bit by bit (MSB first)
    public short CalcCRCByBit(byte[] buffer, int long_size) {
        // Starts from 0, and for each bit, highest first, shifts the register left and XORs 4129
        // (0x1021) when the bit shifted out was set. It XORs 4129 again when the data bit is set.
        // The two XORs cancel, so the polynomial applies only when those bits differ. A single
        // byte 0x80 gives 0x9188. A null buffer or a non-positive length returns 0.
        short wCRC = 0;
        if (buffer == null || long_size <= 0) {
            return 0;
        }
        int long_size2 = long_size;
        int i = 0;
        while (long_size2 != 0) {
            int cnt = long_size2 - 1;
            for (int mask = 128; mask != 0; mask /= 2) {
                // ANDing with -32768 tests bit 15 of the sign-extended register, and doubling then
                // casting to short drops the bit shifted out.
                if ((-32768 & wCRC) != 0) {
                    wCRC = (short) (wCRC * 2);
                    wCRC = (short) (wCRC ^ 4129);
                } else {
                    wCRC = (short) (wCRC * 2);
                }
                if ((buffer[i] & mask) != 0) {
                    wCRC = (short) (wCRC ^ 4129);
                }
            }
            i++;
            long_size2 = cnt;
        }
        return wCRC;
    }

    /**
     * Records each filled block's getSize() for the map and for the KeyEvents and DataPts buffers.
     * buildAndSave calls it after the Set methods; the Map and Cksum sizes are set in
     * WriteMapBlock instead.
     */
    public void calcBlockSize2() {
        this.m_sizeofGen = this.m_GenBlock.getSize();
        this.m_sizeofSup = this.m_SupBlock.getSize();
        this.m_sizeofFxd = this.m_FxdBlock.getSize();
        this.m_sizeofKeyEvent = this.m_KeyEvtBlock.getSize();
        this.m_sizeofDataPts = this.m_DptBlock.getSize();
    }

    /**
     * Reads exactly buff.length bytes from the file and returns that length, or -1 for an empty
     * buffer. A shorter file or a failure to open throws an IOException.
     */
    public static int readBin(char[] filePath, byte[] buff) throws IOException {
        DataInputStream input = new DataInputStream(new FileInputStream(new File(new String(filePath))));
        int length = buff.length > 0 ? buff.length : -1;
        input.readFully(buff);
        input.close();
        return length;
    }

    /**
     * Runs the fill steps, then opens the target file and writes the seven blocks in map order,
     * returning the first non-zero code. A failure to open returns 2, and any other IOException
     * returns 5.
     */
    public short buildAndSave(char[] szSorName, ST_SCANPARAM scanParam, ST_OTDRDATA_EVENT traceData, ST_DEVICEPARAM deviceParam) {
        SetScanParams(scanParam, traceData, deviceParam);
        SetEvents2(traceData);
        SetRawData(traceData.TraceDataBuf, traceData.lDataCount);
        calcBlockSize2();
        try (FileOutputStream sorFileptr = new FileOutputStream(new File(new String(szSorName)))) {
            short nRet2 = WriteMapBlock(sorFileptr);
            if (nRet2 != 0) {
                return nRet2;
            }
            short nRet3 = WriteGenBlock(sorFileptr);
            if (nRet3 != 0) {
                return nRet3;
            }
            short nRet4 = WriteSupBlock(sorFileptr);
            if (nRet4 != 0) {
                return nRet4;
            }
            short nRet5 = WriteFxdBlock(sorFileptr);
            if (nRet5 != 0) {
                return nRet5;
            }
            short nRet6 = WriteEvtBlock(sorFileptr);
            if (nRet6 != 0) {
                return nRet6;
            }
            short nRet7 = WriteDptBlock(sorFileptr);
            if (nRet7 != 0) {
                return nRet7;
            }
            short nRet8 = WriteCksBlock(sorFileptr);
            if (nRet8 != 0) {
                return nRet8;
            }
            // Closed before WriteCheckSum reopens the same path; the close at the end of the try
            // then has no effect on the already closed stream.
            sorFileptr.close();
            short nRet9 = WriteCheckSum(szSorName);
            if (nRet9 != 0) {
                return nRet9;
            }
            return 0;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return 2;
        } catch (IOException e2) {
            e2.printStackTrace();
            System.out.println("SaveSorFile IOException");
            return 5;
        }
    }

    /**
     * Divides range times index by 299792.458, the vacuum speed of light in km/s, and multiplies
     * by 1e7, so a range in metres gives time in 100 ps units. Range 1000 at index 1.468 gives
     * 48967, truncated toward zero.
     */
    public int RangeToTime(double range, double ior) {
        return (int) (((range * ior) * 1.0E7d) / 299792.458d);
    }

    /**
     * Device identity strings as char arrays, each defaulting to one char, so callers assign full
     * arrays. SetScanParams cuts CableID at its strlen and copies the SupParams sources whole.
     */
    public static class ST_DEVICEPARAM {
        public char[] BrandName = new char[1];
        public char[] CableID = new char[1];
        public int FiberID = 0;
        public char[] MFGID = new char[1];
        public char[] MFGSN_debug = new char[1];
        public char[] ModelName = new char[1];
        public char[] ModuleID = new char[1];
        public char[] ModuleSN = new char[1];
        public char[] Other = new char[1];
        public char[] SN_debug = new char[1];
        public char[] SoftwareRev = new char[1];
    }

    /**
     * One raw event as read by SetEvents_old. nStart and nEnd are sample indexes that get
     * multiplied by dbDistance, the losses and reflectance get scaled by 1000, and only the first
     * two EventCode chars are kept.
     */
    public static class ST_EVENT {
        public double[] l5Points = new double[5];
        public char[] EventCode = new char[6];
        public char[] LossMeasureTech = new char[2];
        public double dfAttenuation = 0.0d;
        public double dfLSAloss = 0.0d;
        public double dfPeak = 0.0d;
        public double dfReflectance = 0.0d;
        public double dfTwoPtLoss = 0.0d;
        public int nEnd = 0;
        public int nStart = 0;
        public int nType = 0;
    }

    /**
     * An event whose eventSorFormat already holds the key-event sub-block values that SetEvents2
     * copies.
     */
    public static class ST_EVENT2 {
        public char[] EventCode2 = new char[6];
        public EventSorFormat eventSorFormat = new EventSorFormat();
        public char[] LossMeasureTech2 = new char[2];
    }

    /**
     * Trace and event input. The event arrays start with 200 null slots, so nEventCount may not
     * exceed 200 and the slots used must be filled. Each instance allocates 1,200,000 sample
     * doubles, of which lDataCount are stored.
     */
    public static class ST_OTDRDATA_EVENT {
        public double dbDistance = 0.0d;
        public ST_EVENT[] EventTable = new ST_EVENT[200];
        public ST_EVENT2[] EventTable2 = new ST_EVENT2[200];
        public double[] TraceDataBuf = new double[1200000];
        public int lDataCount = 0;
        public int lDataSpacing = 0;
        public int lPowerOffset = 0;
        public short nEventCount = 0;
        public double fTotalLoss = 0.0d;
    }

    /**
     * Scan settings that SetScanParams reads, including the pulse width, index, average time,
     * wavelength, timestamp, start offset and thresholds.
     */
    public static class ST_SCANPARAM {
        public double FBEndLossThrd = 0.0d;
        public double IOR = 0.0d;
        public double LossThrd = 0.0d;
        public double RTLThrd = 0.0d;
        public int ScanMode = 0;
        public int ScanRange_dataNum = 0;
        public int Timestamp = 0;
        public int Unit = 0;
        public int AvgTime = 0;
        public int PulseWidth = 0;
        public int WaveLength = 0;
        public int XStartOffset = 0;
        public int fiberType = 0;
        public boolean bIsAutoRange = false;
    }
}
