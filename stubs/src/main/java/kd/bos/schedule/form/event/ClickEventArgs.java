// Stand-in for the host platform: a click on a task in the task bar; the plug-in may ask for the
// task to be cleared.
package kd.bos.schedule.form.event;

public class ClickEventArgs {
    private boolean clearTask;

    public boolean isClearTask() {
        return clearTask;
    }

    public void setClearTask(boolean clearTask) {
        this.clearTask = clearTask;
    }
}
