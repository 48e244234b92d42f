// Stand-in for the host platform: the base of a task-click plug-in. The host hands it the main view,
// the job's form info and the task; the progress form's page id is kept once one is opened.
package kd.bos.schedule.form;

import kd.bos.form.FormShowParameter.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class AbstractTaskClick {
    private IFormView mainView;
    private JobFormInfo jobFormInfo;
    private TaskInfo task;
    private String progressPageId;

    public abstract void click(ClickEventArgs e);

    /** Called by the host before a click. */
    public void init(IFormView mainView, JobFormInfo jobFormInfo, TaskInfo task) {
        this.mainView = mainView;
        this.jobFormInfo = jobFormInfo;
        this.task = task;
    }

    public TaskInfo queryTask() {
        return task;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public String getTaskId() {
        return task.getId();
    }

    public boolean isExistProgressForm() {
        return progressPageId != null;
    }

    public String getProgressPageId() {
        return progressPageId;
    }

    public void setProgressPageId(String progressPageId) {
        this.progressPageId = progressPageId;
    }

    /** The job a task runs. */
    public static class JobInfo {
        private final String appId;

        public JobInfo(String appId) {
            this.appId = appId;
        }

        public String getAppId() {
            return appId;
        }
    }

    /** The job's form info: caption, job and the call-back for the progress form. */
    public static class JobFormInfo {
        private final String caption;
        private final JobInfo jobInfo;
        private final CloseCallBack closeCallBack;

        public JobFormInfo(String caption, JobInfo jobInfo, CloseCallBack closeCallBack) {
            this.caption = caption;
            this.jobInfo = jobInfo;
            this.closeCallBack = closeCallBack;
        }

        public String getCaption() {
            return caption;
        }

        public JobInfo getJobInfo() {
            return jobInfo;
        }

        public CloseCallBack getCloseCallBack() {
            return closeCallBack;
        }
    }
}
