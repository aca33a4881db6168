// Stand-in for the host platform's task state: the job it runs, its progress, whether it ended and
// the error it ended with (null when it succeeded).
package kd.bos.schedule.api;

public class TaskInfo {

    private final String jobId;
    private int progress;
    private boolean taskEnd;
    private String errorMessage;

    public TaskInfo(String jobId) {
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
