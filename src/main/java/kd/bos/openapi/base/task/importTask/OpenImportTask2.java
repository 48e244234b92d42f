/*
 * The scheduled task an import of records handed in as models runs under. The import records its
 * header under the task's id, so that the task's results can be found by it.
 */
package kd.bos.openapi.base.task.importTask;

public class OpenImportTask2 {

    private final String taskId;

    public OpenImportTask2(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }
}
