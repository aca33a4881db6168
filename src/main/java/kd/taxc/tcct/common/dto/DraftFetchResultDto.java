/*
 * Pairs the grid data produced by a fetch with the list of per-cell summaries it came from, so
 * that one return value can carry both. The constructor stores both references as given, and the
 * setters can swap either part later.
 */
package kd.taxc.tcct.common.dto;

import java.util.List;

import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public class DraftFetchResultDto {

    // 获取数据网格数据
    private DynamicRowModel dynamicRowModel;

    // 获取数据返回的原数据结构
    private List<RuleFetchCellSummaryDto> ruleFetchCellSummaryDto;

    /**
     * Neither argument is checked, so a null passed here is what the matching getter returns.
     */
    public DraftFetchResultDto(DynamicRowModel dynamicRowModel, List<RuleFetchCellSummaryDto> ruleFetchCellSummaryDto) {
        this.dynamicRowModel = dynamicRowModel;
        this.ruleFetchCellSummaryDto = ruleFetchCellSummaryDto;
    }

    public DynamicRowModel getDynamicRowModel() {
        return dynamicRowModel;
    }

    public void setDynamicRowModel(DynamicRowModel dynamicRowModel) {
        this.dynamicRowModel = dynamicRowModel;
    }

    public List<RuleFetchCellSummaryDto> getRuleFetchCellSummaryDto() {
        return ruleFetchCellSummaryDto;
    }

    public void setRuleFetchCellSummaryDto(List<RuleFetchCellSummaryDto> ruleFetchCellSummaryDto) {
        this.ruleFetchCellSummaryDto = ruleFetchCellSummaryDto;
    }
}
