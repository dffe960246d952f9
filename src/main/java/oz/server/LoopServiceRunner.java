package oz.server;

/** LoopService의 loopService()를 실행한다.
 */
class LoopServiceRunner implements Runnable {
  LoopService target;

  /**
   * Construct LoopServiceRunner.
   *
   * @param target service whose loop is run.
   */
  public LoopServiceRunner(LoopService target) {
    this.target = target;
  }

  /**
   * Runs the target's loop on whichever thread executes this Runnable; the method returns only
   * when loopService() returns.
   */
  public final void run() {
    target.loopService();
  }
}
