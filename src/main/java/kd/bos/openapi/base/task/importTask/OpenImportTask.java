/*
 * The scheduled task a file import runs under. The import records its header under the task's id,
 * so that the task's results can be found by it.
 */
package kd.bos.openapi.base.task.importTask;

public class OpenImportTask {

    private final String taskId;

    public OpenImportTask(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }
}
