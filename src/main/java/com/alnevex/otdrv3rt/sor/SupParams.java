/*
 * Holds the supplier block's strings, all starting empty except SPID_blockId, which starts null
 * and must be set before getSize.
 */
package com.alnevex.otdrv3rt.sor;

/** Supplier parameters, SOR revision 2. */
public class SupParams {
	public String SPID_blockId;
	public String SN_supplierName = "";
	public String MFID_OTDRMainframeID = "";
	public String OTDR_OTDRMainframeSN = "";
	public String OMID_opticalModuleId = "";
	public String OMSN_opticalModuleSN = "";
	public String SR_softwareRevision = "";
	public String OT_other = "";

	/**
	 * For example, SupParams as the id plus seven empty strings gives 10 + 7 = 17 bytes.
	 */
	public int getSize() {
		return Sizes.of(SPID_blockId, SN_supplierName, MFID_OTDRMainframeID, OTDR_OTDRMainframeSN,
				OMID_opticalModuleId, OMSN_opticalModuleSN, SR_softwareRevision, OT_other);
	}
}
