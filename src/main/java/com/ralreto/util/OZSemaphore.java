package com.ralreto.util;

import com.ralreto.log4oz.OZLog;

import java.util.Hashtable;

/**
 * Semaphore
 */
public class OZSemaphore {
	
	private static int maxConcurrentProcess;
	
	/**
	 * 최대 동시 접근 가능 수  
	 */
	private final int maxConcurrent;
	/**
	 * 현재 running중인 Thread 수
	 */
	private volatile int concurrentCount;
	/**
	 * 대기중인 Thread수
	 */
	private volatile int waitingCount;
	
	private static Hashtable semaphores = new Hashtable();
	private final Object[] waitMonitor = new Object[0];
	private static final Object[] instanceLock = new Object[0];

	public static OZSemaphore getInstance(Object key) {
		synchronized (instanceLock) {
			OZSemaphore sem = (OZSemaphore) semaphores.get(key);
			if (sem == null) {
				sem = new OZSemaphore();
				semaphores.put(key, sem);
			}
			return sem;
		}
	}
		
	public static void setMaxConcurrentProcess(int count) {
		if (count <= 0) {
			throw new IllegalArgumentException("Value must be bigger than 0. (" + count  + ")");
		}
		maxConcurrentProcess = count;
	}
	
	private OZSemaphore() {
		this.maxConcurrent = maxConcurrentProcess; 
		this.concurrentCount = 0;
		this.waitingCount = 0;
	}
	
	/**
	 * @param permits 최대 동시 접근 가능 수
	 */
	public OZSemaphore(int permits) {
		if (permits <= 0) {
			throw new IllegalArgumentException("Value must be bigger than 0. (" + permits  + ")");
		}
		this.maxConcurrent = permits; 
		this.concurrentCount = 0;
		this.waitingCount = 0;
	}
	
	private synchronized void releasePermits(int permits) {
		waitingCount--;
		concurrentCount -= permits;
		if (concurrentCount < maxConcurrent) {
			// all: a thread of acquire(log, rate) may be waiting on this monitor too
			notifyAll();
		}
		//lock 상태로 대기하던 쓰레드(lock)를 해제
		if (maxConcurrent == concurrentCount) {
			synchronized (waitMonitor) {
				waitMonitor.notify();
			}
		}
	}
	
	private synchronized void acquirePermits(int permits) {
		waitingCount++;
		while (concurrentCount >= maxConcurrent) {
			try {
				wait();
			} catch (InterruptedException ignored) {
			}
		}
		concurrentCount += permits;
	}
	
	public void acquire() {
		acquirePermits(1);
	}

	/**
	 * 여기서 acquire 하면서 maxheap 사이즈 때문에 acquire 못하는 녀석은 대기 한다.
	 * 200ms 단위로 대기하고 300번 체크하면(60초) gc를 한번 시도한다.
	 * 대기 중에는 모니터를 놓으며, 다른 쓰레드의 release로 200ms 전에 깨어날 수 있다.
	 * @param log 대기 경고를 남길 로그
	 * @param maxHeapUseRate 허용하는 최대 힙 사용률(%)
	 */
	public synchronized void acquire(OZLog log, int maxHeapUseRate){
		int bo100 = 0;
		while(true){
			double total = Runtime.getRuntime().totalMemory();
			double free = Runtime.getRuntime().freeMemory();
			int heapUseRate = (int)(((total - free) / total) * 100);
			if(heapUseRate < maxHeapUseRate){
				break;
			}

			if (this.getConCurrentCount() == 0){
				if(bo100 == 0)
					log.warn("Heap Memory use exceed set limit, the viewer is waiting to be executed. The viewer is running 0.");
			}else{
				if(bo100 == 0)
					log.warn("Heap Memory use exceed set limit, the viewer is waiting to be executed.");
			}
			
			try {
				// wait, not sleep: it lets go of the monitor, so other threads' release, acquire
				// and unlock go on meanwhile
				wait(200);
				bo100++;
			} catch (InterruptedException e) {
			}
			
			if(bo100 == 300){
				bo100 = 0;
				Runtime.getRuntime().gc();
			}
		}
		
		acquirePermits(1);
	}
	
	public void release() {
		releasePermits(1);
	}
	
	public void lock() {
		acquirePermits(maxConcurrent);
		
		synchronized(waitMonitor) { 		 
			while (maxConcurrent != concurrentCount) { 
				try { 
					waitMonitor.wait();
				} catch (InterruptedException e) { 
				}
			}
		}
	}
	
	public void unlock() {
		releasePermits(maxConcurrent);			
	}
	
	public int getConCurrentCount(){
		return this.concurrentCount;
	}
	
	public int getWaitQueueCount(){
		return this.waitingCount - this.concurrentCount;
	}
	
	public static void dispose() {
		semaphores.clear();
		
	}
	
	
	

}
