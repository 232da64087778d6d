package com.alnevex.otdrv3rt.sorWriteFramework;

/** Element type of DataFileManager's unused event array. */
public class EventSerial {
}
