// Stand-in for the base tax library's rule-fetch service: keeps what the rules fetched into a
// draft's cells, with the user's adjustments, and the cell values derived from them.
//
// Entities (one record per org, period, purpose, template and draft):
//   tctb_rulefetch_main: orgid, skssqq, skssqz, purpose, templateid, draftid, and the entry
//     summaryentity (ruleentityname, ruleid, reportitem, reportitemname, fetchamount,
//     totalamount, adjustamount, lastamount, dynamicuniquevalue), one row per cell summary;
//   tctb_rulefetch_cell: the same key fields plus reportitem, dynamicuniquevalue and amount (the
//     cell's value: fetched + adjustment), one record per cell.
package kd.taxc.bdtaxr.business.rulefetch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;

public class RuleFetchServiceImpl {

    public static final String MAIN = "tctb_rulefetch_main";
    public static final String CELL = "tctb_rulefetch_cell";
    public static final String SUMMARY_ENTRY = "summaryentity";

    /** The stored fetch result with the same key (its summaries carry the stored adjustments), or null. */
    public RuleFetchMainDto queryAllMainDataFromDb(RuleFetchMainDto key) {
        DynamicObject main = loadMain(key);
        if (main == null) {
            return null;
        }
        RuleFetchMainDto dto = new RuleFetchMainDto();
        dto.setId(main.getLong("id"));
        dto.setOrgId(main.getLong("orgid"));
        dto.setSkssqq(main.getDate("skssqq"));
        dto.setSkssqz(main.getDate("skssqz"));
        dto.setPurpose(main.getString("purpose"));
        dto.setTemplateId(key.getTemplateId());
        dto.setDraftId(key.getDraftId());
        dto.setCustomEvent(key.getCustomEvent());
        dto.setDynamicRowCal(key.isDynamicRowCal());
        dto.setNewVersion(key.isNewVersion());
        List<RuleFetchCellSummaryDto> summaries = new ArrayList<>();
        for (DynamicObject row : main.getDynamicObjectCollection(SUMMARY_ENTRY)) {
            RuleFetchCellSummaryDto summary = new RuleFetchCellSummaryDto(row.getString("ruleentityname"),
                    row.getString("ruleid"), row.getString("reportitem"), row.getString("reportitemname"),
                    row.getBigDecimal("fetchamount"), row.getBigDecimal("totalamount"), row.getBigDecimal("adjustamount"),
                    row.getBigDecimal("lastamount"));
            summary.setDynamicUniqueValue((String) row.get("dynamicuniquevalue"));
            summaries.add(summary);
        }
        dto.setRuleFetchCellSummaryList(summaries);
        return dto;
    }

    /**
     * The fresh result with the stored adjustments kept: a fresh summary matching a stored one (by
     * dynamic unique value, else by report item) takes its adjustment, and its last amount becomes
     * fetched + adjustment. Stored summaries with no fresh match are dropped.
     */
    public RuleFetchMainDto mergeData(RuleFetchMainDto fresh, RuleFetchMainDto stored) {
        if (stored == null) {
            return fresh;
        }
        Map<String, RuleFetchCellSummaryDto> byKey = new HashMap<>();
        for (RuleFetchCellSummaryDto summary : stored.getRuleFetchCellSummaryList()) {
            byKey.putIfAbsent(matchKey(summary), summary);
        }
        for (RuleFetchCellSummaryDto summary : fresh.getRuleFetchCellSummaryList()) {
            RuleFetchCellSummaryDto old = byKey.get(matchKey(summary));
            if (old != null) {
                BigDecimal adjust = nz(old.getAdjustAmount());
                summary.setAdjustAmount(adjust);
                summary.setLastAmount(nz(summary.getFetchAmount()).add(adjust));
            }
        }
        fresh.setId(stored.getId());
        return fresh;
    }

