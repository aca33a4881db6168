/*
 * Handles a click on the finished price monitoring task. It reads the task's parameters from the
 * "PriceMonitor" distributed cache by job id, finds the type "0" bill for that organization and
 * sales month, and opens it in a modal window.
 */
package kd.taxc.tcct.business.task;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.QueryServiceHelper;

public class PriceMonitorTaskClick extends AbstractTaskClick {

	@Override
    public void click(ClickEventArgs e) {
	    TaskInfo taskInfo = this.queryTask();
	    // Nothing happens while the task is still running; once it has ended, the task entry is
	    // cleared whether or not a bill was shown.
	    if (taskInfo.isTaskEnd()) {
	    	DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("PriceMonitor");
	    	String paramsStr = cache.get(taskInfo.getJobId());
	    	JSONObject params = JSONObject.parseObject(paramsStr);
	    	// A null result means no parameters were parsed for this job, and the user is shown a
	    	// message instead.
	    	if(params != null){
				long taxOrgId = params.getLong("taxorg");
				Date salesMonth = params.getDate("salesMonth");

				QFilter taxOrgFilter = new QFilter("org.id", "=", taxOrgId);
				QFilter salesMonthFilter = new QFilter("salesmonth", "=",  salesMonth);
				QFilter typeFilter = new QFilter("type", "=", "0");
				// These are the same three filters the task uses, so this finds the bill the task
				// saved; if none exists, no form is opened.
				boolean hasPriceMonitor = QueryServiceHelper.exists("tcct_pricemonitorbill", new QFilter[]{taxOrgFilter,salesMonthFilter,typeFilter});
				if(hasPriceMonitor){
					// 跳转到价格监控单界面
					BillShowParameter billShowParameter = new BillShowParameter();
					billShowParameter.setFormId("tcct_pricemonitorbill");
					DynamicObject priceMonitorBill = QueryServiceHelper.queryOne("tcct_pricemonitorbill", "id", new QFilter[]{taxOrgFilter,salesMonthFilter,typeFilter});
					billShowParameter.setPkId(priceMonitorBill.getLong("id"));
					billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
					this.getMainView().showForm(billShowParameter);
				}
	    	}else{
	    		getMainView().showMessage(ResManager.loadKDString("任务已经结束，参数获取失败。", "PriceMonitorTaskClick_0", "taxc-tcct", new Object[0]));
	    	}
	        e.setClearTask(true);
	    }
    }
	
    @Override
    public boolean release() {
        TaskInfo taskInfo = this.queryTask();
        
        // The task can be released only after it has ended.
        return taskInfo.isTaskEnd();
    }

	
}
