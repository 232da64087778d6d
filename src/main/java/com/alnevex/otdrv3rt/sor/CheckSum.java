/*
 * Holds the checksum block: its block id and a 16-bit checksum value.
 */
package com.alnevex.otdrv3rt.sor;

public class CheckSum {
	public String CBID_blockId;
	public short CSM_checkSum;
}
