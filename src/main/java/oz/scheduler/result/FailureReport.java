/*
 * Tracks how far a scheduled task got through three stages and turns that into a failure text. The
 * caller moves a step counter with advanceStep, or sets it past the last stage with
 * markAllStepsDone, and then calls buildReport. buildReport prints server and task details, a
 * summary from describeFailure, the completed stages, the failed stage and then the caller's error
 * detail.
 */
package oz.scheduler.result;

import oz.scheduler.ServerInfo;
import oz.scheduler.task.TaskDefinition;
import oz.scheduler.task.TaskInfo;

class FailureReport {
    private static final String[] STEP_DESCRIPTIONS = {
            "Creating a scheduled data module file at OZ Server.",  // index 0
            "Creating Export files.",                              // index 1
            "Sending a mail."};                                    // index 2

    private static final int TOTAL_STEPS = STEP_DESCRIPTIONS.length;
    /**
     * Starts at -1 before any advanceStep call; after n calls it is n - 1, the index of the stage
     * treated as current, and TOTAL_STEPS (3) means every stage finished.
     */
    private int currentStep = -1;

    public FailureReport() {}

    public final void advanceStep() {
        this.currentStep++;
    }

    public final void markAllStepsDone() {
        this.currentStep = TOTAL_STEPS;
    }

    public final String buildReport(TaskInfo task, String errorDetail) {
        StringBuffer buffer = new StringBuffer();
        ServerInfo serverInfo = task.getServerInfo();

        buffer.append("------------------------------------------------------------------\n");
        buffer.append("OZ Server Information : ");
        // Daemon servers are identified by IP and port, others by URL.
        if (serverInfo.getIsDaemon()) {
            buffer.append("   IP : ").append(serverInfo.getIP()).append(" , Port : ")
            .append(serverInfo.getPortNo());
        } else {
            buffer.append("   URL : ").append(serverInfo.getURL());
        }
        
        buffer.append("\nScheduled Task ID : " + task.getTaskFileName());
        buffer.append("\n------------------------------------------------------------------\n\n");

        buffer.append("Message : " + this.describeFailure()).append("\n\n");

        // When all steps are done, the report holds only the header, the Succeeded message and the
        // detail, with no step list.
        if (this.currentStep == TOTAL_STEPS) {
            buffer.append(errorDetail);
            return buffer.toString();
        }

        boolean isTaskDef = true;
        boolean useScheduledData = true;

        try {
            // The cast test decides which step labels are used; a task that is not a
            // TaskDefinition prints Start scheduler init. for every completed step.
            TaskDefinition taskDef = (TaskDefinition) task;
            useScheduledData = taskDef.isUseScheduledData();
        } catch (ClassCastException e) {
            isTaskDef = false;
        }

        if (isTaskDef) {
            // Stages below currentStep are listed as successes. Example: currentStep 2 with
            // scheduled data lists the data-module and export stages, then names Sending a mail.
            // as the failed stage under the message Mailing Failed.
            for (int i = 0; i < this.currentStep; i++) {
                if (task instanceof TaskDefinition) {
                    // When the definition does not use scheduled data, the first step is reported
                    // as scheduler init rather than file creation.
                    if (!useScheduledData && i == 0) {
                        buffer.append("** Success Step : ").append("Start scheduler init.");
                    } else {
                        buffer.append("** Success Step : ").append(STEP_DESCRIPTIONS[i]);
                    }
                }
            }
        } else {
            for (int i = 0; i < this.currentStep; i++) {
                buffer.append("** Success Step : ").append("Start scheduler init.");
            }
        }

        // This index must lie in 0..2; a currentStep still at -1 is reported as the first step.
        buffer.append("\n** Fail Step    : ").append(STEP_DESCRIPTIONS[Math.max(this.currentStep, 0)])
              .append("\n\n");

        buffer.append("Detaild Message : \n\n");
        buffer.append(errorDetail);

        return buffer.toString();
    }

    public final String describeFailure() {
        // -1 and 0 both read Failed; any value above 2, including TOTAL_STEPS, reads Succeeded.
        switch (this.currentStep) {
            case -1:
            case 0:
                return "Failed";
            case 1:
                return "Exporting Failed";
            case 2:
                return "Mailing Failed";
            default:
                return "Succeeded";
        }
    }
}
