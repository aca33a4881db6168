/*
 * Static helpers for tax-period work. They list monthly dates across a range, test whether a
 * filing period falls inside a validity window, and read the xfsentity rows of one org's tax-main
 * record. They also fold a query result plus one rule-setting row into a TcctRuleFetchDetailDto.
 * That last method drains and closes the DataSet it receives, so the caller cannot read it again.
 */
package kd.taxc.tcct.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcct.common.dto.TcctRuleFetchDetailDto;

public class CommonUtils {

    /**
     * Adds one date per month of difference, each being startDate shifted i months; a difference
     * of 3 gives startDate, +1 and +2 months, and a difference of zero or less gives an empty
     * list.
     */
    public static ArrayList<Date> getDatesOfRange(Date startDate, Date endDate) {
        ArrayList<Date> dates = new ArrayList<Date>();
        int monthDiff = DateUtils.getMonthDiff(startDate,endDate);
        for (int i = 0; i < monthDiff; i++) {
            // 每循环一次，在startDate基础上加i个月
            dates.add(DateUtils.addMonth(startDate,i));
        }
        return dates;
    }

    /**
     * False when startdate is null. Without an enddate, the period passes when skssqq is on or
     * after startdate and not after skssqz. With an enddate it also needs skssqz on or before
     * enddate and skssqq strictly before skssqz. Example: start Jan 1, no end, period Mar 1 to Mar
     * 31 gives true. A null skssqq or skssqz throws NullPointerException once startdate is set.
     */
    public static boolean checkDateRange(Date startdate,Date enddate,Date skssqq,Date skssqz){
        if(null == startdate){
            return false;
        }
        if(null == enddate && !skssqq.before(startdate) && !skssqq.after(skssqz)){
            return true;
        }
        if(!skssqq.before(startdate) && !skssqz.after(enddate) && skssqq.before(skssqz)){
            return true;
        }
        return false;
    }

/**
 * Queries tax main data for this single org and returns the xfsentity rows of the first record as
 * a new list; a failed query or empty data gives an empty list, not null.
 */
public static List<DynamicObject> getTaxCardInfo(Long orgid){
    TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainXfsByOrgId(Collections.singletonList(orgid));
    if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
        DynamicObject taxMain = result.getData().get(0);
        return taxMain.getDynamicObjectCollection("xfsentity").stream().collect(Collectors.toList());
    }
    return new ArrayList<>();
}
public static TcctRuleFetchDetailDto createRuleFetchDetailDto(DataSet amountMaps, Date skssqq, Date skssqz, DynamicObject ruleSetting, Long dimensionId, String orgkey, Long dimensionplan, String fieldKey , Long taxorg , Map<String, String> bizDimensionFilterMap) {
    TcctRuleFetchDetailDto tcctRuleFetchDetailDto = new TcctRuleFetchDetailDto();

    // Defaults to 0L, so a non-null but empty DataSet leaves the accounting org as "0" rather than
    // taxorg.
    Object accountorg = 0L;
    BigDecimal fetchamount = BigDecimal.ZERO;
    int count = 0;
    if (amountMaps != null) {
        while (amountMaps.hasNext()) {
            Row row = amountMaps.next();
            // Only the first row supplies the accounting org; later rows only add to the total.
            if(count == 0){
                accountorg = row.get(orgkey);
            }
            BigDecimal amount = row.getBigDecimal("fetchamount");
            if(amount!=null){
                // 获取到值后累加计算总值
                fetchamount=fetchamount.add(amount);
            }
            count++;
        }
        // Closed here after draining, so the DataSet is spent once this method returns.
        amountMaps.close();
    }else {
        accountorg = taxorg;
    }

    BigDecimal vatrate;
    // The entry type name minus "entryentity" forms a suffix appended to every property key read
    // below; for a type named entryentity1 the keys become absolute1, datatype1 and so on.
    String suffix = ruleSetting.getDataEntityType().getName().replace("entryentity", "");
    boolean absolute = ruleSetting.getBoolean("absolute"+suffix);
    tcctRuleFetchDetailDto.setAbsolute(String.valueOf(absolute));
    // The raw sum is stored before abs(), so a total of -50 keeps originAmount at -50 while the
    // amount sent on becomes 50 when absolute is set.
    tcctRuleFetchDetailDto.setOriginAmount(fetchamount);
    fetchamount = absolute ? fetchamount.abs() : fetchamount;
    String datatype = ruleSetting.getString("datatype"+suffix);
    String fetchDirection = ruleSetting.getString("datadirection"+suffix);
    // vatrate and jsbl are optional; when the entry type lacks the property, null is used.
    vatrate = ruleSetting.containsProperty("vatrate"+suffix) ? ruleSetting.getBigDecimal("vatrate"+suffix) : null;

    // 取数类型为gjqs时按该比例折算
    BigDecimal jsbl = ruleSetting.containsProperty("jsbl"+suffix) ? ruleSetting.getBigDecimal("jsbl"+suffix) : null;

    // The bdtaxr RuleEnginService turns the summed amount into the fetch amount from direction,
    // data type and VAT rate; its result is cast directly to BigDecimal.
    BigDecimal amount = (BigDecimal) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "RuleEnginService",
            "getAmount", new Object[]{fetchamount, fetchDirection, datatype,vatrate});

    // The ratio applies after the service call and only for gjqs; a returned 200 with jsbl 0.5
    // becomes 100.
    if ("gjqs".equals(datatype) && jsbl != null) {
        amount = amount.multiply(jsbl);
    }

    tcctRuleFetchDetailDto.setFetchAmount(amount);
    tcctRuleFetchDetailDto.setFetchType(datatype);
    tcctRuleFetchDetailDto.setAdvancedconfjson(ruleSetting.getString("advancedconfjson"+suffix));
    tcctRuleFetchDetailDto.setBizName(ruleSetting.getString("bizname"+suffix));
    tcctRuleFetchDetailDto.setDataSource(ruleSetting.getLong("table"+suffix+".id"));
    tcctRuleFetchDetailDto.setAmountField(ruleSetting.getLong("amountfield"+suffix+".id"));
    tcctRuleFetchDetailDto.setFetchDirection(fetchDirection);
    tcctRuleFetchDetailDto.setConditionJson(ruleSetting.getString("conditionjson"+suffix));
    tcctRuleFetchDetailDto.setFilterCondition(ruleSetting.getString("filtercondition"+suffix));
    tcctRuleFetchDetailDto.setAmountType("tctb_datasource_entry");
    tcctRuleFetchDetailDto.setSkssqq(skssqq);
    tcctRuleFetchDetailDto.setSkssqz(skssqz);
    tcctRuleFetchDetailDto.setTaxorg(String.valueOf(taxorg));
    // 核算组织取首行取数结果中的组织，无取数结果集时取税务组织
    tcctRuleFetchDetailDto.setAccountOrg(String.valueOf(accountorg));
    tcctRuleFetchDetailDto.setDemension(dimensionId == null ? "0" : String.valueOf(dimensionId));
    tcctRuleFetchDetailDto.setFieldKey(fieldKey);
    tcctRuleFetchDetailDto.setDimensionplan(dimensionplan);
    // Dimensions with no key in the map get an empty filter string; the map itself must not be
    // null.
    tcctRuleFetchDetailDto.setBizdimensionfilter(bizDimensionFilterMap.getOrDefault(String.valueOf(dimensionId),""));
    return tcctRuleFetchDetailDto;
}


}
