/*
 * Runs place searches against a remote JSON service and draws one chosen result on the map.
 * search(query, region) builds the request from the query, the locale string and an optional
 * bounding box, then parses the reply into result groups; the callback overload runs that on a
 * SearchTask after cancelling any earlier work. drawResult empties the shared FolderOverlay, then
 * either adds a Marker for point results or starts a RenderTask that downloads GeoJSON geometry
 * and adds a styled layer. mData keeps the last drawn result so save and load can restore it
 * through a Bundle.
 */
package eu.rallanor.search;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.base.Preconditions;

import de.greenrobot.event.EventBus;

import eu.midetec.maps.Region;
import eu.rallanor.R;
import eu.rallanor.events.ProgressFinishedEvent;
import eu.rallanor.events.ProgressStartedEvent;
import eu.rallanor.json.Json;
import eu.rallanor.map.MapManager;
import eu.rallanor.map.overlays.GeoJsonOverlay2;
import eu.rallanor.search.data.SearchResultData;
import eu.rallanor.search.data.SearchResultGroup;
import eu.rallanor.utils.HandledAsyncTask;
import eu.rallanor.utils.Utils;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.androidannotations.annotations.EBean;
import org.geojson.GeoJsonObject;
import org.osmdroid.bonuspack.kml.ColorStyle;
import org.osmdroid.bonuspack.kml.LineStyle;
import org.osmdroid.bonuspack.kml.Style;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

@EBean
public class SearchManager {

  private static final String TAG = "SearchManager";

  /**
   * Takes the URL-encoded query, the locale string and a bbox fragment, which is empty when no
   * region is given.
   */
  private static final String URL = "http://geodata.example/kijs/server_scripts/search.php?kijs=MAPP&q=%1$s&type=json&lang=%2$s%3$s";

  private static final String BBOX = "&bbox=%1f,%2$f,%3$f,%4$f";

  /**
   * Takes the result id (formatted with %d, so it must be an integral value) and the group type,
   * and asks for geometry as GeoJSON.
   */
  private static final String GEO_JSON_URL = "http://geodata.example/kijs/server_scripts/wfs/_layer_set_coords.php?kijs=MAPP&id=%1$d&type=%2$s&format=geojson&proj=4326";

  /**
   * Prefixed with the class name so the key does not clash with other entries in the same Bundle.
   */
  private static final String KEY_DATA = SearchManager.class.getName() + "_DATA";

  public interface SearchCallback {
    void searchComplete(List<SearchResultGroup> result);

    void searchError(Exception e);
  }

  private Context mContext;

  /**
   * One folder holds everything drawn. clearOverlay empties it and removes it from the map, and
   * each draw adds the same instance back.
   */
  private final FolderOverlay mOverlay;

  /**
   * Built once for List<SearchResultGroup> and reused by every search.
   */
  private final ObjectReader mReader = Json.reader(new TypeReference<List<SearchResultGroup>>() {});

  private SearchTask mSearchTask;

  private RenderTask mRenderTask;

  /**
   * Style for GeoJSON layers. Lines are red at alpha 128 (about half opaque) and 5 wide, and
   * polygon fill is blue at alpha 64 (about a quarter opaque).
   */
  private final Style mStyle = new Style();

  /**
   * The result most recently passed to drawResult. It stays null until something is drawn.
   */
  private SearchResultData mData;

  public SearchManager(Context context) {
    mContext = context;
    mOverlay = new FolderOverlay();
    mStyle.mLineStyle = new LineStyle(Color.argb(128, 255, 0, 0), 5);
    mStyle.mPolyStyle = new ColorStyle();
    mStyle.mPolyStyle.mColor = Color.argb(64, 0, 0, 255);
  }

  /**
   * Cancels both tasks with interruption and nulls them, so a later call does not cancel them
   * again.
   */
  public void cancel() {
    if (mSearchTask != null) {
      mSearchTask.cancel(true);
      mSearchTask = null;
    }
    if (mRenderTask != null) {
      mRenderTask.cancel(true);
      mRenderTask = null;
    }
  }

  /**
   * Blocks on network I/O on the calling thread, which is why SearchTask calls it from doTask. A
   * network or parse failure comes out as IOException.
   */
  public List<SearchResultGroup> search(String query, Region region) throws IOException {
    String acceptLangiage = mContext.getResources().getString(R.string.locale);

    // An empty fragment leaves the search without an area limit.
    String bbox = "";
    if (region != null) {
      bbox = String.format(BBOX,
          region.left,
          region.bottom,
          region.right,
          region.top);
    }

    // The query is URL-encoded as UTF-8 so spaces and '&' cannot break the query string, for
    // example "a b" becomes "a+b".
    URL requestURL = new URL(String.format(URL, URLEncoder.encode(query, "UTF-8"), acceptLangiage, bbox));

    Log.v(TAG, "requestURL: " + requestURL);

    return (List<SearchResultGroup>) mReader.readValue(requestURL);
  }

  /**
   * Keeps one search in flight. cancel() also stops any render still running, then a new task
   * reports to callback.
   */
  public void search(String query, Region region, final SearchCallback callback) {
    cancel();
    mSearchTask = new SearchTask(query, region, callback);
    mSearchTask.execute();
  }

