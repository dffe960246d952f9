/*
 * A polling loop that, about every 40 seconds or whenever the tasks monitor is notified, walks the
 * shared task table. It hands each due TaskInfo to the dispatcher and deletes tasks that have no
 * more runs. It also owns the static ThrottleGate sized by numTask that TaskRunner threads
 * acquire, and a static registry of child processes that are destroyed on shutdown. When nothing
 * ran in a pass and the gate has no permits in use, it may start the idle-time handler.
 * stopChecking ends the loop by clearing running and notifying the tasks monitor.
 */
package oz.scheduler.result;

import com.ralreto.log4oz.OZCategory;
import com.ralreto.log4oz.OZLog;

import java.util.Vector;

import oz.framework.log.OZLogManager;
import oz.scheduler.ThrottleGate;
import oz.scheduler.export.SvgRepositoryCleanTask;
import oz.scheduler.idletime.OZSchedulerIdleTime;
import oz.scheduler.idletime.OZSchedulerIdleTimeHandler;
import oz.scheduler.main.PropertiesManager;
import oz.scheduler.task.TaskInfo;
import oz.version.OZSCHEDULERVER;

public class PeriodicCheckThread extends Thread{
	private static OZLog log = null;
	private static OZLog monitorLog = OZLogManager.getLogger("scheduler_monitor");			

	/**
	 * Child processes registered from anywhere; Vector's methods are synchronized, so registering
	 * and unregistering work from any thread.
	 */
	private static Vector processes = new Vector();
	
	public static void registerProcess(Process p) {
		processes.add(p);
	}
	
	public static boolean unregisterProcess(Process p) {
		return processes.remove(p);
	}
	
	public static void destroyAllProcesses() {
		Process p = null;
		
		// Removes from the front until the list is empty, so processes registered while this runs
		// are destroyed too.
		while(processes.size() > 0) {
			p = (Process)processes.remove(0);
			System.out.println("Destory process :" +p);
			p.destroy();
		}
		
		monitorLog.info("Scheduler server is close.");
	}
	
	private boolean running = true;
	
	public void stopChecking() {
		running = false;
		// notify wakes the loop out of its 40-second wait so it sees running is false; the call
		// has to be made while holding the tasks monitor.
		synchronized(tasks) {
			tasks.notify();
		}
		
		destroyAllProcesses();
	}
	
	public boolean isRunning() {
		return running;
	}

	public static ThrottleGate waiter = null;

	private Vector tasks;
	private TaskQueue dispatcher;

	public PeriodicCheckThread(Vector tasks, TaskQueue dispatcher, int numTask){
		super();
		this.tasks = tasks;
		this.dispatcher = dispatcher;

		log = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".PeriodicallyCheck");
		// The gate is static and replaced by each new instance, so TaskRunner uses the gate of the
		// most recently built checker.
		waiter = new ThrottleGate(numTask);
	}

	public void run(){
		FormResultSaveThread.setTaskQueue(tasks);

		boolean isIdleTime = true;
		// The whole loop holds the tasks lock and releases it only inside wait, which is when
		// other threads can change the table or notify.
		synchronized(this.tasks){
			while(running){
				// When the start date lies in the future, every task recomputes its next run
				// before the due check below.
				if(TaskInfo.isScheduledInFuture()) { //초기 설정 시 started_date 미래 설정
					for(int i=0;i<this.tasks.size();i++) {
						Vector v = (Vector)this.tasks.elementAt(i);
						// Index 0 of each inner vector is skipped; TaskInfo entries start at index
						// 1.
						for(int j=1;j<v.size();j++) {
							TaskInfo ti = (TaskInfo)v.elementAt(j);
							ti.resetNextRun();
						}
					}
				}

				for(int i=0;i<this.tasks.size();i++){ 
					Vector v = (Vector)this.tasks.elementAt(i);
					for(int j=1;j<v.size();j++){
						TaskInfo ti = (TaskInfo)v.elementAt(j);
						// A run state of 1 means the task is due now, a negative one means it was
						// expunged, and any other value leaves it alone.
						int flag = ti.getRunState();
						if(flag == 1) { //전체 Task에 대해 run상태가 실행상태인 Task를 add요청
							log.debug("TaskExcute[" + ti.getTaskFileName() +"] is started.");
							ti.setStatus('R'); //major task에서 sub Task에 대해 실행 상태를 부여해주고 실행시작 알림.
							dispatcher.addTask(ti); 
							isIdleTime = false;
						} else if (flag < 0) {//expunge 된 TaskInfo가 있으면 즉시 삭제. 
							if (!ti.deleteTaskFile()) {
								log.error("[fileName : " + ti.getTaskFullFileName() + "] Can't delete a task-info file.");
							}
							// After element j is removed, j-- makes the loop visit the same index
							// again, which now holds the next task.
							v.removeElementAt(j);
							j--;
							log.info("%% Because Task [" + ti.getTaskFileName() + "] has no more scheduled running time, task is deleted. %%");	
						}						
					}
				}

				//idle time일때 idle time 이벤트 처리....
				if (isIdleTime && waiter.inUse() == 0 && PropertiesManager.getOZSchedulerIdleTime() != null && PropertiesManager.getIdleTime() > 0) {
					long currentTime = System.currentTimeMillis();
					long idleTime = PropertiesManager.getIdleTime();
					
					// This fires once the last idle timestamp is older than the overtime setting
					// in seconds, e.g. an idleTime of 10000 ms and an overtime of 60 s fire after
					// 70000 ms; resetting the timestamp first stops the next pass from firing
					// again.
					if (!PropertiesManager.getIdleTimeActive() && ((idleTime + (PropertiesManager.getIdleTimeOvertime() * 1000)) < currentTime)) {
						PropertiesManager.setIdleTime(System.currentTimeMillis());

						OZSchedulerIdleTimeHandler handler = null;
						// With this idle-time class, the handler gets the underlying category,
						// which requires log to be an OZCategory.
						if (PropertiesManager.getOZSchedulerIdleTime() instanceof OZSchedulerIdleTime) {
							handler = new OZSchedulerIdleTimeHandler(((OZCategory)log).getCategory());
						} else {
							handler = new OZSchedulerIdleTimeHandler(log);
						}
						Thread handlerThread = new Thread(handler);
						handlerThread.start();		
					}
				}

				// A repository clean task starts on a new thread on every pass, whether or not
				// anything ran.
				Thread t = new Thread(new SvgRepositoryCleanTask(log));
				t.start();

				// Reset so the next pass judges idleness only from its own dispatches.
				isIdleTime = true;

				try{
					this.tasks.wait(40000); // 40초마다 검사
				}catch(InterruptedException ie){
					log.error(ie);
				}
			}
		}
	}
}
