/*
 * Answers status questions about tasks. It looks up each task's status group through a per-id
 * cache that falls back to StatusGroupDataSource, then reads the group's status map, final-status
 * set and per-status flags. AccessManager permissions and the TaskUtils radius check narrow which
 * statuses a task may move to next, and the processing helpers pick a target among those. The
 * default, stopped and problem checks compare ids with fixed literals instead of consulting the
 * group. The setters only call setStatus on the given task, and resetCache must be called before
 * later lookups can see changed groups.
 */
package eu.rallanor.managers;

import static com.google.common.base.Preconditions.checkNotNull;

import android.util.Log;

import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import eu.rallanor.MapPostPref_;
import eu.rallanor.access.AccessManager;
import eu.rallanor.attributes.TableManager;
import eu.rallanor.attributes.data.Column;
import eu.rallanor.attributes.data.Table;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.TaskUtils;
import eu.rallanor.task.data.Status;
import eu.rallanor.task.data.StatusGroup;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.statusgroup.sync.StatusGroupDataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean(scope = EBean.Scope.Singleton)
public class StatusGroupManager {
    private static final String TAG = "StatusGroupManager";

    @Bean
    StatusGroupDataSource mDataSource;
    @Bean
    TaskUtils mUtils;
    @Pref
    MapPostPref_ mPrefs;
    @Bean
    TaskDataSource mTaskDataSource;
    @Bean
    TableManager mTableManager;
    @Bean
    AccessManager mAccessManager;

    /**
     * Status groups by id, shared by every call on this singleton and kept until resetCache;
     * single entries are never refreshed.
     */
    private final Map<Integer, StatusGroup> mCache = new HashMap<>();

    /**
     * A miss asks the data source and stores the result. A null result is stored too, but get
     * still returns null for it, so the data source is asked again on every later lookup of that
     * id.
     */
    private StatusGroup getById(final Integer statusGroupId) {
        StatusGroup statusGroup = mCache.get(statusGroupId);

        if (statusGroup == null) {
            statusGroup = mDataSource.get(statusGroupId);
            mCache.put(statusGroupId, statusGroup);
        }

        return statusGroup;
    }

    /**
     * Looks up the task's current status id in its group; null when the group or that status is
     * unknown.
     */
    public Status getStatus(final Task task) {
        checkNotNull(task);
        StatusGroup statusGroup = getById(task.getStatusGroupId());
        return statusGroup != null ? statusGroup.statuses.get(task.getStatus()) : null;
    }

    public Status getStatus(final Task task, final Integer statusId) {
        checkNotNull(task);
        checkNotNull(statusId);
        StatusGroup statusGroup = getById(task.getStatusGroupId());
        return statusGroup != null ? statusGroup.statuses.get(statusId) : null;
    }

    /**
     * Starts from the current status's allowed ids, in their order. It returns an empty set when
     * the status is unknown or the user has neither task permission. Unless ignoreRadiusCheck is
     * set, a task outside its status change radius loses the final statuses: allowed {1, 3, 4}
     * with final {4} gives {1, 3}.
     */
    public Set<Integer> getNextStatuses(final Task task, boolean ignoreRadiusCheck) {
        checkNotNull(task);
        boolean canChangeStatus = canChangeStatus();
        Status status = getStatus(task);

        Set<Integer> statuses;
        if (status != null && canChangeStatus) {
            // Copies allowed so that the removeAll below cannot alter the cached Status.
            statuses = Sets.newLinkedHashSet(status.allowed);

            int statusChangeRadius = task.getStatusChangeRadius();

            if (!ignoreRadiusCheck && !mUtils.isTaskInRadius(task, statusChangeRadius)) {
                statuses.removeAll(getFinalStatuses(task));
            }
        } else {
            statuses = Sets.<Integer> newLinkedHashSet();
        }
        return statuses;
    }

    /**
     * True when the user holds either the bulk update or the change status permission.
     */
    private boolean canChangeStatus() {
        return mAccessManager.can("task/bulk_update") || mAccessManager.can("task/change_status");
    }

    /**
     * A status counts as processing only when its workIsProcessing flag is exactly 1; an unknown
     * status is not processing.
     */
    public boolean isProcessing(final Task task) {
        checkNotNull(task);
        Status status = getStatus(task);
        return status != null ? status.workIsProcessing == (byte) 1 : false;
    }

