/*
 * Prepares and submits the dialog that sets up a retroactive price monitoring run for one pricing
 * result. On creation it loads the pricing result named by the "ResultId" custom parameter and
 * fills in default start and end months plus the taxation price list. On "do" it returns the id,
 * both dates as yyyy-MM-dd text and the selected taxation price ids to the parent, which
 * dispatches the task.
 */
package kd.taxc.tcct.formplugin.liquor;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcct.business.liquor.PriceMonitorServiceHelper;

/**
 * 价格监测-追溯定价结果表-生成追溯价格监测表
 */
public class PriceMonitorRetraceFormPlugin extends AbstractFormPlugin {

    private static final String PRICING_RESULT = "tcct_liquo_pricingresult";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object resultId = this.getView().getFormShowParameter().getCustomParam("ResultId");
        this.getModel().setValue("id", resultId);
        // Selecting entry fields makes the query return one row per entry, so header fields such
        // as startdate repeat on every row while each row carries one taxation price id; at least
        // one row must exist for the given id.
        DynamicObjectCollection pricingResultCollection = QueryServiceHelper.query(PRICING_RESULT, "startdate,approvaldate,org.id as orgId,entryentity.taxationprice.id as taxationprice,entryentity.taxationprice.taxrate.id as taxRateId", new QFilter("id", QCP.equals, resultId).toArray());
        DynamicObject pricingResult = pricingResultCollection.get(0);
        Date startDate = pricingResult.getDate("startdate");
        // 起始时间默认取定价结果起始日期所属月的第一天
        startDate = PriceMonitorServiceHelper.getFirstDayOfMonth(startDate);
        this.getModel().setValue("startdate", startDate);
        // Taking the id from every row preselects all of the result's taxation prices in the
        // multi-select field.
        Object[] taxationpriceIds = pricingResultCollection.stream().map(obj -> obj.getLong("taxationprice")).toArray();
        this.getModel().setValue("taxationprice", taxationpriceIds);
        // Both dates are moved to the first day of their month, so a mid-month start becomes the
        // 1st of that month; without an approval date, the end month is the current month.
        Date approvalDate = pricingResult.getDate("approvaldate");
        // 审批时间为空时默认取当前时间所在月
        this.getModel().setValue("enddate", approvalDate == null ? PriceMonitorServiceHelper.getFirstDayOfMonth(new Date()) : PriceMonitorServiceHelper.getFirstDayOfMonth(approvalDate));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // 操作动作
        String operateKey = args.getOperateKey();
        if ("do".equals(operateKey)) {
            JSONObject params = new JSONObject();
            Object id = this.getModel().getValue("id");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date startDate = (Date) this.getModel().getValue("startdate");
            Date endDate = (Date) this.getModel().getValue("enddate");
            MulBasedataDynamicObjectCollection taxationPrice = (MulBasedataDynamicObjectCollection) this.getModel().getValue("taxationprice");
            // In each row of the multi-base-data collection, fbasedataid_id holds the referenced
            // taxation price id.
            List<Long> taxationPriceList = taxationPrice.stream().map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toList());
            params.put("id", id);
            // Both dates must be set at this point, since SimpleDateFormat.format does not accept
            // null.
            params.put("startDate", dateFormat.format(startDate));
            params.put("endDate", dateFormat.format(endDate));
            params.put("taxationPrice", taxationPriceList);
            this.getView().returnDataToParent(params);
            this.getView().close();
        }
    }
}
