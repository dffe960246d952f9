/*
 * Task definition whose constructor only sets its mode to 3.
 */
package oz.scheduler.task;

public class ExportProgramTask extends TaskDefinition {
	
	public ExportProgramTask() {
		setMode(3);
	}
	
	
}