  /**
   * Always clears first, so only one result is ever shown. A group format of "point" gives a
   * marker; any other value, null included, goes to the GeoJSON download.
   */
  public void drawResult(SearchResultData data, MapManager manager) {
    clearOverlay(manager);
    mData = data;
    if ("point".equals(data.getGroup().getFormat())) {
      drawPoint(data, manager);
    } else {
      drawLine(data, manager);
    }
  }

  /**
   * Cancels an earlier render so a late reply cannot add a second layer for an older result.
   */
  private void drawLine(SearchResultData data, MapManager manager) {
    if (mRenderTask != null) {
      mRenderTask.cancel(true);
      mRenderTask = null;
    }
    mRenderTask = new RenderTask(manager);
    mRenderTask.execute(data);
  }

  /**
   * Anchor (0.5, 1.0) puts the bottom centre of the icon on the coordinate. The folder is added
   * back to the map because clearOverlay removed it.
   */
  private void drawPoint(SearchResultData data, MapManager manager) {
    final Marker marker = new Marker(manager.getMap());
    marker.setPosition(data.getCoordinate().toGeoPoint());
    marker.setTitle(data.getName());
    marker.setDraggable(false);
    marker.setPanToView(true);
    marker.setAnchor(0.5f, 1.0f);

    mOverlay.add(marker);
    manager.addOverlay(mOverlay);
    manager.animateTo(data.getCoordinate().toGeoPoint());
  }

  /**
   * Detaches the folder from the map, then removes items one at a time from index 0 until none are
   * left. GeoJsonOverlay2 items get clear() first. invalidate() makes the map redraw without them.
   */
  public void clearOverlay(MapManager manager) {
    manager.removeOverlay(mOverlay);

    while (!mOverlay.getItems().isEmpty()) {
      Overlay o = mOverlay.getItems().get(0);

      if (o instanceof GeoJsonOverlay2) {
        ((GeoJsonOverlay2) o).clear();
      }

      mOverlay.remove(o);
    }

    manager.invalidate();
  }

  /**
   * Stores null when nothing has been drawn, so load then draws nothing.
   */
  public void save(Bundle outState) {
    outState.putParcelable(KEY_DATA, mData);
  }

  /**
   * Restores and redraws the saved result. For a non-point result this starts a fresh geometry
   * download.
   */
  public void load(Bundle savedInstanceState, MapManager manager) {
    mData = savedInstanceState.getParcelable(KEY_DATA);
    if (mData != null) {
      drawResult(mData, manager);
    }
  }

  /**
   * Reports true while a render is still downloading, because its layer is added only on success.
   */
  public boolean isEmpty() {
    return mOverlay == null || mOverlay.getItems().isEmpty();
  }

  /**
   * Runs the blocking search(query, region) in the background and passes the outcome to the
   * caller's callback.
   */
  private class SearchTask extends HandledAsyncTask<Void, Void, List<SearchResultGroup>> {
    private String mQuery;

    private Region mRegion;

    private SearchCallback mCallback;

    public SearchTask(String query, Region region, SearchCallback callback) {
      mQuery = query;
      mRegion = region;
      mCallback = callback;
    }

    @Override
    protected List<SearchResultGroup> doTask(Void... params) throws Exception {
      return search(mQuery, mRegion);
    }

    @Override
    protected void onSuccess(List<SearchResultGroup> result) {
      mCallback.searchComplete(result);
    }

    @Override
    protected void onFailure(Exception e) {
      // Logs with the full stack trace before handing the exception to the callback.
      Log.e(SearchTask.class.getName(), e.getLocalizedMessage(), e);
      mCallback.searchError(e);
    }
  }

  /**
   * Downloads the geometry for one result and adds it to the folder. It posts progress events
   * around the work.
   */
  private class RenderTask extends HandledAsyncTask<SearchResultData, Void, GeoJsonObject> {

    private MapManager mManager;

    public RenderTask(MapManager manager) {
      mManager = manager;
    }

    @Override
    protected void onFinally() {
      // Pairs with the ProgressStartedEvent posted in onPreExecute, so listeners can end their
      // progress display.
      EventBus.getDefault().post(new ProgressFinishedEvent());
    }

    @Override
    protected void onPreExecute() {
      EventBus.getDefault().post(new ProgressStartedEvent());
    }

    @Override
    protected GeoJsonObject doTask(SearchResultData... params) throws Exception {
      // drawLine always passes exactly one result; any other count fails here.
      Preconditions.checkArgument(params.length == 1);

      URL url = new URL(String.format(GEO_JSON_URL, params[0].getId(), params[0].getGroup().getType()));

      return (GeoJsonObject) Json.reader(GeoJsonObject.class).readValue(url);
    }

    @Override
    protected void onSuccess(GeoJsonObject object) {
      // A null reply draws nothing and leaves the map unchanged.
      if (object != null) {
        GeoJsonOverlay2 layer = new GeoJsonOverlay2(mManager.getMap(), mStyle);
        layer.add(object);
        // Add overlay
        mOverlay.add(layer);

        // Adds the folder back to the map, since clearOverlay detached it before this render
        // started.
        mManager.addOverlay(mOverlay);
        mManager.invalidate();

        // Zoom to fit bounds
        BoundingBox bounds = Utils.toBoundingBox(object);
        // toBoundingBox can return null. The camera moves only when there are bounds.
        if (bounds != null) {
          mManager.zoomTo(bounds);
        }
      }
    }
  }
}
