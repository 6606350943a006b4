/*
 * Holds the task orderings used to sort lists: fixed comparators for name, dates, priority, target
 * name, order index and id, plus factories for orderings that need a status manager, a template
 * generator or the data source. Most follow one rule: a missing or unusable key (null, empty or
 * unparseable) sorts before any present key, and two missing keys tie. getServerDefinedComparator
 * turns a field-to-direction map into a chain of these comparators, so the map's iteration order
 * decides which field is compared first.
 */
package eu.rallanor.task;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import eu.rallanor.managers.StatusGroupManager;
import eu.rallanor.task.data.Status;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.data.TaskObject;

import hirondelle.date4j.DateTime;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public final class TaskComparators {
  private TaskComparators() {

  }

  /**
   * Field keys that getServerDefinedComparator recognises; any other key in its map is skipped.
   */
  static final String ORDER_INDEX = "OrderIndex";
  static final String DATE_FROM = "FromDate";
  static final String DATE_TO = "ToDate";
  static final String STATUS_ORDER_INDEX = "StatusOrderIndex";

  /**
   * Only DESCENDING is tested; a direction that upper-cases to anything but "DESC", including
   * "ASC", gives ascending order.
   */
  static final String DESCENDING = "DESC";
  static final String ASCENDING = "ASC";

  /**
   * Case-insensitive name order; null and empty names both count as missing and sort first, so ""
   * and null tie.
   */
  public static final Comparator<Task> NAME_COMPARATOR = new Comparator<Task>() {

    @Override
    public int compare(Task task1, Task task2) {
      boolean task1NameNull = Strings.isNullOrEmpty(task1.getName());
      boolean task2NameNull = Strings.isNullOrEmpty(task2.getName());
      if (task1NameNull && task2NameNull) {
        return 0;
      }
      if (task1NameNull) {
        return -1;
      }
      if (task2NameNull) {
        return 1;
      }
      return task1.getName().compareToIgnoreCase(task2.getName());
    }
  };

  /**
   * Compares to-dates as date4j DateTime values, not as strings; a to-date that
   * DateTime.isParseable rejects sorts before every parseable one.
   */
  public static final Comparator<Task> DATE_TO_COMPARATOR = new Comparator<Task>() {

    @Override
    public int compare(Task task1, Task task2) {
      boolean mToDateOneParseable = DateTime.isParseable(task1.getToDate());
      boolean mToDateTwoParseable = DateTime.isParseable(task2.getToDate());

      if (!mToDateOneParseable && !mToDateTwoParseable) {
        return 0;
      }

      if (!mToDateOneParseable) {
        return -1;
      }

      if (!mToDateTwoParseable) {
        return 1;
      }

      return new DateTime(task1.getToDate()).compareTo(new DateTime(task2.getToDate()));
    }
  };

  /**
   * Same scheme as DATE_TO_COMPARATOR, applied to the created date.
   */
  public static final Comparator<Task> CREATED_DATE_COMPARATOR = new Comparator<Task>() {

    @Override
    public int compare(Task task1, Task task2) {
      boolean mCreatedDateOneParseable = DateTime.isParseable(task1.getCreatedDate());
      boolean mCreatedDateTwoParseable = DateTime.isParseable(task2.getCreatedDate());

      if (!mCreatedDateOneParseable && !mCreatedDateTwoParseable) {
        return 0;
      }

      if (!mCreatedDateOneParseable) {
        return -1;
      }

      if (!mCreatedDateTwoParseable) {
        return 1;
      }

      return new DateTime(task1.getCreatedDate()).compareTo(new DateTime(task2.getCreatedDate()));
    }
  };

  /**
   * Same scheme as DATE_TO_COMPARATOR, applied to the from-date.
   */
  public static final Comparator<Task> DATE_FROM_COMPARATOR = new Comparator<Task>() {

    @Override
    public int compare(Task task1, Task task2) {
      boolean mFromDateOneParseable = DateTime.isParseable(task1.getFromDate());
      boolean mFromDateTwoParseable = DateTime.isParseable(task2.getFromDate());

      if (!mFromDateOneParseable && !mFromDateTwoParseable) {
        return 0;
      }

      if (!mFromDateOneParseable) {
        return -1;
      }

      if (!mFromDateTwoParseable) {
        return 1;
      }

      return new DateTime(task1.getFromDate()).compareTo(new DateTime(task2.getFromDate()));
    }
  };

  /**
   * Same scheme as DATE_TO_COMPARATOR, applied to the finish date.
   */
  public static final Comparator<Task> FINISH_DATE_COMPARATOR = new Comparator<Task>() {
    @Override
    public int compare(Task task1, Task task2) {
      boolean mFinishDateOneParseable = DateTime.isParseable(task1.getFinishDate());
      boolean mFinishDateTwoParseable = DateTime.isParseable(task2.getFinishDate());

      if (!mFinishDateOneParseable && !mFinishDateTwoParseable) {
        return 0;
      }

      if (!mFinishDateOneParseable) {
        return -1;
      }

      if (!mFinishDateTwoParseable) {
        return 1;
      }

      return new DateTime(task1.getFinishDate()).compareTo(new DateTime(task2.getFinishDate()));
    }
  };

  /**
   * Null priorities sort first; present priorities use their own compareTo.
   */
  public static final Comparator<Task> PRIORITY_COMPARATOR = new Comparator<Task>() {

    @Override
    public int compare(Task task1, Task task2) {
      if (task1.getPriority() == null && task2.getPriority() == null) {
        return 0;
      }

      if (task1.getPriority() == null) {
        return -1;
      }

      if (task2.getPriority() == null) {
        return 1;
      }

      return task1.getPriority().compareTo(task2.getPriority());
    }
  };

  /**
   * Orders by the name of the first target object only. The null checks run before the empty
   * checks, so a null target list sorts before an empty one, and both sort before a non-empty
   * list.
   */
  public static final Comparator<Task> OBJECT_NAME_COMPARATOR = new Comparator<Task>() {

    @Override
    public int compare(Task task1, Task task2) {
      if (task1 == task2 || task1.equals(task2)) {
        return 0;
      }

      if (task1.getTarget() == null && task2.getTarget() == null) {
        return 0;
      }

      if (task1.getTarget() == null) {
        return -1;
      }

      if (task2.getTarget() == null) {
        return 1;
      }

      if (task1.getTarget().isEmpty() && task2.getTarget().isEmpty()) {
        return 0;
      }

      if (task1.getTarget().isEmpty()) {
        return -1;
      }

      if (task2.getTarget().isEmpty()) {
        return 1;
      }

      final TaskObject firstTaskObject = task1.getTarget().get(0);
      final TaskObject secondTaskObject = task2.getTarget().get(0);

      String firstTargetName = firstTaskObject.name;
      String secondTargetName = secondTaskObject.name;

      firstTargetName = Strings.nullToEmpty(firstTargetName);
      secondTargetName = Strings.nullToEmpty(secondTargetName);

      // Appending the task id keeps tasks with the same target name from tying; the compare is
      // case-sensitive and character by character, so "Pump{12}" sorts before "Pump{7}" because
      // '1' precedes '7', and a null name becomes "" giving e.g. "{5}".
      firstTargetName = firstTargetName + "{" + task1.getId() + "}";
      secondTargetName = secondTargetName + "{" + task2.getId() + "}";

      return firstTargetName.compareTo(secondTargetName);

    }
  };


  /**
   * Null order indexes sort first.
   */
  public static final Comparator<Task> ORDER_INDEX_COMPARATOR = new Comparator<Task>() {

    @Override
    public int compare(Task task1, Task task2) {
      if (task1.getOrderIndex() == null && task2.getOrderIndex() == null) {
        return 0;
      }

      if (task1.getOrderIndex() == null) {
        return -1;
      }

      if (task2.getOrderIndex() == null) {
        return 1;
      }

      return task1.getOrderIndex().compareTo(task2.getOrderIndex());
    }
  };

  /**
   * Tasks without a server id sort before those with one and are ordered among themselves by
   * localId; server ids are compared by value through unboxing and equals.
   */
  public final static Comparator<Task> ID_COMPARATOR = new Comparator<Task>() {
    @Override
    public int compare(Task task1, Task task2) {
      if (task1.getId() == null && task2.getId() == null) {
        if (task1.localId < task2.localId) return -1;
        if (task1.localId == task2.localId) return 0;
        return 1;
      }
      if (task1.getId() == null) {
        return -1;
      }

      if (task2.getId() == null) {
        return 1;
      }

      if (task1.getId() < task2.getId()) return -1;
      if (task1.getId().equals(task2.getId())) return 0;
      return 1;
    }
  };

  /**
   * Ranks tasks by the orderIndex of the status the manager resolves for each; a task whose status
   * resolves to null sorts first. The manager is asked again on every comparison.
   */
  public static Comparator<Task> createStatusComparator(final StatusGroupManager pManager) {
    return new Comparator<Task>() {
      @Override
      public int compare(Task task1, Task task2) {
        Status status1 = pManager.getStatus(task1);
        Status status2 = pManager.getStatus(task2);
        if (status1 == null && status2 == null) {
          return 0;
        }

        if (status1 == null) {
          return -1;
        }

        if (status2 == null) {
          return 1;
        }

        if (status1.orderIndex < status2.orderIndex) {
          return -1;
        } else if (status1.orderIndex == status2.orderIndex) {
          return 0;
        }
        return 1;
      }
    };
  }

  /**
   * Ranks tasks by custom icon name: names containing "vip" weigh 0, "warning" 1, anything else 2,
   * so ascending order puts VIP tasks first; "vip" is tested first, so an icon containing both
   * weighs 0.
   */
  public static Comparator<Task> createVipComparator(final TaskTemplateGenerator mTemplate) {
    return new Comparator<Task>() {

      // Weights are memoised per task for this comparator's lifetime; weak keys let tasks that are
      // no longer referenced be collected. Lookups go through Task.equals and hashCode.
      private final WeakHashMap<Task, Integer> cache = new WeakHashMap<>();

      @Override
      public int compare(Task task1, Task task2) {
        Integer weight1 = 0;
        Integer weight2 = 0;
        if (!cache.containsKey(task1)) {
          weight1 = getWeight(task1);
          cache.put(task1, weight1);
        }

        if (!cache.containsKey(task2)) {
          weight2 = getWeight(task2);
          cache.put(task2, weight2);
        }

        // Both weights are read back from the cache.
        return cache.get(task1).compareTo(cache.get(task2));
      }

      private Integer getWeight(Task task1) {
        // Lower-casing with Locale.US makes the match ignore case without locale-specific rules.
        String icon = mTemplate.getCustomIconName(task1).toLowerCase(Locale.US);
        if (icon.contains("vip")) {
          return 0;
        }

        if (icon.contains("warning")) {
          return 1;
        }

        return 2;
      }
    };
  }

  /**
   * Orders tasks by their path from the root: each task becomes "/rootId/.../ownId" and the paths
   * compare as strings, so a child sorts right after its parent and ids compare digit by digit,
   * putting "/10" before "/9".
   */
  public static Comparator<Task> createHierarchicalComparator(final TaskDataSource mTaskDataSource) {

    return new Comparator<Task>() {
      @Override
      public int compare(Task lhs, Task rhs) {
        String stringRhs = getHierarchyString(rhs);
        String stringLhs = getHierarchyString(lhs);
        return stringLhs.compareTo(stringRhs);
      }

      private String getHierarchyString(Task task) {
        try {
          Task parentTask = mTaskDataSource.getByTaskId(task.getParentId());
          // A parent id of 0 marks a root task and ends the recursion.
          if (task.getParentId() == 0) {
            return "/" + task.getId().toString();
          }

          return getHierarchyString(parentTask) + "/" + task.getId().toString();
        } catch (IOException e) {
          // An IOException gives an empty string for that level; callers further down the chain
          // still append their own ids to it.
          return "";
        }
      }
    };
  }

  /**
   * Builds one comparator per recognised key, reversed when its direction is "DESC" in any case,
   * and chains them with Ordering.compound so later fields only break ties of earlier ones. For
   * example {"StatusOrderIndex": "asc", "ToDate": "desc"} in that iteration order sorts by status
   * order, then latest to-date first, with unparseable to-dates last. With no recognised key every
   * pair compares equal.
   */
  public static final Comparator<Task> getServerDefinedComparator(Map<String, String> pOrderByFields, StatusGroupManager pManager) {
    List<Comparator<Task>> comparators = Lists.newArrayList();
    for (Map.Entry<String, String> entry : pOrderByFields.entrySet()) {
      Comparator<Task> comparator = null;
      switch (entry.getKey()) {
        case TaskComparators.DATE_FROM:
          comparator = TaskComparators.DATE_FROM_COMPARATOR;
          break;
        case TaskComparators.DATE_TO:
          comparator = TaskComparators.DATE_TO_COMPARATOR;
          break;
        case TaskComparators.ORDER_INDEX:
          comparator = TaskComparators.ORDER_INDEX_COMPARATOR;
          break;
        case TaskComparators.STATUS_ORDER_INDEX:
          comparator = TaskComparators.createStatusComparator(pManager);
          break;
      }

      if (comparator != null) {
        if (DESCENDING.equals(entry.getValue().toUpperCase(Locale.US))) {
          comparators.add(Collections.reverseOrder(comparator));
        } else {
          comparators.add(comparator);
        }
      }
    }
    return Ordering.compound(comparators);
  }
}
