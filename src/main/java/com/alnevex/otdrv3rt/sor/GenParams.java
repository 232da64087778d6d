/*
 * Holds the general-parameters block; its text fields start as empty strings rather than null, and
 * getSize sums their sizes with the fixed fields.
 */
package com.alnevex.otdrv3rt.sor;

/** General parameters, SOR revision 2. */
public class GenParams {
	public String PBID_blockUD;
	public char[] LC_languageCode_CharArr = new char[2];
	public String CID_cableId = "";
	public String FID_fiberId = "";
	public short FT_fiberType;
	public short NW_nominalWavelength;
	public String OL_originalLocation = "";
	public String TL_terminatingLocation = "";
	public String CCD_cableCode = "";
	public char[] CDF_currentDataFlag_CharArr = new char[2];
	public int UO_userOffset;
	public int UOD_userOffsetDistance;
	public String OP_operator = "";
	public String CMT_comment = "";

	public int getFT_fiberType() { return FT_fiberType; }
	public int getNW_nominalWavelength() { return NW_nominalWavelength; }

	/**
	 * Eight strings, then 2 bytes each for the language code, fibre type, nominal wavelength and
	 * current data flag, and 4 each for the user offset and its distance.
	 */
	public int getSize() {
		return Sizes.of(PBID_blockUD, CID_cableId, FID_fiberId, OL_originalLocation, TL_terminatingLocation,
				CCD_cableCode, OP_operator, CMT_comment) + 2 + 2 + 2 + 2 + 4 + 4;
	}
}
