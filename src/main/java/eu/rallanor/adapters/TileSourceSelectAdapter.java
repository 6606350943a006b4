/*
 * Lists the tile source names the MapManager reports at construction and draws each as a
 * TileSourceItemView, marked when it equals the manager's current tile source.
 */
package eu.rallanor.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import eu.rallanor.map.MapManager;
import eu.rallanor.view.TileSourceItemView;

public class TileSourceSelectAdapter
	extends ArrayAdapter<String>
{

	private MapManager	mMapManager;

	public TileSourceSelectAdapter(final Context pContext, final MapManager pMapManager)
	{
		super(pContext, android.R.layout.select_dialog_item);
		mMapManager = pMapManager;
		// The list is filled once, so sources the manager gains later don't appear.
		for (final String source : mMapManager.getAvailableSources())
		{
			add(source);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final TileSourceItemView view;
		if (convertView == null)
		{
			view = new TileSourceItemView(getContext());
		}
		else
		{
			view = (TileSourceItemView) convertView;
		}
		final String item = getItem(position);
		// The current source is read each time a row is bound, so redrawing shows a changed
		// selection.
		view.bind(item, item.equals(mMapManager.getTileSource()));
		return view;
	}
}
