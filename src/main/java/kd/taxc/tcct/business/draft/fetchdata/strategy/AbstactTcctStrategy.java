/*
 * Runs groups of extraction engines for a consumption tax draft on a thread pool and collects
 * their results. getEngineGroup supplies the groups. It returns an empty list here, so
 * executeRuleFetch returns an empty list unless a subclass overrides getEngineGroup. Each task in
 * a group gets the same context and model, and all of a group's tasks are submitted before any
 * result is awaited. Groups therefore run one after another, while tasks within one group run at
 * the same time. Per-task timings are written as a single log message at the end.
 */
package kd.taxc.tcct.business.draft.fetchdata.strategy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.tcct.common.dto.DraftFetchResultDto;
import kd.taxc.tcct.common.dto.TcctDraftEngineModel;

/**
 * 消费税草稿申报抓取
 */
public class AbstactTcctStrategy implements TcctStrategy{

	private static Log logger = LogFactory.getLog(AbstactTcctStrategy.class);

	@Override
	public List<DraftFetchResultDto> executeRuleFetch(RequestContext ctx, TcctDraftEngineModel draftEngineModel)
			throws ExecutionException, InterruptedException, TimeoutException {
		// Only non-null task results are added, in group order and then submission order within
		// each group.
		List<DraftFetchResultDto> results = new ArrayList<>(0);
		/**
		 * 执行线程的Future
		 */
		List<Future> futures = new ArrayList<>();
		/**
		 * 执行引擎的Name,
		 * 与futures的集合相对应
		 */
		List<String> engineName = new ArrayList<>();
		List<EngineTask<TcctDraftEngineModel,DraftFetchResultDto>[]> engineTaskList = getEngineGroup();		
		/**
		 * logs集合
		 */
		List<String> logs=new ArrayList<>(16);
		for (int i = 0; i < engineTaskList.size(); i++) {
			//先处理引擎
			for (EngineTask<TcctDraftEngineModel,DraftFetchResultDto> task : engineTaskList.get(i)) {
				//设置当前的上下文,以及参数
				task.setCtx(ctx);
				task.setEngineModel(draftEngineModel);
				// Every task of the group is queued before the loop below waits on the first one,
				// so waiting on task 0 does not hold back task 1.
				futures.add(ThreadPoolsService.getInstance().submitFutrue(task));
				engineName.add(task.getClass().getName());
			}

			//从结果中取出FetchCellSummaryDto
			for (int j = 0; j < futures.size(); j++) {
				//循环取值,超时是300S
				long start=System.currentTimeMillis();
				// Each get has its own 300-second limit, counted from when the loop reaches that
				// future, so a two-task group can wait up to 600 seconds. The measured time is
				// wait time, not run time: a task that has already finished logs close to 0 ms. A
				// timeout or task failure leaves through the declared exceptions before the log
				// line below is written.
				Object o = futures.get(j).get(300, TimeUnit.SECONDS);
				if (o!=null){
					// The cast requires every task to produce a DraftFetchResultDto; any other
					// result type throws ClassCastException.
					results.add((DraftFetchResultDto)o);
				}
				//存储log
				logs.add(engineName.get(j)+"engine uesed time is:"+(System.currentTimeMillis()-start));
			}
			// 只读取本组的Future,下一组不再重复读取
			futures.clear();
			// Clearing both lists keeps index j pointing at the same task in futures and
			// engineName for the next group.
			engineName.clear();
		}
		logger.info(logs.stream().collect(Collectors.joining("\n")));
		return results;
	}

	@Override
	public List<EngineTask<TcctDraftEngineModel, DraftFetchResultDto>[]> getEngineGroup() {
		// Default with no groups, which makes executeRuleFetch return an empty list.
		return new ArrayList<EngineTask<TcctDraftEngineModel, DraftFetchResultDto>[]>(0);
	}

}
