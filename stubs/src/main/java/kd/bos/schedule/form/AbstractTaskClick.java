// Stand-in for the host platform's click handler of a background task (run when the user clicks the
// task in the task list): JobForm.clickTask gives it the task and the main view.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class AbstractTaskClick {

    private TaskInfo taskInfo;
    private IFormView mainView;

    /** Stand-in: called by JobForm.clickTask before click. */
    public void setContext(TaskInfo taskInfo, IFormView mainView) {
        this.taskInfo = taskInfo;
        this.mainView = mainView;
    }

    public void click(ClickEventArgs e) {
    }

    /** Whether the task may be released (removed from the task list). */
    public boolean release() {
        return true;
    }

    public TaskInfo queryTask() {
        return taskInfo;
    }

    public IFormView getMainView() {
        return mainView;
    }
}
