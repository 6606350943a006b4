/*
 * Holds a task id and a finish state in public fields. The one-argument constructor leaves the
 * state at its default of true.
 */
package eu.rallanor.task.event;

public class TaskRecalcFinishedEvent {
	public Integer mTaskId;
	public Boolean mFinishState = true;
	
	public TaskRecalcFinishedEvent(Integer taskId) {
		this.mTaskId = taskId;
	}
	
	public TaskRecalcFinishedEvent(Integer taskId, Boolean finishState) {
		this.mTaskId = taskId;
		this.mFinishState = finishState;
	}
}
