/*
 * JSON model of a task type that keeps only the ID field and skips unknown fields. Static helpers
 * sort raw type ids into groups using fixed numeric constants and sets. Equality and hashing use
 * id alone, so two parsed objects with the same ID are equal.
 */
package eu.rallanor.task.type.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskType {

	public static final String NOT_SELECTABLE = "0";
	public static final String SELECTABLE = "1";
	
	public static final int LATRAPS_MULTITASK = 8;
	public static final int LATRAPS_SUBTASK_TASK = 9;
	public static final int KLASDEIL_TASK = 30;

	public static final int LOGISTICS_TASK = 4;

	public static final int REST_TASK = 10;
	
	public static final int LVMZDZ_ORG_ID = 5106;

	public static final int LVMZDZ_SUBTASK_TASK = 4;
	public static final int LVMZDZ_SUBTASK_TASK2 = 5;
	
	/**
	 * isScannable answers true only for ids 2, 3 and 4.
	 */
	private static final Set<Integer> LOGISTIC_TASK = ImmutableSet.of(2, 3, 4);
			
	private static final Set<Integer> LATRAPS = ImmutableSet.of(7, 8, 9);
	
	@JsonProperty("ID")
	public int id;

	public static boolean isLatraps(final Integer taskTypeId) {
		return LATRAPS.contains(taskTypeId);
	}
	
	public static boolean isKlasDeil(final Integer taskTypeId) {
		// Comparing with an int unboxes taskTypeId, so a null argument throws NullPointerException
		// instead of returning false.
		return KLASDEIL_TASK ==  taskTypeId;
	}
	
	public static boolean isLVMZDZ(final Integer taskTypeId) {
		// This checks the literal 4 and also unboxes, so null throws. The result matches the same
		// id as LOGISTICS_TASK and LVMZDZ_SUBTASK_TASK.
		return taskTypeId == 4;
	}
	
	public static boolean isMultitask(final Integer taskTypeId) {
		// Boxing the constant and calling equals makes a null argument return false instead of
		// throwing.
		return Integer.valueOf(LATRAPS_MULTITASK).equals(taskTypeId);
	}

	public static boolean isLatrapsSubtaskTask(final Integer taskTypeId) {
		return Integer.valueOf(LATRAPS_SUBTASK_TASK).equals(taskTypeId);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// For id 8 the hash is 31 * 1 + 8 = 39.
		result = prime * result + id;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		TaskType other = (TaskType) obj;
		if (id != other.id) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "TaskType [id=" + id + "]";
	}

	public static boolean isScannable(Integer taskTypeId) {
		// ImmutableSet.contains returns false for null, so a null id is simply not scannable.
		return LOGISTIC_TASK.contains(taskTypeId);
	}

}
