/*
 * Provides shared helpers for the liquor taxation price feature: date shifting, lookups of which
 * orgs have a tax type enabled, and a check for open price approvals. Every method is static and
 * stateless, and each one runs its own query or Calendar calculation. The two checkOrgAvailable
 * overloads differ in source: one filters tax-main cards returned for the given orgs in memory,
 * and the other queries all tax-main records with fixed status filters. isApproval only tests
 * whether a matching record exists.
 */
package kd.taxc.tcct.business.liquor;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @description: 白酒计税价格 - 工具类
 */
public class LiquorServiceHelper {

    /**
     * 日期新增天数
     *
     * @param date 原日期
     * @param dayAddNum 新增的day数
     * @return 新日期
     */
    public static Date addDays(Date date, int dayAddNum) {
        if (date == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("日期不能为空。", "LiquorService_0", "taxc-tcct", new Object[0]));
        }
        // 使用Calendar类获取时间并进行天数加减操作
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, dayAddNum);
        // The time fields are cleared after the shift, so the result is always local midnight of
        // the target day. For example, 10:30 plus 2 days gives 00:00 two days later, and a
        // negative count moves backwards.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * 组织是否启用了指定税种
     * @param orgIds 组织
     * @param taxType 税种：消费税
     * @return 可用的组织
     */
    public static Set<Long> checkOrgAvailable(List<Long> orgIds,String taxType) {
        // This set stays empty when the lookup returns no result or no data, so callers get an
        // empty set rather than null.
        HashSet<Long> availableOrgIds = new HashSet<>(16);
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainAndCategoryByOrgIdsAndTaxtype(orgIds,taxType);
        if(!ObjectUtils.isEmpty(result) && !ObjectUtils.isEmpty(result.getData())){
            List<DynamicObject> data = result.getData();
            List<Long> list = data.stream().filter(item -> {
                return !ObjectUtils.isEmpty("categoryentryentity");
            }).filter(card -> {
                DynamicObjectCollection categoryEntries = card.getDynamicObjectCollection("categoryentryentity");
                // Only the first category entry whose taxtype equals taxType decides the outcome.
                // A card with no such entry, or whose first match has enable other than "1", is
                // dropped.
                Optional<DynamicObject> first = categoryEntries.stream().filter(entry -> {
                    return taxType.equals(entry.getString("taxtype"));
                }).findFirst();
                return first.isPresent() && "1".equals(first.get().getString("enable"));
            }).map(card -> {
                // Each kept card contributes its taxorg.id, and duplicates collapse once added to
                // the set.
                return card.getLong("taxorg.id");
            }).collect(Collectors.toList());
            availableOrgIds.addAll(list);
        }
        return availableOrgIds;
    }


    /**
     * 已审核、启用了指定税种且计税体系为001的组织
     * @param taxType 税种：消费税
     * @return 可用的组织
     */
    public static Set<Long> checkOrgAvailable(String taxType){
        // All five filters must hold together: the tax type entry, bill status C, that entry
        // enabled as "1", a taxation system numbered 001, and an entry status of "1".
        QFilter taxTypeFilter = new QFilter("categoryentryentity.taxtype", "=", taxType);
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        QFilter xfsEnableFilter = new QFilter("categoryentryentity.enable", "=", "1");
        QFilter taxationSysFilter = new QFilter("taxorgentry.entry_taxationsys.number", "=", "001");
        QFilter statusFilter = new QFilter("taxorgentry.entry_status", "=", "1");
        DynamicObjectCollection taxMainCollection = QueryServiceHelper.query("tctb_tax_main", "orgid", new QFilter[]{taxTypeFilter, billStatusFilter, xfsEnableFilter, taxationSysFilter, statusFilter}, "");
        // The orgid values are gathered into a set, so an org matched by several rows appears
        // once.
        return taxMainCollection.stream().map(taxMain -> taxMain.getLong("orgid")).collect(Collectors.toSet());
    }


    // 组织下是否存在该物料、计税价格未完成的白酒价格审批
    public static boolean isApproval(List<Long> orgs,Long material,Long taxationPrice){
        // This matches approvals for any listed org whose entries hold this material and taxation
        // price and whose progrees is anything but "2". Only existence is tested.
        QFilter orgFilter = new QFilter("org.id", "in", orgs);
        QFilter materialFilter = new QFilter("entryentity.material.id", "=", material);
        QFilter taxationPriceFilter = new QFilter("entryentity.taxationprice.id", "=", taxationPrice);
        QFilter progreesFilter = new QFilter("progrees", "!=", "2");
        QFilter[] qFilters = new QFilter[]{orgFilter, materialFilter, taxationPriceFilter,progreesFilter};
        return QueryServiceHelper.exists("tcct_liquorpriceapproval", qFilters);
    }
    public static boolean isApproval(Long org,Long material,Long taxationPrice){
        // Wraps the single org in a one-element list and reuses the list overload.
        return isApproval(Stream.of(org).collect(Collectors.toList()),material,taxationPrice);
    }

    public static Date addMonths(Date date, int months) {
        // Unlike addDays, this keeps the time of day. Calendar clamps the day, so the 31st plus
        // one month in a 30-day month lands on the 30th.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH,months);
        return cal.getTime();
    }
}
