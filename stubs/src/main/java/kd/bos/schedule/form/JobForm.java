// Stand-in for the host platform's job dispatcher with its progress dialog. Entry points:
//   JobForm.dispatch(JobFormInfo, IFormView)  - runs the job's task class in-process, at once:
//       new <taskClassname>().execute(RequestContext.get(), job params), progress kept on its
//       TaskInfo; then the dialog "closes": the JobFormInfo's CloseCallBack is fired on the view with
//       {taskend: "true", taskinfo: "{\"jobId\":...,\"status\":\"complete\"|\"failure\",...}"}. An
//       exception of the task ends it as a failure (message printed and kept on the TaskInfo).
//   JobForm.clickTask(String jobId, IFormView mainView) - the user clicks the finished task in the
//       task list: runs the job's click class (click with a ClickEventArgs, which it returns); when
//       the handler asks to clear the task and release() allows it, the task is removed.
//   JobForm.queryTask(String jobId) - the task of a dispatched job (null when unknown or cleared).
//   JobForm.lastJobId() - the id of the job dispatched last (the module makes job ids at random).
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.event.ClickEventArgs;

public class JobForm {

    private static final Map<String, JobFormInfo> JOBS = new ConcurrentHashMap<>();
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();
    private static volatile String lastJobId;

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        JobInfo job = jobFormInfo.getJobInfo();
        TaskInfo task = new TaskInfo(job.getId());
        JOBS.put(job.getId(), jobFormInfo);
        TASKS.put(job.getId(), task);
        lastJobId = job.getId();
        System.out.println("[job] " + jobFormInfo.getCaption() + " (" + job.getTaskClassname() + ", " + job.getId() + ")");

        Map<String, Object> params = job.getParams() != null ? job.getParams() : jobFormInfo.getParams();
        AbstractTask executor = newInstance(job.getTaskClassname());
        executor.setTaskInfo(task);
        try {
            executor.execute(RequestContext.get(), params);
        } catch (RuntimeException e) {
            task.setErrorMessage(e.getMessage() == null ? e.toString() : e.getMessage());
            System.err.println("[job] failed: " + task.getErrorMessage());
            e.printStackTrace();
        }
        task.setTaskEnd(true);
        System.out.println("[job] ended" + (task.getErrorMessage() == null ? "" : " with an error") + ", progress " + task.getProgress());

        if (jobFormInfo.getCloseCallBack() != null) {
            JSONObject taskInfo = new JSONObject();
            taskInfo.put("jobId", job.getId());
            taskInfo.put("status", task.getErrorMessage() == null ? "complete" : "failure");
            taskInfo.put("progress", task.getProgress());
            Map<String, String> returnData = new HashMap<>();
            returnData.put("taskend", "true");
            returnData.put("taskinfo", taskInfo.toJSONString());
            jobFormInfo.getCloseCallBack().fire(view, returnData);
        }
    }

    /** Stand-in entry point: the user clicks the finished task of the job. */
    public static ClickEventArgs clickTask(String jobId, IFormView mainView) {
        JobFormInfo jobFormInfo = JOBS.get(jobId);
        if (jobFormInfo == null) {
            throw new IllegalArgumentException("no task for job " + jobId);
        }
        AbstractTaskClick click = newInstance(jobFormInfo.getClickClassName());
        click.setContext(TASKS.get(jobId), mainView);
        ClickEventArgs e = new ClickEventArgs();
        click.click(e);
        if (e.isClearTask() && click.release()) {
            JOBS.remove(jobId);
            TASKS.remove(jobId);
        }
        return e;
    }

    /** Stand-in entry point: the task of a dispatched job, or null. */
    public static TaskInfo queryTask(String jobId) {
        return TASKS.get(jobId);
    }

    /** Stand-in entry point: the id of the job dispatched last. */
    public static String lastJobId() {
        return lastJobId;
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("class " + className, e);
        }
    }
}
