/*
 * Counts the handler threads currently running. One shared instance comes from the holder class,
 * and each handler increments the count on start and decrements it on end, under one lock.
 */
package oz.scheduler.cp;

public class OZHandlerManage {
	private final Object handlerLock = new Object();
	int activeHandlerCount = 0;
	
	OZHandlerManage() {
		activeHandlerCount = 0;
	}
	
	public static OZHandlerManage getInstance() {
		return OZHandlerManageHolder.INSTANCE;
	}
	
	public void startHandler() {
		synchronized (handlerLock) {
			activeHandlerCount++;
		}
	}
	
	public int getActiveHandlerCount() {
		synchronized (handlerLock) {
			return activeHandlerCount;
		}
	}
	
	public void endHandler() {
		synchronized (handlerLock) {
			activeHandlerCount--;
		}
	}
	
	public void release() {
		activeHandlerCount = 0;
	}
}
