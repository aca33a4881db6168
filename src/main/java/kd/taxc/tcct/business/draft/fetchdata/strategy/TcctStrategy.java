/*
 * Contract for a consumption tax draft fetch. getEngineGroup declares engine groups, and
 * executeRuleFetch runs them with a request context and model, returning one result per engine
 * that produced output.
 */
package kd.taxc.tcct.business.draft.fetchdata.strategy;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.tcct.common.dto.DraftFetchResultDto;
import kd.taxc.tcct.common.dto.TcctDraftEngineModel;

/**
 * 消费税草稿申报抓取
 */
public interface TcctStrategy {
	List<DraftFetchResultDto> executeRuleFetch(RequestContext ctx, TcctDraftEngineModel draftEngineModel) throws ExecutionException, InterruptedException, TimeoutException;
	List<EngineTask<TcctDraftEngineModel,DraftFetchResultDto>[]> getEngineGroup();
}
