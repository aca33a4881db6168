// Stand-in for the base tax library's finance-source service: whether an org's tax is shared out
// by a multi-dimension provision plan, and the fetch of amounts from a data source for such a plan.
//
// Data read:
//   - provision share plans through ProvisionSharePlanDataServiceHelper (tctb_provision_shareplan,
//     the taxation system AccrualConstant.TAXSYSTEM_CHINA); a plan whose rule's provisiondimension
//     contains "businessdimension" is a dimension plan;
//   - the data source tctb_datasource (pk = the rule setting's table): name = the entity number
//     to read, orgfield = that entity's org field ("org" when blank), datefield = its date field
//     (when set, rows are limited to the period).
package kd.taxc.bdtaxr.business.fi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;

public class FinanceSourceService {

    public static final String DATA_SOURCE = "tctb_datasource";
    public static final String BUSINESS_DIMENSION = "businessdimension";

    /**
     * The ids of the org's dimension plans for the tax category valid in [start, end] (empty when
     * none). The dimensions of every plan found are appended to dims (comma-separated) and
     * out["dimensionplan"] gets the first dimension plan's id (0 when none).
     */
    public List<Long> queryPlanDimension(Long orgId, Date startDate, Date endDate, Map<String, Object> out,
                                         Long baseTaxId, Boolean jt, Boolean js, StringBuilder dims) {
        List<Long> planIds = new ArrayList<>();
        TaxResult<DynamicObjectCollection> plans = ProvisionSharePlanDataServiceHelper
                .querySharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(orgId), baseTaxId,
                        AccrualConstant.TAXSYSTEM_CHINA, startDate, endDate, jt, js);
        if (plans != null && plans.isSuccess() && plans.getData() != null) {
            for (DynamicObject plan : plans.getData()) {
                String dimension = plan.getString("ruleentity.rule.provisiondimension");
                if (StringUtils.isNotBlank(dimension)) {
                    if (dims.length() > 0) {
                        dims.append(',');
                    }
                    dims.append(dimension);
                }
                if (StringUtils.contains(dimension, BUSINESS_DIMENSION) && !planIds.contains(plan.getLong("id"))) {
                    planIds.add(plan.getLong("id"));
                }
            }
        }
        out.put("dimensionplan", planIds.isEmpty() ? Long.valueOf(0L) : planIds.get(0));
        return planIds;
    }

    /**
     * Reads the data source's entity with selectFields (which give "id" and "fetchamount") plus
     * its org field, under the filters, "orgfield = taxorg" and the period on datefield, and groups the rows by account org.
     * Result: "group" (key "<account org>#0" -> DataSet of the rows), "dimension" (key -> 0),
     * "orgkey" (the org field), "dimensionplan" (the org's first dimension plan id, 0 when none),
     * "defaultkey" ("<taxorg>#0") and "defaultorgid" (taxorg), used when no row is found.
     */
    public Map<String, Object> dimensionFetchData(Long taxorg, Date startDate, Date endDate, long dataSourceId,
                                                  String selectFields, List<QFilter> qFilters, String advancedConfJson,
                                                  Long baseTaxId, Boolean sjjt, Boolean nssb) {
        DynamicObject source = BusinessDataServiceHelper.loadSingle(dataSourceId, DATA_SOURCE);
        String entity = source.getString("name");
        String orgKey = StringUtils.defaultIfBlank(source.getString("orgfield"), "org");
        List<QFilter> filters = new ArrayList<>(qFilters);
        filters.add(new QFilter(orgKey, "=", taxorg));
        String dateField = source.getString("datefield");
        if (StringUtils.isNotBlank(dateField)) {
            filters.add(new QFilter(dateField, ">=", startDate));
            filters.add(new QFilter(dateField, "<=", endDate));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, selectFields + "," + orgKey,
                filters.toArray(new QFilter[0]));

        Map<String, List<Map<String, Object>>> grouped = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            Map<String, Object> values = new HashMap<>();
            values.put("id", row.get("id"));
            values.put("fetchamount", row.get("fetchamount") == null ? BigDecimal.ZERO : row.getBigDecimal("fetchamount"));
            values.put(orgKey, row.get(orgKey));
            grouped.computeIfAbsent(row.getString(orgKey) + "#0", k -> new ArrayList<>()).add(values);
        }
        Map<String, DataSet> group = new LinkedHashMap<>();
        Map<String, Long> dimension = new HashMap<>();
        for (Map.Entry<String, List<Map<String, Object>>> entry : grouped.entrySet()) {
            group.put(entry.getKey(), new DataSet(entry.getValue()));
            dimension.put(entry.getKey(), 0L);
        }
        Map<String, Object> planOut = new HashMap<>();
        queryPlanDimension(taxorg, startDate, endDate, planOut, baseTaxId, sjjt, nssb, new StringBuilder());

        Map<String, Object> result = new HashMap<>();
        result.put("group", group);
        result.put("dimension", dimension);
        result.put("orgkey", orgKey);
        result.put("dimensionplan", planOut.get("dimensionplan"));
        result.put("defaultkey", taxorg + "#0");
        result.put("defaultorgid", taxorg);
        return result;
    }
}