    public boolean isProcessing(final Task task, final Integer statusId) {
        checkNotNull(task);
        checkNotNull(statusId);
        StatusGroup statusGroup = getById(task.getStatusGroupId());
        Status status = statusGroup.statuses.get(statusId);
        return status != null ? status.workIsProcessing == (byte) 1 : false;
    }

    /**
     * Compares the raw status id with 0 without looking at the status group; a null status id
     * gives false.
     */
    public boolean isDefault(final Task task) {
        checkNotNull(task);
        return Integer.valueOf(0).equals(task.getStatus());
    }

    public boolean isDefault(final Task task, final Integer statusId) {
        checkNotNull(task);
        checkNotNull(statusId);
        return Integer.valueOf(0).equals(statusId);
    }

    /**
     * Collects every id in the group whose workIsProcessing flag is 1, in the iteration order of
     * the group's status map; empty when the group is unknown.
     */
    public Set<Integer> getProcessingStatuses(Task task) {
        checkNotNull(task);
        Set<Integer> statuses = Sets.newLinkedHashSet();
        StatusGroup statusGroup = getById(task.getStatusGroupId());
        if (statusGroup != null) {
            for (Map.Entry<Integer, Status> entry : statusGroup.statuses.entrySet()) {
                if (entry.getValue().workIsProcessing == (byte) 1) {
                    statuses.add(entry.getKey());
                }
            }
        }
        return statuses;
    }

    /**
     * Returns the group's finalStatuses set itself, shared with the cache; an unknown group gives
     * an empty immutable set.
     */
    public Set<Integer> getFinalStatuses(final Task task) {
        checkNotNull(task);
        StatusGroup statusGroup = getById(task.getStatusGroupId());
        return statusGroup != null ? statusGroup.finalStatuses : ImmutableSet.<Integer> of();
    }

    /**
     * First id in the group's final-status set, or 0 when the group is unknown or has no final
     * status.
     */
    public Integer getFinalStatus(final Task task) {
        checkNotNull(task);
        StatusGroup statusGroup = getById(task.getStatusGroupId());
        return statusGroup != null ? Iterables.getFirst(statusGroup.finalStatuses, 0) : 0;
    }

    /**
     * The fixed strings are the fallback when the status cannot be found.
     */
    public String getBackgroundColor(final Task task) {
        checkNotNull(task);
        Status status = getStatus(task);
        return status != null ? status.background : "000000";
    }

    public String getColor(final Task task) {
        checkNotNull(task);
        Status status = getStatus(task);
        return status != null ? status.foreground : "ffffff";
    }

    /**
     * Finished means the current status is in the group's final set; an unknown group makes every
     * task unfinished.
     */
    public boolean isFinished(final Task task) {
        checkNotNull(task);
        return getFinalStatuses(task).contains(task.getStatus());
    }

    public boolean isFinished(final Task task, final Integer statusId) {
        checkNotNull(task);
        checkNotNull(statusId);
        return getFinalStatuses(task).contains(statusId);
    }

    /**
     * Like isDefault, this compares with a literal id, here 5, and ignores the group.
     */
    public boolean isProblem(final Task task) {
        checkNotNull(task);
        return Integer.valueOf(5).equals(task.getStatus());
    }

    public boolean isProblem(Task task, Integer statusId) {
        checkNotNull(task);
        checkNotNull(statusId);
        return Integer.valueOf(5).equals(statusId);
    }

    public boolean isStopped(final Task task) {
        checkNotNull(task);
        return Integer.valueOf(2).equals(task.getStatus());
    }

    public boolean isStopped(final Task task, final Integer statusId) {
        checkNotNull(task);
        checkNotNull(statusId);
        return Integer.valueOf(2).equals(statusId);
    }

    /**
     * Picks the name for the language held in the app preferences.
     */
    public String getStatusName(Status status) {
        checkNotNull(status);
        return status.getName(mPrefs.language().get());
    }

    /**
     * The overload's checkNotNull throws NullPointerException when the task's status cannot be
     * found.
     */
    public String getStatusName(final Task task) {
        return getStatusName(getStatus(task));
    }

