// Stand-in for the host platform: a scheduled task as the scheduler reports it (id, whether it has
// ended, and the data it left).
package kd.bos.schedule.api;

public class TaskInfo {
    private final String id;
    private final boolean taskEnd;
    private final String data;

    public TaskInfo(String id, boolean taskEnd, String data) {
        this.id = id;
        this.taskEnd = taskEnd;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public String getData() {
        return data;
    }
}
