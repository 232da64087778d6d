/*
 * Holds the parameters of one measurement in two groups, older display values and the "Ex" values,
 * each read and written through plain getters and setters. getString turns seven of the older
 * values into numbered text lines, and getBytes packs the distance span, pulse, IOR and other "Ex"
 * values, plus the older average time, into a fixed 36-byte block. The distance-span getter and
 * setter use the distanceEx field.
 */
package com.alnevex.otdrv3rt.view.measurement;

import com.alnevex.otdrv3rt.common.CommonUtil;

public class SetParams {
    /**
     * Defaults to empty, so an unset value still gives the line "0;" in getString.
     */
    private String pixDistance = "";

    private int dynamicRange = 0;
    private int pulse = 0;
    private int waveLength = 0;
    private int avrTime = 0;
    private int logCount = 0;
    private int fiberUnit = 0;

    private int fiberType;

    private float ior = 0.0f;
    private float rso = 0.0f;

    private int fiberEx = 0;
    private int waveLenEx = 0;
    /**
     * Left at the int default of 0 until set; no method here puts it into either output.
     */
    private int codeLenEx;
    private int txModeEx = 0;
    private int distanceEx = 0;
    private int distanceSpanEx = 0;
    private int pulseWidthEx = 0;
    private long samplingMhzEx = 0;
    private int averageEx = 0;
    private int readLenEx = 0;
    /**
     * Left at the int default of 0 until set; getBytes packs it into two bytes at offset 22.
     */
    private int eventThreshold10Ex;
    private float IOREx = 0f;

    public String getPixDistance() {
        return pixDistance;
    }

    public void setPixDistance(String pixDistance) {
        this.pixDistance = pixDistance;
    }

    public int getDynamicRange() {
        return dynamicRange;
    }

    public void setDynamicRange(int dynamicRange) {
        this.dynamicRange = dynamicRange;
    }

    public int getPulse() {
        return pulse;
    }

    /**
     * The only setter for pulse, which getPulse returns and getString writes as line "2;".
     */
    public void setPulseOld(int pulse) {
        this.pulse = pulse;
    }

    public int getWaveLength() {
        return waveLength;
    }

    public void setWaveLength(int waveLength) {
        this.waveLength = waveLength;
    }

    public int getAvrTime() {
        return avrTime;
    }

    public void setAvrTime(int avrTime) {
        this.avrTime = avrTime;
    }

    public int getLogCount() {
        return logCount;
    }

    public void setLogCount(int logCount) {
        this.logCount = logCount;
    }

    public int getFiberUnit() {
        return fiberUnit;
    }

    public void setFiberUnit(int fiberUnit) {
        this.fiberUnit = fiberUnit;
    }

    public float getIor() {
        return ior;
    }

    public void setIor(float ior) {
        this.ior = ior;
    }

    public float getRso() {
        return rso;
    }

    public void setRso(float rso) {
        this.rso = rso;
    }

    public int getFiberEx() {
        return fiberEx;
    }

    public void setFiberEx(int fiberEx) {
        this.fiberEx = fiberEx;
    }

    public int getWaveLenEx() {
        return waveLenEx;
    }

    public void setWaveLenEx(int waveLenEx) {
        this.waveLenEx = waveLenEx;
    }

    public int getCodeLenEx() {
        return codeLenEx;
    }

    public void setCodeLenEx(int codeLenEx) {
        this.codeLenEx = codeLenEx;
    }

    public int getTxModeEx() {
        return txModeEx;
    }

    public void setTxModeEx(int txModeEx) {
        this.txModeEx = txModeEx;
    }

    /**
     * Reads distanceEx, the same field setDistanceSpanEx writes, so this is the value getBytes
     * puts at offset 0.
     */
    public int getDistanceSpanEx() {
        return distanceEx;
    }

    public void setDistanceSpanEx(int distanceEx) {
        this.distanceEx = distanceEx;
    }

    public int getPulseWidthEx() {
        return pulseWidthEx;
    }

