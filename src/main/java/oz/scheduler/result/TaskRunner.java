/*
 * Runs one scheduled task on its own thread. It waits for a permit from the shared ThrottleGate
 * owned by PeriodicCheckThread, and if one is granted within the task's taskwait_timeout it starts
 * a FormResultSaveThread and joins it. With the Applet viewer type and a memory limit set, it also
 * waits for memory use to drop below that limit, and it records the execution time. In every case
 * the task is unregistered from TaskInfoManager and the idle timestamp is refreshed; on a timeout
 * a memory line may go to the monitor log.
 */
package oz.scheduler.result;

import com.ralreto.log4oz.OZLog;

import oz.framework.log.OZLogManager;
import oz.scheduler.ThrottleGate;
import oz.scheduler.main.LogConfigurator2;
import oz.scheduler.main.OZScheduler;
import oz.scheduler.main.PropertiesManager;
import oz.scheduler.main.TaskInfoManager;
import oz.scheduler.task.TaskInfo;
import oz.util.StringUtil2;
import oz.util.archive.PathNormalizer;

public class TaskRunner extends Thread {
	OZLog log;
	TaskInfo task;
	boolean result = true;
	
	private static OZLog monitorLog = OZLogManager.getLogger("scheduler_monitor");
	
	public TaskRunner(OZLog log, TaskInfo task) {
		this.log = log;
		this.task = task;
	}

	public void run() {
		ThrottleGate waiter = PeriodicCheckThread.waiter;
		
		String name = task.getTaskFileName()+task.getSubDirectory()+"/"+task.getEntryName();
		PathNormalizer.normalize(name);
				
		// A missing or non-numeric taskwait_timeout becomes 0, and its meaning is left to
		// ThrottleGate.
		int timeout = StringUtil2.parseIntOrDefault(task.getUdeProperties().getProperty("taskwait_timeout"), 0);
				
		if (PropertiesManager.getViewerType().equalsIgnoreCase("Applet") ) { //Viewer type이 applet인 경우
			try {
				if (PropertiesManager.getMemoryPercentage() > 0) { //프로퍼티에서 메모리 리미트 값이 있는 경우
					result = waiter.tryAcquireWhenMemoryBelow(log,PropertiesManager.getMemoryPercentage(), timeout);//메모리가 리미트 보다 낮아질때까지 기다렸다가 결과를 받는다.
				} else {
					result = waiter.tryAcquire(timeout);//아니면 그냥 스케줄러에 있는 락이 해제될때까지 기다렸다가 결과를 받는다.
				}
				// In this branch the execution time is recorded even when the wait timed out; the
				// other branch doesn't record it.
				task.setLastExecuted(System.currentTimeMillis());
				if (!result) {// 타임아웃으로 Task를 실행하지 못할경우
					log.warn("[" + task.getTaskFileName() + "] Exceeds the task wait time.");//time out 처리 알림(logger)
					// The monitor line is written only for these four pointFlags values.
					if (LogConfigurator2.pointFlags == 4 || LogConfigurator2.pointFlags == 5 || LogConfigurator2.pointFlags == 6 || LogConfigurator2.pointFlags == 7) {
						monitorLog.info(buildMemoryLog(task.getTaskFileName(), "END", getSchedulerState(), getPendingCount()));//메모리로깅 (비정상종료시)
					}
				} else {//정상수행의 경우
					FormResultSaveThread resultThread = new FormResultSaveThread(task);//결과 처리 스레드를 별도 생성
					// Refreshing the idle timestamp here and again in finally pushes back the
					// moment PeriodicCheckThread's idle check can fire.
					PropertiesManager.setIdleTime(System.currentTimeMillis());
					resultThread.start();
					try {
						// join keeps this thread busy until the results are saved, so the finally
						// below runs only after that.
						resultThread.join();
					} catch (InterruptedException e) {
						log.error(e.getMessage());
					}
				}
			} finally {
				TaskInfoManager.unregister(task);
				PropertiesManager.setIdleTime(System.currentTimeMillis());
			}
		} else { // Viewer type이 applet이 아닌 경우
			try {
				result = waiter.tryAcquire(timeout);
				if (!result) {// 타임아웃으로 Task를 실행하지 못할경우
					log.warn("[" + task.getTaskFileName() + "] Exceeds the task wait time.");
					if (LogConfigurator2.pointFlags == 4 || LogConfigurator2.pointFlags == 5 || LogConfigurator2.pointFlags == 6 || LogConfigurator2.pointFlags == 7) {
						monitorLog.info(buildMemoryLog(task.getTaskFileName(), "END", getSchedulerState(), getPendingCount()));//메모리로깅 (비정상종료시)
					}
				} else {//정상수행의 경우
					FormResultSaveThread resultThread = new FormResultSaveThread(task);
					PropertiesManager.setIdleTime(System.currentTimeMillis());
					resultThread.start();
					try {
						resultThread.join();
					} catch (InterruptedException e) {
						log.error(e.getMessage());
					}
				}
			} finally {
				TaskInfoManager.unregister(task);
				PropertiesManager.setIdleTime(System.currentTimeMillis());
			}
		}
	}
	
	private int getPendingCount() {
		// Pending work is the dispatcher queue's task count plus the threads waiting at the gate.
		return OZScheduler.queue.taskCount() + PeriodicCheckThread.waiter.queueLength();
	}
	
	private int getSchedulerState() {
		return PeriodicCheckThread.waiter.inUse();
	}
	
	/**
	 * Builds a line separated by tabs and bars: action, used MB, total MB, permits in use, pending
	 * count, task name; e.g. 300 MB total with 100 MB free gives 200.0MB used and 300.0MB total.
	 */
	private String buildMemoryLog(String taskName, String action, int state, int que) {
		Runtime runtime = Runtime.getRuntime();
		long total = runtime.totalMemory();
		long free = runtime.freeMemory();
		
		long used_mem = total - free;

		// Integer division truncates before the float cast, so the values are whole megabytes,
		// e.g. 1572863 bytes gives 1.
		used_mem = used_mem / 1024 / 1024;
		total = total / 1024 / 1024;

		float used_mem_float = (float) used_mem;
		float total_mem_float = (float) total;

		StringBuffer sb = new StringBuffer();
		sb.append(action).append("\t | ").append(used_mem_float).append("MB\t | ").append(total_mem_float).append("MB\t | ").append(state).append("\t | ").append(que).append("\t | ").append(taskName).append("\t");
		return sb.toString();
	}
}
