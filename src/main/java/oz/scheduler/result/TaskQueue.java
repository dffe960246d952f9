/*
 * Keeps pending tasks in a Vector; the field is static, so every TaskQueue instance reads and
 * changes the same list.
 */
package oz.scheduler.result;

import java.util.Vector;

import oz.scheduler.task.TaskInfo;

public class TaskQueue {
    private static Vector tasks = new Vector();

    public Vector getTasks() {
        return tasks;
    }

    public int taskCount() {
        return tasks.size();
    }

    public void addTask(TaskInfo task) {
        tasks.add(task);
    }

    public void removeTask(TaskInfo task) {
        tasks.remove(task);
    }
}
