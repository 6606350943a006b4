/*
 * Guava predicates that filter tasks by assignee, by creator or assignee including ancestors, and
 * by status group. The status predicates ask a StatusGroupManager, except that archived uses the
 * task's user status for task types that TaskType.isLatraps accepts.
 */
package eu.rallanor.task;

import com.google.common.base.Predicate;

import eu.rallanor.managers.StatusGroupManager;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.type.json.TaskType;

public final class TaskPredicates {
  private TaskPredicates(){

  }

  /**
   * The user id is on the left of equals, so a task with a null user id does not match.
   */
  public static Predicate<Task> assignedToMe(final Integer pUserId) {
    return new Predicate<Task>() {
      @Override
      public boolean apply(Task task) {
        return pUserId.equals(task.getUserId());
      }
    };
  }


  /**
   * Matches when the user created or is assigned the task, or is assigned to or created any
   * ancestor reached through localParentId.
   */
  public static Predicate<Task> createdByMeOrAssignedToMe(final Integer pUserId, final TaskDataSource pDs) {
    return new Predicate<Task>() {
      @Override
      public boolean apply(Task task) {
        boolean isParentOfTaskAssignedToMe = false;
        long pParentLocalId = task.localParentId;
        // Walk up the parent chain looking for an ancestor assigned to or created by the user
        while (pParentLocalId != 0) {
          Task parent;
          try {
            // Failing to load an ancestor stops the walk but keeps what was found so far. A null
            // user id on an ancestor simply does not match.
            parent = pDs.getById(pParentLocalId);
            // The next link is read before the match test, so a match does not stop the walk; it
            // ends only at a localParentId of 0.
            pParentLocalId = parent.localParentId;
            try {
              if (pUserId.equals(parent.getUserId()) ||
                      pUserId.equals(parent.getCreatedUserId())) {
                isParentOfTaskAssignedToMe = true;
              }
            } catch (Exception ex) {
            }
          } catch (Exception ex) {
            break;
          }
        }

        return pUserId.equals(task.getCreatedUserId()) ||
            pUserId.equals(task.getUserId()) || isParentOfTaskAssignedToMe;
      }
    };
  }

  public static Predicate<Task> archived(final StatusGroupManager pManager) {
    return new Predicate<Task>() {

      @Override
      public boolean apply(Task input) {
        // For these task types archived means the user status equals Task.STATE_ARCHIVE; all other
        // tasks count as archived once the manager reports them finished.
        if (TaskType.isLatraps(input.getTypeId())) {
          return Task.STATE_ARCHIVE.equals(input.getUserStatus());
        }

        return pManager.isFinished(input);
      }
    };
  }

  public static Predicate<Task> processing(final StatusGroupManager pManager) {
    return new Predicate<Task>() {
      @Override
      public boolean apply(Task input) {
        return pManager.isProcessing(input);
      }
    };
  }

  public static Predicate<Task> problem(final StatusGroupManager pManager) {
    return new Predicate<Task>() {
      @Override
      public boolean apply(Task input) {
        return pManager.isProblem(input);
      }
    };
  }
}
