/*
 * Extends EngineModel by passing the org id and the start and end dates, all as strings, to its
 * constructor, and keeps a DraftDynamicRowDto alongside them so that the engine receives the draft
 * settings together with the period.
 */
package kd.taxc.tcct.common.dto;

import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public class TcctDraftEngineModel extends EngineModel {
	// 申报动态单据dto
	private DraftDynamicRowDto draftDynamicRowDTO;
	
	
	public TcctDraftEngineModel(String orgId, String startDate, String endDate, DraftDynamicRowDto draftDynamicRowDTO) {
		super(orgId, startDate, endDate);
		this.draftDynamicRowDTO = draftDynamicRowDTO;
	}


	public DraftDynamicRowDto getDraftDynamicRowDTO() {
		return draftDynamicRowDTO;
	}


	public void setDraftDynamicRowDTO(DraftDynamicRowDto draftDynamicRowDTO) {
		this.draftDynamicRowDTO = draftDynamicRowDTO;
	}
	
	
	
}
