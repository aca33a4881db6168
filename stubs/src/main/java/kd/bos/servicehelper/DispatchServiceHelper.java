// Stand-in for the host platform's remote service dispatch: invokeBizService(cloud, app, service,
// method, args...) calls in-process stand-ins of the remote services the module uses:
//   isc/iscb ISCDataCopyService.syncExecute(String trigger number, Map values)
//       copies the source bill values["billId"] into a new bill of the target entity (the trigger's
//       source and target entities: ModuleMetadata.triggerEntities, by default "<source>-<target>"):
//       the source's header values (not id, billno, billstatus, entries), then every given value
//       under its lower-cased key (billId excepted; a "yyyy-MM-dd" text is a date), then the
//       trigger's field map (ModuleMetadata.triggerFields: target field <- the given value of that
//       key, else the source field); saved with SaveServiceHelper.save. Each run is a record of
//       isc_data_copy_execution (number, trigger, state); a failed run also writes
//       isc_data_copy_exec_log (data_copy_execution -> the run, message). Returns a HashMap
//       {execution_state "S" | "F", execution_number, target_id}.
//   taxc/bdtaxr RuleEnginService.getRuleEnginDataOfDetailDto(RuleEngineDto)
//       per rule setting row (entry "entryentity<sfx>" of a rule): sums the amount field
//       (amountfield<sfx> -> tctb_datasource_entry fieldname, on the entry fieldsubname when that is
//       not the table itself) over the rows of the data source table (table<sfx> -> tctb_datasource:
//       name = entity, orgfield = org field ("org" when blank), datefield = date field, when set
//       limited to [start, end]) of the tax org that meet conditionjson<sfx> (FilterBuilderUtils);
//       one RuleFetchDetailDto per row (originAmount = the sum, fetchAmount = its absolute value when
//       absolute<sfx> is set).
//   taxc/bdtaxr RuleEnginService.getAmount(BigDecimal amount, String direction, String type, BigDecimal vatrate)
//       the amount as given (null as 0): the stand-in models no direction or type conversion.
//   taxc/bdtaxr RuleFilterService.setAssgrpConditionJson(String json)
//       the condition as given (the store has no GL assist groups to rewrite).
//   taxc/tctb OrgCheckService.orgEnable(Long orgId, Boolean)
//       {code, failInfo}: code "true" (= refused) unless bastax_taxorg has the org with status true.
//   taxc/tctb OrgCheckService.isTaxPayerAuth(String orgId, String declarePage, Boolean)
//       {code, failInfo}: code "true" (= refused) unless the org has a valid tax card
//       (TaxcMainDataServiceHelper.isTaxcMainByOrgId).
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.metadata.ModuleMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.RuleEngineDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String call = serviceName + "." + methodName;
        switch (call) {
            case "ISCDataCopyService.syncExecute":
                return dataCopy((String) params[0], castMap(params[1]));
            case "RuleEnginService.getRuleEnginDataOfDetailDto":
                return ruleEngine((RuleEngineDto) params[0]);
            case "RuleEnginService.getAmount":
                return params[0] == null ? BigDecimal.ZERO : (BigDecimal) params[0];
            case "RuleFilterService.setAssgrpConditionJson":
                return params[0];
            case "OrgCheckService.orgEnable":
                boolean enabled = QueryServiceHelper.exists("bastax_taxorg",
                        new QFilter[]{new QFilter("id", "=", params[0]), new QFilter("status", "=", true)});
                return checkResult(enabled, "税务组织不存在或未启用。");
            case "OrgCheckService.isTaxPayerAuth":
                boolean taxMain = TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.valueOf(String.valueOf(params[0]))).isSuccess();
                return checkResult(taxMain, "纳税主体未启用，不能申报。");
            default:
                // Any other service or method throws here, while the platform's version looks up
                // and calls whichever service the cloud, app, service and method name.
                throw new IllegalArgumentException("no stand-in for service " + cloudId + "/" + appId + "/" + call);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object value) {
        return (Map<String, Object>) value;
    }

    private static Map<String, String> checkResult(boolean passed, String failInfo) {
        Map<String, String> result = new HashMap<>();
        result.put("code", passed ? "false" : "true");
        result.put("failInfo", passed ? "" : failInfo);
        return result;
    }

    private static HashMap<String, Object> dataCopy(String trigger, Map<String, Object> values) {
        String[] entities = ModuleMetadata.triggerEntities(trigger);
        String sourceEntity = entities[0];
        String targetEntity = entities[1];
        DynamicObject execution = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_execution");
        execution.set("number", "DC-" + ID.genLongId());
        execution.set("trigger", trigger);

        Object billId = values.get("billId");
        DynamicObject source = billId == null ? null : BusinessDataServiceHelper.loadSingle(billId, sourceEntity);
        HashMap<String, Object> result = new HashMap<>();
        result.put("execution_number", execution.getString("number"));
        if (source == null || targetEntity.isEmpty()) {
            execution.set("state", "F");
            SaveServiceHelper.save(new DynamicObject[]{execution});
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_exec_log");
            log.set("data_copy_execution", execution.getPkValue());
            log.set("message", "源单不存在：" + trigger + " " + billId);
            SaveServiceHelper.save(new DynamicObject[]{log});
            result.put("execution_state", "F");
            return result;
        }

        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
        for (String key : source.keys()) {
            Object value = source.get(key);
            if (!"id".equals(key) && !"billno".equals(key) && !"billstatus".equals(key)
                    && !(value instanceof DynamicObjectCollection)) {
                target.set(key, value);
            }
        }
        for (Map.Entry<String, Object> value : values.entrySet()) {
            if (!"billId".equals(value.getKey())) {
                target.set(value.getKey().toLowerCase(), givenValue(value.getValue()));
            }
        }
        for (Map.Entry<String, String> field : ModuleMetadata.triggerFields(trigger).entrySet()) {
            String from = field.getValue();
            target.set(field.getKey(), values.containsKey(from) ? givenValue(values.get(from)) : source.get(from));
        }
        SaveServiceHelper.save(new DynamicObject[]{target});
        execution.set("state", "S");
        SaveServiceHelper.save(new DynamicObject[]{execution});
        result.put("execution_state", "S");
        result.put("target_id", target.getPkValue());
        return result;
    }

    /** A given value as the target field stores it: a "yyyy-MM-dd" text is a date. */
    private static Object givenValue(Object value) {
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse((String) value);
            } catch (ParseException e) {
                return value;
            }
        }
        return value;
    }

    private static List<RuleFetchDetailDto> ruleEngine(RuleEngineDto dto) {
        List<RuleFetchDetailDto> details = new ArrayList<>();
        for (DynamicObject setting : dto.getRuleSettings()) {
            String sfx = setting.getDataEntityType().getName().replace("entryentity", "");
            DynamicObject table = setting.getDynamicObject("table" + sfx);
            DynamicObject amountField = setting.getDynamicObject("amountfield" + sfx);
            BigDecimal sum = BigDecimal.ZERO;
            if (table != null && amountField != null) {
                sum = sumAmount(dto, table, amountField, setting.getString("conditionjson" + sfx));
            }
            boolean absolute = setting.getBoolean("absolute" + sfx);
            RuleFetchDetailDto detail = new RuleFetchDetailDto();
            detail.setOriginAmount(sum);
            detail.setFetchAmount(absolute ? sum.abs() : sum);
            detail.setAbsolute(String.valueOf(absolute));
            detail.setFetchType(setting.getString("datatype" + sfx));
            detail.setFetchDirection(setting.getString("datadirection" + sfx));
            detail.setBizName(setting.getString("bizname" + sfx));
            detail.setConditionJson(setting.getString("conditionjson" + sfx));
            detail.setDataSource(table == null ? null : table.getLong("id"));
            detail.setAmountField(amountField == null ? null : amountField.getLong("id"));
            detail.setSkssqq(dto.getStartDate());
            detail.setSkssqz(dto.getEndDate());
            details.add(detail);
        }
        return details;
    }

    private static BigDecimal sumAmount(RuleEngineDto dto, DynamicObject table, DynamicObject amountField, String conditionJson) {
        String entity = table.getString("name");
        String orgField = StringUtils.defaultIfBlank(table.getString("orgfield"), "org");
        String dateField = table.getString("datefield");
        String subEntity = amountField.getString("fieldsubname");
        String amountPath = StringUtils.isBlank(subEntity) || subEntity.equals(entity)
                ? amountField.getString("fieldname") : subEntity + "." + amountField.getString("fieldname");

        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(orgField, "=", dto.getTaxOrgId()));
        Date start = dto.getStartDate();
        Date end = dto.getEndDate();
        if (StringUtils.isNotBlank(dateField)) {
            filters.add(new QFilter(dateField, ">=", start));
            filters.add(new QFilter(dateField, "<=", end));
        }
        if (StringUtils.isNotBlank(conditionJson)) {
            filters.add(FilterBuilderUtils.buildFilter(conditionJson, entity));
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query(entity, amountPath + " as fetchamount", filters.toArray(new QFilter[0]))) {
            sum = sum.add(row.getBigDecimal("fetchamount"));
        }
        return sum;
    }
}
