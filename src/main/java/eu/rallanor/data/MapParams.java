/*
 * Fetches last locations and location histories for Other entries through a MapPostDataLoader.
 * Also holds two global flags for hiding the bottom-left and bottom-right buttons.
 */
package eu.rallanor.data;

import com.google.common.collect.Lists;

import eu.rallanor.utils.MapPostDataLoader;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class MapParams {
	public static boolean bottomLeftButtonsHidden = false;
	public static boolean bottomRightButtonsHidden = false;

	/**
	 * Works on a copy of the list, and a null or empty list is replaced by the loader's full list.
	 * Entries with at least one last location get the first one set on them and are kept; the rest
	 * are dropped.
	 */
	public static List<Other> getOthersLocations(MapPostDataLoader loader, List<Other> others, String clientId, String token) throws IOException, XmlPullParserException {
		final List<Other> helper = Lists.newArrayList();

		if (others != null)
			helper.addAll(others);

		if (helper.isEmpty()) {
			helper.addAll(loader.getOthers(clientId, token));
		}
		final List<Other> newOthers = Lists.newArrayList();
		for (Other an_other : helper) {
			final List<OtherLocation> ls = loader.getOthersLastLocation(clientId, token, an_other.id_name);
			if (ls.size() > 0) {
				an_other.setLastLocation(ls.get(0));
				newOthers.add(an_other);
			}
		}
		return newOthers;
	}

	/**
	 * Makes one RouteData per entry, in input order, passing maxResults through; others must not
	 * be null.
	 */
	public static List<RouteData> getOthersRoutes(MapPostDataLoader loader, List<Other> others, String dataFetchCriteria, String filter,
			int maxResults, String clientId, String token) throws IOException, XmlPullParserException {

		final List<RouteData> result = Lists.newArrayList();

		for (Other othr : others) {
			final List<OtherLocation> ols = loader.getOthersLocation(clientId, token, othr.id_name, dataFetchCriteria, filter);
			result.add(new RouteData(othr, ols, maxResults));
		}

		return result;
	}
}