    /**
     * Leaves an already finished task unchanged; otherwise sets the first final id, or 0 when the
     * group has none.
     */
    public void setFinished(final Task task) {
        checkNotNull(task);
        if (!isFinished(task)) {
            task.setStatus(Iterables.getFirst(getFinalStatuses(task), 0));
        }
    }

    /**
     * Only moves a task that is not already processing; the target comes from getNextProcessing.
     */
    public void setNextProcessing(Task task) {
        checkNotNull(task);
        if (!isProcessing(task)) {
            task.setStatus(getNextProcessing(task));
        }
    }

    /**
     * For a task not yet processing, this prefers the first processing status that getNextStatuses
     * also allows (radius check applied). It falls back to the first processing status even when
     * that is not allowed, then to 0. Example: processing {3, 6} and next {6, 7} gives 6; next {7}
     * gives 3; no processing statuses gives 0. A task already processing keeps its status.
     */
    public Integer getNextProcessing(Task task) {
        checkNotNull(task);
        if (!isProcessing(task)) {
            Set<Integer> processingStatuses = getProcessingStatuses(task);
            // Sets.intersection keeps the iteration order of processingStatuses, so the earliest
            // processing status in group order wins.
            Set<Integer> intersection = Sets.intersection(processingStatuses, Sets.<Integer>newHashSet(getNextStatuses(task, false)));
            Integer first = Iterables.getFirst(processingStatuses, 0);
            return !intersection.isEmpty() ? Iterables.getFirst(intersection, 0) : first;
        } else {
            return task.getStatus();
        }
    }

    /**
     * Makes the same choice as getNextProcessing but with no fallback: null when no processing
     * status is among the next statuses.
     */
    public Integer getNextProcessingStatusWithNull(Task task) {
        checkNotNull(task);
        if (!isProcessing(task)) {
            Set<Integer> processingStatuses = getProcessingStatuses(task);
            Set<Integer> intersection = Sets.intersection(processingStatuses, Sets.<Integer>newHashSet(getNextStatuses(task, false)));
            return intersection.isEmpty() ? null : Iterables.getFirst(intersection, 0);
        } else {
            return task.getStatus();
        }
    }

    /**
     * A null task, an unknown status or a status without attributes yields an empty set; the
     * result is immutable.
     */
    public Set<String> getStatusChangeAttributes(final Task task, final int newStatus) {
        ImmutableSet.Builder<String> builder = ImmutableSet.builder();
        if (task != null) {
            Status status = getStatus(task, newStatus);
            if(status != null && status.attributes != null) {
                builder.addAll(status.attributes);
            }
        }
        return builder.build();
    }

    public Set<String> getStatusChangeAttributes(final Task task) {
        return getStatusChangeAttributes(task, task.getStatus());
    }

    /**
     * Gathers the attribute strings of every status in the group. It then widens them with the
     * list actions of table columns whose column group id, as a string, is already in the set.
     * Because the set grows while columns are scanned, an added action equal to a later column
     * group's id lets that column's actions in too. An IOException from the table lookup is
     * logged, and the attributes gathered so far are returned.
     */
    public Set<String> getAllStatusChangeAttributes(final Task task) {
        Set<String> all = new HashSet<>();
        StatusGroup statusGroup = getById(task.getStatusGroupId());

        for (Status status : statusGroup.statuses.values()) {
            if (status.attributes != null) {
                all.addAll(status.attributes);
            }
        }

        try {
            for (Table table : mTableManager.getByTaskType(task.getTypeId())) {

                Iterator<Column> columnIterator = table.columnIterator();

                while(columnIterator.hasNext()) {
                    Column column = columnIterator.next();
                    if (all.contains(column.columnGroup.id.toString()) && column.listActions != null) {
                        all.addAll(Collections2.filter(column.listActions.values(), Predicates.notNull()));
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Error", e);
        }

        return all;
    }

    /**
     * Sets the literal ids that isStopped, isProblem and isDefault test for, without checking that
     * the group allows the change.
     */
    public void setStopped(final Task task) {
        checkNotNull(task);
        task.setStatus(2);
    }

    public void setProblem(final Task task) {
        checkNotNull(task);
        task.setStatus(5);
    }

    public void setDefault(final Task task) {
        checkNotNull(task);
        task.setStatus(0);
    }

    /**
     * Drops every cached group so the next lookups reload from the data source.
     */
    public void resetCache() {
        mCache.clear();
    }
}
