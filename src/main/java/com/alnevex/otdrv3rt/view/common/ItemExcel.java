package com.alnevex.otdrv3rt.view.common;

/** Element type of the Excel export's settings rows. */
public class ItemExcel {
}
