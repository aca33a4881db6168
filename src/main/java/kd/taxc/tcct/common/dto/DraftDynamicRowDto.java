/*
 * Extends the draft settings with what a dynamic-row draft needs once rules have been fetched: the
 * template id, a data-status code, the per-cell fetch results, and two string-keyed maps, one of
 * field names and one of extraction rule objects. All three collections start empty rather than
 * null, so a reader can iterate them before any setter runs. The setters replace the whole
 * collection with the caller's object rather than merging into it.
 */
package kd.taxc.tcct.common.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;

public class DraftDynamicRowDto extends DraftDto {
    /**
     * Status codes are strings, so compare them with equals rather than ==.
     */
    public static String TEMPORARY = "0";// 临时
    public static String FINAL = "1";// 最终

    private Long templateId;
    private String dataStatus;//数据来源状态
    private List<RuleFetchCellSummaryDto> fetchCellSummaryList = new ArrayList<>(0);//数据提取结果集合
    private Map<String, List<String>> collNameMap = new HashMap<>(16);//附表填报字段属性
    private Map<String, List<DynamicObject>> ruleFetchMap = new HashMap<>(16);//附表数据提取模型规则

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(String dataStatus) {
        this.dataStatus = dataStatus;
    }

    public Map<String, List<String>> getCollNameMap() {
        return collNameMap;
    }

    public void setCollNameMap(Map<String, List<String>> collNameMap) {
        this.collNameMap = collNameMap;
    }

    public Map<String, List<DynamicObject>> getRuleFetchMap() {
        return ruleFetchMap;
    }

    public void setRuleFetchMap(Map<String, List<DynamicObject>> ruleFetchMap) {
        this.ruleFetchMap = ruleFetchMap;
    }

    public List<RuleFetchCellSummaryDto> getFetchCellSummaryList() {
        return fetchCellSummaryList;
    }

    public void setFetchCellSummaryList(List<RuleFetchCellSummaryDto> fetchCellSummaryList) {
        this.fetchCellSummaryList = fetchCellSummaryList;
    }
}
