/*
 * Works through a task's child tasks by waybill, reading them with a closeable iterator from the
 * data source and writing changes back. scanWaybill marks one matching child as scanned and gives
 * it the default status. prepareTaskScan gives every child that has a waybill but no scan mark the
 * problem status and saves those children together. Each iterator is closed in a finally block,
 * even when an exception is thrown.
 */
package eu.rallanor.task.barcode;

import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import eu.rallanor.managers.StatusGroupManager;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.data.Task;
import eu.rallanor.utils.CloseableIterator;

import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class Scanner {

	private static final String TAG = "Scanner";

	@Bean
	TaskDataSource mDataSource;
	
	@Bean
	StatusGroupManager mManager;

	/**
	 * Returns false at once for a null or empty waybill; otherwise true if a child with that exact
	 * waybill was found.
	 */
	public boolean scanWaybill(long localId, String waybill) {
		if (Strings.isNullOrEmpty(waybill)) {
			return false;
		}
		int count = 0;
		CloseableIterator<Task> iterator = mDataSource.getChildrenIterator(localId);
		if (iterator != null) {
			try {
				while (iterator.hasNext()) {
					Task task = iterator.next();
					if (waybill.equals(task.getWaybill())) {
						task.setWaybillScanned("1");
						count++;
						mManager.setDefault(task);
						try {
							mDataSource.save(false, task);
						} catch (JsonProcessingException e) {
							Log.e(TAG, "Error", e);
						}
						// Stops at the first match, so at most one child is marked and count is
						// either 0 or 1.
						break;
					}
				}
			} finally {
				iterator.close();
			}
		}
		// A match counts as success even when its save failed and was only logged.
		return count > 0;
	}

	/**
	 * A child counts as unscanned unless its scan flag is exactly "1"; children without a waybill
	 * are skipped.
	 */
	public void prepareTaskScan(Task task) {
		List<Task> problems = Lists.newArrayList();
		CloseableIterator<Task> iterator = mDataSource.getChildrenIterator(task.localId);
		if (iterator != null) {
			try {
				while (iterator.hasNext()) {
					Task next = iterator.next();
					if (!Strings.isNullOrEmpty(next.getWaybill())
							&& !"1".equals(next.getWaybillScanned())) {
						mManager.setProblem(next);
						problems.add(next);
					}
				}
			} finally {
				iterator.close();
			}
		}
		// The save call is skipped entirely when no child was flagged.
		if (!problems.isEmpty()) {
			try {
				mDataSource.save(problems.toArray(new Task[0]));
			} catch (JsonProcessingException e) {
				Log.e(TAG, "Error", e);
			}
		}
	}

}
