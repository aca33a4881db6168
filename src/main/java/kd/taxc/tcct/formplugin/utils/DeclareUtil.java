/*
 * Looks up the xfs tax-main record for an organization given as a decimal id string, returning the
 * first record the main-data service finds, or null.
 */
package kd.taxc.tcct.formplugin.utils;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

/**
 * 获取申报表相关信息
 */
public class DeclareUtil {


    public static DynamicObject getTaxCard(String orgId){
        // The id string is parsed with Long.parseLong, so a non-numeric id throws
        // NumberFormatException before any lookup.
        Boolean xfsEnable = TaxcMainDataServiceHelper.isTaxcMainXfsEnableByOrgId(Long.parseLong(orgId)).getData();
        if (xfsEnable) {
            TaxResult<List<DynamicObject>> taxcMainXfsList = TaxcMainDataServiceHelper.queryTaxcMainXfsByOrgId(Collections.singletonList(Long.parseLong(orgId)));
            if(taxcMainXfsList.isSuccess() && EmptyCheckUtils.isNotEmpty(taxcMainXfsList.getData())){
                return taxcMainXfsList.getData().get(0);
            }
        }
        // Null covers three cases: xfs not enabled, a failed query, or an empty result list.
        return null;
    }






}
