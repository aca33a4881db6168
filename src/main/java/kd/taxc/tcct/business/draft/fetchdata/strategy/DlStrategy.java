/*
 * Supplies a single group that runs SaleRuleEngine and WgkcRuleEngine in parallel through the
 * inherited executeRuleFetch.
 */
package kd.taxc.tcct.business.draft.fetchdata.strategy;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.tcct.business.draft.fetchdata.engine.SaleRuleEngine;
import kd.taxc.tcct.business.draft.fetchdata.engine.WgkcRuleEngine;
import kd.taxc.tcct.common.dto.DraftFetchResultDto;
import kd.taxc.tcct.common.dto.TcctDraftEngineModel;

/**
 * 独立申报消费税抓取策略
 *
 */
public class DlStrategy extends AbstactTcctStrategy{

	@Override
	public List<EngineTask<TcctDraftEngineModel, DraftFetchResultDto>[]> getEngineGroup() {
		List<EngineTask<TcctDraftEngineModel, DraftFetchResultDto>[]> engineTaskList = new ArrayList<EngineTask<TcctDraftEngineModel, DraftFetchResultDto>[]>(4);
		//设置执行组
		engineTaskList.add(new EngineTask[] {new SaleRuleEngine(),new WgkcRuleEngine()});
		return engineTaskList;
	}
}