    public void setPulseWidthEx(int pulseWidthEx) {
        this.pulseWidthEx = pulseWidthEx;
    }

    public long getSamplingMhzEx() {
        return samplingMhzEx;
    }

    public void setSamplingMhzEx(long samplingMhzEx) {
        this.samplingMhzEx = samplingMhzEx;
    }

    public int getAverageEx() {
        return averageEx;
    }

    public void setAverageEx(int averageEx) {
        this.averageEx = averageEx;
    }

    public int getReadLenEx() {
        return readLenEx;
    }

    public void setReadLenEx(int readLenEx) {
        this.readLenEx = readLenEx;
    }

    public float getIOREx() {
        return IOREx;
    }

    public void setIOREx(float IOREx) {
        this.IOREx = IOREx;
    }

    public void setEventThreshold10Ex(int eventThreshold10Ex) {
        this.eventThreshold10Ex = eventThreshold10Ex;
    }

    public int getEventThreshold10Ex() {
        return eventThreshold10Ex;
    }

    /**
     * Each line is "index;value", indices 0 to 6 in a fixed order; with every field at its default
     * the result begins "0;\n1;0\n2;0\n".
     */
    public String getString() {
        String str = "0;" + getPixDistance() + "\n";
        str += "1;" + getDynamicRange() + "\n";
        str += "2;" + getPulse() + "\n";
        str += "3;" + getWaveLength() + "\n";
        str += "4;" + getAvrTime() + "\n";
        str += "5;" + getLogCount() + "\n";
        str += "6;" + getFiberUnit() + "\n";

        return str;
    }

    /**
     * Offsets 0, 4, 8, 12 and 16 take four bytes each, 20 and 22 take two each, and 24, 28 and 32
     * take four each, ending exactly at 36. Offset 4 holds avrTime from the older group, while
     * averageEx goes to 28.
     */
    public byte[] getBytes() {
        // 36-byte parameter block, fields copied at fixed offsets
        byte[] data = new byte[36];
        byte[] bDistanceSpan = CommonUtil.convert4Byte(getDistanceSpanEx());
        byte[] bTime = CommonUtil.convert4Byte(getAvrTime());
        byte[] bPulse = CommonUtil.convert4Byte(getPulseWidthEx());
        byte[] bIOR = CommonUtil.convert4Byte(getIOREx());
        byte[] bWaveLen = CommonUtil.convert4Byte(getWaveLenEx());
        byte[] bTxMode = CommonUtil.convert2Byte(getTxModeEx());
        byte[] bEventThreshold10 = CommonUtil.convert2Byte(getEventThreshold10Ex());
        byte[] bSamplingMhz = CommonUtil.convert4Byte(getSamplingMhzEx());
        byte[] bAverage = CommonUtil.convert4Byte(getAverageEx());
        byte[] bReadLen = CommonUtil.convert4Byte(getReadLenEx());

        // Each copy uses the converted array's own length, so the layout holds only if
        // convert4Byte yields 4 bytes and convert2Byte 2; a longer array would overwrite the next
        // field, and at offset 32 it would run past the 36-byte buffer and throw.
        System.arraycopy(bDistanceSpan, 0, data, 0, bDistanceSpan.length);
        System.arraycopy(bTime, 0, data, 4, bTime.length);
        System.arraycopy(bPulse, 0, data, 8, bPulse.length);
        System.arraycopy(bIOR, 0, data, 12, bIOR.length);
        System.arraycopy(bWaveLen, 0, data, 16, bWaveLen.length);
        System.arraycopy(bTxMode, 0, data, 20, bTxMode.length);
        System.arraycopy(bEventThreshold10, 0, data, 22, bEventThreshold10.length);
        System.arraycopy(bSamplingMhz, 0, data, 24, bSamplingMhz.length);
        System.arraycopy(bAverage, 0, data, 28, bAverage.length);
        System.arraycopy(bReadLen, 0, data, 32, bReadLen.length);

        return data;
    }
}
