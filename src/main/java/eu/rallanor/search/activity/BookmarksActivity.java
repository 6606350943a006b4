/*
 * Lists either saved bookmarks or recent searches from BookmarkDbAdapter and returns the tapped
 * entry to the parent activity. The intent action RECENTS selects recents; any other action, or
 * none, shows bookmarks. onCreate opens the database only long enough to get the cursor. onResume
 * then opens a fresh adapter and onPause closes it, so clicks and history clearing use the
 * connection opened on resume. Clearing history goes through a confirmation dialog that empties
 * the recents and detaches the list adapter.
 */
package eu.rallanor.search.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eu.midetec.android.search.BookmarkDbAdapter;
import eu.rallanor.R;
import eu.rallanor.search.data.SearchResultData;

public class BookmarksActivity extends ListActivity {

	public static final String ACTION_RECENTS = "RECENTS";
	public static final String ACTION_BOOKMARKS = "BOOKMARKS";

	private boolean mRecents;

	private BookmarkDbAdapter mBookmarkDbHelper;
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmarks);

		// Any action other than RECENTS, including a missing one, means bookmarks.
		mRecents = ACTION_RECENTS.equals(getIntent().getAction());

		// Read bookmarks and setup cursor adapter
		mBookmarkDbHelper = new BookmarkDbAdapter(this);
		mBookmarkDbHelper.open();

		mListView = getListView();
		// The cursor is handed to an adapter built with autoRequery false. The helper is closed on
		// the next step.
		mListView.setAdapter(new BookmarkCursorAdapter(this, mBookmarkDbHelper.getBookmarks(mRecents)));

		mBookmarkDbHelper.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The clear-history menu is offered only for recents that have at least one entry.
		if (mRecents && mListView.getAdapter().getCount() > 0) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.recents, menu);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// After clearing, the adapter is null. The null check avoids a crash here, and returning
		// false hides the recents menu.
		return !mRecents || mListView.getAdapter() != null && mListView.getAdapter().getCount() > 0;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == R.id.clear_history) {
			Dialog dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.clear_history)
					.setMessage(R.string.clear_history_message)
					.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							mBookmarkDbHelper.clearRecents();
							// Removing the adapter empties the list on screen, so the cleared rows
							// are not shown again.
							mListView.setAdapter(null);
						}

					}).setNegativeButton(R.string.cancel, null).create();
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Replaces the helper from onCreate with a newly opened one, which onPause closes.
		mBookmarkDbHelper = new BookmarkDbAdapter(this);
		mBookmarkDbHelper.open();
	}

	@Override
	protected void onPause() {
		super.onPause();

		mBookmarkDbHelper.close();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// id is the row id that CursorAdapter reads from the cursor.
		SearchResultData data = mBookmarkDbHelper.getBookmark(id);
		// The result is set only on a parent activity; without one the screen just finishes and
		// returns no result.
		if (getParent() != null) {
			getParent().setResult(RESULT_FIRST_USER, new Intent().putExtra("DATA_SELECTED_ITEM", (Parcelable) data));
		}
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.clear_history) {
			showDialog(R.id.clear_history);
		}
		return super.onOptionsItemSelected(item);
	}

	private static class BookmarkCursorAdapter extends CursorAdapter {

		public BookmarkCursorAdapter(Context context, Cursor c) {
			super(context, c, false);
		}

		/**
		 * Column 1 of the cursor supplies the row text, and the row view must be a TextView for
		 * the cast.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			((TextView) view).setText(cursor.getString(1));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflated without a parent, so the root of search_result_row must itself be the
			// TextView used in bindView.
			return View.inflate(context, R.layout.search_result_row, null);
		}

	}

}
