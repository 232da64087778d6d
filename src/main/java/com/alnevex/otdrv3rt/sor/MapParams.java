/*
 * Plain holder for the SOR Map block header and, in blockList, one name, revision and byte size
 * per listed block.
 */
package com.alnevex.otdrv3rt.sor;

import java.util.ArrayList;

public class MapParams {
	public String MBID_blockId;
	public short MRN_revisionNo;
	public int MBS_SizeOfMap;
	public short NB_numberOfBlocks;
	public ArrayList<MapBlockInfo> blockList = new ArrayList<MapBlockInfo>();

	public static class MapBlockInfo {
		public String BlockName;
		public short Revision;
		public int SizeOfBlock;
	}
}
