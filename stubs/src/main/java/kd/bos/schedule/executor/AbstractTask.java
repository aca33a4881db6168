// Stand-in for the host platform's background task: JobForm.dispatch creates it from the job's
// task class and calls execute in-process; feedbackProgress records the progress on its TaskInfo.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {

    private TaskInfo taskInfo;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    /** Stand-in: the task state this task reports to. */
    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public void feedbackProgress(int progress) {
        if (taskInfo != null) {
            taskInfo.setProgress(progress);
        }
    }
}