    /**
     * Stores the result under its key (creating the record when new); with replace the stored
     * summaries are replaced, otherwise the new ones are added. Returns the record's id.
     */
    public Long saveFetchResult(RuleFetchMainDto dto, boolean replace) {
        DynamicObject main = loadMain(dto);
        if (main == null) {
            main = BusinessDataServiceHelper.newDynamicObject(MAIN);
            main.set("id", ID.genLongId());
            main.set("orgid", dto.getOrgId());
            main.set("skssqq", dto.getSkssqq());
            main.set("skssqz", dto.getSkssqz());
            main.set("purpose", dto.getPurpose());
            main.set("templateid", dto.getTemplateId());
            main.set("draftid", dto.getDraftId());
        }
        DynamicObjectCollection rows = main.getDynamicObjectCollection(SUMMARY_ENTRY);
        if (replace) {
            rows.clear();
        }
        for (RuleFetchCellSummaryDto summary : dto.getRuleFetchCellSummaryList()) {
            DynamicObject row = rows.addNew();
            row.set("ruleentityname", summary.getRuleEntityName());
            row.set("ruleid", summary.getRuleId());
            row.set("reportitem", summary.getReportItem());
            row.set("reportitemname", summary.getReportItemName());
            row.set("fetchamount", summary.getFetchAmount());
            row.set("totalamount", summary.getTotalAmount());
            row.set("adjustamount", summary.getAdjustAmount());
            row.set("lastamount", summary.getLastAmount());
            row.set("dynamicuniquevalue", summary.getDynamicUniqueValue());
        }
        SaveServiceHelper.save(new DynamicObject[]{main});
        dto.setId(main.getLong("id"));
        return main.getLong("id");
    }

    /**
     * Replaces the cell values stored under the result's key by one per summary (report item,
     * unique value, amount = last amount). Returns the number of cells written.
     */
    public long addCellData(RuleFetchMainDto dto) {
        DynamicObjectCollection old = QueryServiceHelper.query(CELL, "id", keyFilters(dto));
        if (!old.isEmpty()) {
            DeleteServiceHelper.delete(CELL, old.stream().map(row -> row.get("id")).toArray());
        }
        List<DynamicObject> cells = new ArrayList<>();
        for (RuleFetchCellSummaryDto summary : dto.getRuleFetchCellSummaryList()) {
            DynamicObject cell = BusinessDataServiceHelper.newDynamicObject(CELL);
            cell.set("orgid", dto.getOrgId());
            cell.set("skssqq", dto.getSkssqq());
            cell.set("skssqz", dto.getSkssqz());
            cell.set("purpose", dto.getPurpose());
            cell.set("templateid", dto.getTemplateId());
            cell.set("draftid", dto.getDraftId());
            cell.set("reportitem", summary.getReportItem());
            cell.set("dynamicuniquevalue", summary.getDynamicUniqueValue());
            cell.set("amount", summary.getLastAmount());
            cells.add(cell);
        }
        if (!cells.isEmpty()) {
            SaveServiceHelper.save(cells.toArray(new DynamicObject[0]));
        }
        return cells.size();
    }

    private static DynamicObject loadMain(RuleFetchMainDto key) {
        DynamicObject row = QueryServiceHelper.queryOne(MAIN, "id", keyFilters(key));
        return row == null ? null : BusinessDataServiceHelper.loadSingle(row.get("id"), MAIN);
    }

    private static QFilter[] keyFilters(RuleFetchMainDto key) {
        return new QFilter[]{eq("orgid", key.getOrgId()), eq("skssqq", key.getSkssqq()), eq("skssqz", key.getSkssqz()),
                eq("purpose", key.getPurpose()), eq("templateid", key.getTemplateId()), eq("draftid", key.getDraftId())};
    }

    private static QFilter eq(String field, Object value) {
        return value == null ? new QFilter(field, "is null", null) : new QFilter(field, "=", value);
    }

    private static String matchKey(RuleFetchCellSummaryDto summary) {
        return summary.getDynamicUniqueValue() != null ? summary.getDynamicUniqueValue() : "#" + summary.getReportItem();
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
