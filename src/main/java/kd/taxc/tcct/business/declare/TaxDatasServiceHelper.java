/*
 * Builds the consumption-tax card summary for an organization at a given date. getTaxCardInfo
 * fetches the entries of the organization's tax main record. getTaxCardDatas picks the first entry
 * valid for the month before the date and turns it into a single map with the org name, filing
 * cycle, derived period dates and tax item. The returned list holds at most one map and is empty
 * when no entry matches.
 */
package kd.taxc.tcct.business.declare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class TaxDatasServiceHelper {
        /**
         * Field names read from each card entry and from the tax main record.
         */
        private static final String XFSSTARTDATE_KEY = "xfsstartdate";
        private static final String XFSTAXRATE_KEY = "xfstaxitemrate";
        private static final String XFSENDDATE_KEY = "xfsenddate";
        private static final String XFSPERIOD_KEY = "xfsperiod";
        private static final String XFSENTITY_ENTITY = "xfsentity";

        public static List<Map<String, Object>> getTaxCardDatas(String orgname, Long orgid, Date date) {
            List<Map<String, Object>> list = new ArrayList<>();
            // First day of the month before date: for a date in month 5 this is the first day of
            // month 4.
            Date preMonth = DateUtils.addMonth(DateUtils.getFirstDateOfMonth(date), -1);
            List<DynamicObject> cards = getTaxCardInfo(orgid);
            if (!cards.isEmpty()) {
                // 取上月有效的第一条消费税卡片分录
                Optional<DynamicObject> card = cards.stream().filter(e -> {
                    // An entry matches if it starts exactly on that day, or if isEffectiveDate
                    // places the day within its start and end dates. Entries are tested in
                    // collection order and only the first match is used.
                    return  preMonth.equals(e.getDate(XFSSTARTDATE_KEY)) ? true : DateUtils.isEffectiveDate(preMonth, e.getDate(XFSSTARTDATE_KEY), e.getDate(XFSENDDATE_KEY));
                }).findFirst();
                if (card.isPresent()) {
                    DynamicObject cardObj = card.get();
                    Map<String, Object> map = new HashMap<>();

                    String taxlimit = cardObj.getString(XFSPERIOD_KEY);
                    Date startdate = null;
                    Date enddate = null;
                    // The period follows the entry's own cycle rather than a taxpayer service
                    // lookup. Monthly gives the previous month; quarterly gives the quarter three
                    // months back, so month 4 gives months 1 to 3. Any other cycle value leaves
                    // both dates null in the map.
                    if ("aysb".equals(taxlimit)) {
                        startdate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(date, -1));
                        enddate = DateUtils.getLastDateOfMonth1(DateUtils.addMonth(date, -1));
                    } else if ("ajsb".equals(taxlimit)) {
                        startdate = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(date, -3));
                        enddate = DateUtils.getLastDateOfSeason(DateUtils.addMonth(date, -3));
                    }
                    map.put("org", orgname);
                    map.put("taxlimit", taxlimit);
                    map.put("startdate", startdate);
                    map.put("enddate", enddate);
                    DynamicObject zspm = cardObj.getDynamicObject(XFSTAXRATE_KEY);
                    map.put("zspm", zspm);
                    list.add(map);
                }
            }
            return list;
        }

        // 获取消费税卡片分录
        private static List<DynamicObject> getTaxCardInfo(Long orgid) {
            // Only the first tax main in the result is read. A failed or empty result yields an
            // empty mutable list.
            TaxResult<List<DynamicObject>>result = TaxcMainDataServiceHelper.queryTaxcMainXfsByOrgId(Collections.singletonList(orgid));
            if(result.isSuccess()&&EmptyCheckUtils.isNotEmpty(result.getData())){
               DynamicObject taxMain =  result.getData().get(0);
               return taxMain.getDynamicObjectCollection(XFSENTITY_ENTITY).stream().collect(Collectors.toList());
            }
            return new ArrayList<>();
        }
}
