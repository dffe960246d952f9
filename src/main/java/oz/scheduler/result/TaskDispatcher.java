/*
 * Runs as a thread that takes tasks from the shared queue one at a time. While the queue is empty
 * it polls every 200 ms. Otherwise, when idle time is not active, it removes the first task, calls
 * PeriodicCheckThread.waiter according to the memory setting, starts a FormResultSaveThread for
 * the task and records the current time through PropertiesManager.setIdleTime.
 */
package oz.scheduler.result;

import com.ralreto.log4oz.OZLog;

import oz.framework.log.OZLogManager;
import oz.scheduler.main.PropertiesManager;
import oz.scheduler.task.TaskInfo;
import oz.version.OZSCHEDULERVER;

public class TaskDispatcher extends Thread {
    private TaskQueue taskQueue;
    private boolean running = false;
    private OZLog log = null;

    public TaskDispatcher(TaskQueue q) {
        taskQueue = q;

        // Initialize log
        log = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".QueueThread");
    }

    public void resetQueue() {
        taskQueue = new TaskQueue();
        // Clearing running ends the run loop at its next check.
        running = false;
    }

    public void run() {
        running = true;

        while (running) {
            if (taskQueue.taskCount() == 0) {
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                }

                continue;
            }

            // 유후시간이 설정되었는지를 체크하여 설정된 경우 Task를 실행하지 않는다.
            if (!PropertiesManager.getIdleTimeActive()) {
                TaskInfo task = (TaskInfo) taskQueue.getTasks().elementAt(0);

                // The task leaves the queue before it is handed off, so the next pass takes the
                // following task.
                taskQueue.removeTask(task);

                // Check memory status.
                if (PropertiesManager.getMemoryPercentage() > 0) {
                    PeriodicCheckThread.waiter.waitForMemory(log, PropertiesManager.getMemoryPercentage());
                } else {
                    PeriodicCheckThread.waiter.acquire();
                }

                new FormResultSaveThread(task).start();
                PropertiesManager.setIdleTime(System.currentTimeMillis());
            }
        }
    }
}
