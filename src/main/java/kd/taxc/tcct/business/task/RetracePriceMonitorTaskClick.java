/*
 * Handles a click on the finished retrace task. It reads the parameters cached under
 * "RetracePriceMonitor" for the job, and for a nonzero pricing result id it looks up the bill
 * number and shows the retrospect list for that bill.
 */
package kd.taxc.tcct.business.task;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcct.business.liquor.PricingResultServiceHelper;

public class RetracePriceMonitorTaskClick extends AbstractTaskClick {
	
	@Override
    public void click(ClickEventArgs e) {
	    TaskInfo taskInfo = this.queryTask();
	    if (taskInfo.isTaskEnd()) {
	    	DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("RetracePriceMonitor");
			String paramsStr = cache.get(taskInfo.getJobId());
	    	JSONObject params = JSONObject.parseObject(paramsStr);
	    	if(params != null){
				long id = params.getLong("id");
				// An id of zero opens nothing, but the task is still cleared below.
				if(id != 0){
					Long pkValue =params.getLong("id");
					DynamicObject bill = QueryServiceHelper.queryOne("tcct_liquo_pricingresult", "billno", new QFilter("id", "=", pkValue).toArray());
					// A pricing result that no longer exists is passed on with an empty bill
					// number.
					String billNo = bill == null?"":bill.getString("billno");
					PricingResultServiceHelper.showRetrospectList(this.getMainView(), pkValue, billNo);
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
        
        // Release is allowed only once the task has ended.
        return taskInfo.isTaskEnd();
    }

}
