package eu.rallanor.map;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.nineoldandroids.animation.ValueAnimator;

import de.greenrobot.event.EventBus;

import eu.midetec.maps.LocationListenerAdapter;
import eu.midetec.maps.LocationManager;
import eu.rallanor.Config;
import eu.rallanor.MapPostPref_;
import eu.rallanor.R;
import eu.rallanor.accounts.AccountManager;
import eu.rallanor.accounts.AccountManager_;
import eu.rallanor.data.ObjectGroup;
import eu.rallanor.data.UserSettings;
import eu.rallanor.groups.GroupDataSource;
import eu.rallanor.groups.GroupDataSource_;
import eu.rallanor.managers.NetworkManager;
import eu.rallanor.managers.NetworkManager_;
import eu.rallanor.managers.OtherManager;
import eu.rallanor.managers.TrafficMapManager;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.map.event.MapTappedEvent;
import eu.rallanor.map.overlays.GestureOverlay;
import eu.rallanor.map.wms.WmsTileSource;
import eu.rallanor.objects.data.PointMapObject;
import eu.rallanor.objects.sync.MapObjectGroupSyncAdapter;
import eu.rallanor.objects.sync.MapObjectSyncAdapter;
import eu.rallanor.route.RouteManager;
import eu.rallanor.search.SearchManager;
import eu.rallanor.search.SearchManager_;
import eu.rallanor.tileprovider.CustomWMTSTileSource;
import eu.rallanor.tileprovider.JSLVMOrtoPhotoSource;
import eu.rallanor.tileprovider.JSTileSource;
import eu.rallanor.tileprovider.JSTileSourceBW;
import eu.rallanor.tileprovider.MappostTileSourceBase;
import eu.rallanor.tileprovider.OSMTileSource;
import eu.rallanor.utils.MapPostDataLoader;
import eu.rallanor.utils.Utils;
import eu.rallanor.view.RangeSeekView;
import eu.rallanor.view.RangeSeekView_;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.cachemanager.CacheManager;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.modules.ZipFileArchive;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.CopyrightOverlay;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;

public class MapManager implements IMyLocationProvider {
	private static final String RANGE_INFO_FORMAT_TEXT = "Tiles to download: %s";

	private static final String TAG = "MapManager";

	/**
	 * Maps server-side layer codes to the display names used as keys in mTileSources;
	 * removeSpecificBaseTileLayers translates codes through it, e.g. "OSM" to OSM_TILE_SOURCE.
	 */
	private static final Map<String, String> DEFAULT_BASE_LAYER_NAME_MAPPINGS = new HashMap<String, String>();

	private static final int DEFAULT_TILE_SIZE = 256;
	private static final int MIN_ZOOM = 2;
	private static final int MAX_ZOOM = 19;

	public static final String JS_TILE_SOURCE = "Jana seta Map publishers";
	public static final String OSM_TILE_SOURCE = "Open Street Map";
	public static final String JS_TILE_SOURCE_BW = "Jana seta Map publishers (BW)";
	public static final String JS_LVM_ORTO = "LVM LGIA Satellite";

	/**
	 * Base tile sources keyed by display name. It is a HashMap, so the "first" key taken as a
	 * fallback elsewhere is whichever the iteration order yields, not a fixed choice.
	 */
	private Map<String, MappostTileSourceBase> mTileSources = new HashMap<String, MappostTileSourceBase>();

	private Bitmap mDirectionArrowBitmap;
	private Bitmap mPersonBitmap;
	private Context mContext;
	private WindowManager mWindowManager;

	private MapView mMap;
	private MyLocationOverlay mLocationOverlay;
	/**
	 * Filled in the constructor before any overlay is built, because the overlay offsets are
	 * scaled by its density.
	 */
	private final DisplayMetrics mMetrics = new DisplayMetrics();
	/**
	 * Set by startLocationProvider and cleared by stopLocationProvider; while set, every location
	 * fix is forwarded to it.
	 */
	private IMyLocationConsumer mLocationConsumer;
	/**
	 * Display name of the active base source; it is what save persists and getTileSource returns.
	 */
	private String mTileSource;
	private MapPostPref_ mPrefs;
	private MapPrefs_ mMapPrefs;
	private OtherManager mOtherManager;
	private TrafficMapManager mTrafficManager;
	private SearchManager mSearchManager;
	private RouteManager mRouteManager;
	private RouteManager.RouteBuilder mBuilder;
	private GroupDataSource mGroupDataSource;
	private AccountManager mAccountManager;
	private NetworkManager mNetworkManager;

	/**
	 * Holds the long-press menu while it is open; while it is non-null, further long-presses build
	 * no new menu. Both an item click and a cancel reset it to null.
	 */
	private AlertDialog dialog;

	/**
	 * WMS overlays added by addTileOverlay; their count is the insertion index addOverlay uses, so
	 * plain overlays land just above them.
	 */
	private final List<Overlay> mTileOverlays = Lists.newArrayList();

	/**
	 * The order matters: initMap must create mMap before the overlays attach to it, and the
	 * location overlay must exist before RouteManager receives it.
	 */
	public MapManager(Context context, FragmentManager fm) {
		Log.v(TAG, "MapManager create");
		mContext = context;
		mWindowManager = (WindowManager) mContext.getSystemService(
				Context.WINDOW_SERVICE);
		mWindowManager.getDefaultDisplay().getMetrics(mMetrics);
		mPrefs = new MapPostPref_(mContext);
		mMapPrefs = new MapPrefs_(mContext);
		initMap();
		addScaleOverlay();
		addCopyrightOverlay();
		addMyLocationOverlay();
		addEventOverlay();
		mTrafficManager = new TrafficMapManager(mContext, mMap);
		mRouteManager = new RouteManager(mContext.getApplicationContext(), mMap, mLocationOverlay);
		mOtherManager = new OtherManager(mContext, this, mRouteManager, fm);
		mSearchManager = SearchManager_.getInstance_(mContext);
		mGroupDataSource = GroupDataSource_.getInstance_(mContext);
		mAccountManager = AccountManager_.getInstance_(mContext);
		mNetworkManager = NetworkManager_.getInstance_(mContext);
		addGestureOverlay();
	}

	private void addGestureOverlay() {

	}

	/**
	 * Offers the configured servers in a dialog; picking one switches the static
	 * MapPostDataLoader.SERVER for the whole process and resets the user tasks so they run against
	 * the new server.
	 */
	final private GestureOverlay.GestureListener mGestureListener = new GestureOverlay.GestureListener() {

		@Override
		public void doubleLongPress() {
			new AlertDialog.Builder(mContext)
					.setTitle("Choose server")
					.setItems(Config.SERVERS.toArray(new String[0]),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									MapPostDataLoader.SERVER = Config.SERVERS.get(which);
									UserManager_.getInstance_(mContext).resetTasks();
								}
							}).create().show();
		}
	};

	/**
	 * Static, so the last object created from a map point outlives this manager instance.
	 */
	private static PointMapObject sObject;

	/**
	 * Offsets are given in dp and scaled to pixels, e.g. at density 2.0 the text sits 70 px from
	 * the side and 10 px from the edge.
	 */
	private void addCopyrightOverlay() {
		CopyrightOverlay copyrightOverlay = new CopyrightOverlay(mContext);
		copyrightOverlay.setEnabled(true);
		copyrightOverlay.setTextSize(8);
		copyrightOverlay.setOffset((int) (35 * mMetrics.density),
				(int) (5 * mMetrics.density));
		mMap.getOverlays().add(copyrightOverlay);
	}

	/**
	 * Metric scale bar offset by 10 dp and 40 dp, and allowed to adjust its length to a round
	 * distance.
	 */
	private void addScaleOverlay() {
		ScaleBarOverlay mScaleOverlay = new ScaleBarOverlay(mMap);
		mScaleOverlay.enableScaleBar();
		mScaleOverlay.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.metric);
		mScaleOverlay.setScaleBarOffset((int) (10 * mMetrics.density),
				(int) (40 * mMetrics.density));
		mScaleOverlay.setEnableAdjustLength(true);
		mMap.getOverlays().add(mScaleOverlay);
	}

	private void addEventOverlay() {
		MapEventsOverlay ov2 = new MapEventsOverlay(mContext, mEventReceiver);
		mMap.getOverlayManager().add(ov2);
	}

	/**
	 * Long-press opens the options menu and returns true, consuming the event; single tap only
	 * posts a MapTappedEvent and returns false, so the tap stays unconsumed and other overlays can
	 * still react to it.
	 */
	final private MapEventsReceiver mEventReceiver = new MapEventsReceiver() {

		@Override
		public boolean longPressHelper(final GeoPoint pPoint) {
			showOptionsMenu(new GeoPoint(pPoint));
			return true;
		}

		@Override
		public boolean singleTapConfirmedHelper(final GeoPoint pPoint) {
			EventBus.getDefault().post(new MapTappedEvent(new GeoPoint(pPoint)));

			return false;
		}
	};

	/**
	 * Shows the long-press menu for the given point; the point is captured when the dialog is
	 * built, and a null point shows nothing.
	 */
	protected void showOptionsMenu(final GeoPoint pPoint) {
		if (pPoint == null) {
			return;
		}
		String[] array = mContext.getResources().getStringArray(
				R.array.object_options_list);
		if (dialog == null) {
			dialog = new AlertDialog.Builder(mContext)
					.setItems(array, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Item indexes follow R.array.object_options_list: 0 create an object
							// in a group, 1 add a route stop, 2 set the destination and compute
							// the route, 3 route in Google Maps, 4 tile download menu, 5 clear the
							// route.
							switch (which) {
							case 0:
								showObjectGroupSelect(pPoint);
								break;
							case 1:
								if (addStartPoint()) {
									// mBuilder survives across menus, so each "stop" choice
									// appends to the same pending route until a destination is
									// picked.
									mBuilder.addStop(pPoint);
								}
								break;
							case 2:
								if (addStartPoint()) {
									// Choosing a destination triggers the route computation, then
									// drops the builder so the next stop or destination starts a
									// fresh route from the current location.
									mBuilder.addDestination(
											pPoint).route();
									mBuilder = null;
								}
								break;
							case 3:
								toGoogleMap(pPoint);
								break;
							case 4:
								showDownloadMapMenu();
								break;
							case 5:
								mRouteManager.clear();
								break;
							}
							// Whatever item was chosen, the dialog is dismissed and the field
							// cleared, so the next long-press can open a new menu.
							dialog.dismiss();
							MapManager.this.dialog = null;
						}

						// Returns false and shows an error when no location is known. Otherwise,
						// on the first use it clears any shown route and starts a new builder at
						// the current position; later calls reuse that builder.
						boolean addStartPoint() {
							if (getLocation() == null) {
								new AlertDialog.Builder(mContext)
										.setTitle(R.string.error)
										.setMessage(R.string.no_current_location)
										.create().show();
								return false;
							}
							if (mBuilder == null) {
								mRouteManager.clear();
								mBuilder = mRouteManager.new RouteBuilder(mMap);
								// This uses getLocation(), so the sticky event serves as the
								// start point when the overlay has no fix.
								mBuilder.addStart("Start", "",
										getLocation());
							}
							return true;
						}
						
						
						// Prefers the overlay's own fix; otherwise falls back to the last Location
						// posted sticky on the EventBus, and returns null when neither exists.
						GeoPoint getLocation() {
							GeoPoint myLocation = mLocationOverlay.getMyLocation();
							if (myLocation == null) {
								Location ev = EventBus.getDefault().getStickyEvent(Location.class);
								if (ev != null) {
									myLocation = Utils.convert(ev);
								}
							}
							return myLocation;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							MapManager.this.dialog = null;
						}
					}).create();
			dialog.show();
		}
	}

	/**
	 * Item indexes follow R.array.download_map_menu: 0 choose zoom levels and download, 1 delete
	 * cached tiles for the view, 2 show cache usage.
	 */
	protected void showDownloadMapMenu() {
		String[] array = mContext.getResources().getStringArray(
				R.array.download_map_menu);
		new AlertDialog.Builder(mContext).setItems(array,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							showDownloadOptions();
							break;
						case 1:
							clearViewArea();
							break;
						case 2:
							showStatistics();
							break;
						}
					}
				}).create().show();

	}

	/**
	 * Lets the user pick a zoom range for the visible area; the tile count is recomputed from the
	 * current bounding box on every range change, and OK starts an asynchronous download writing
	 * through a TileWriter.
	 */
	protected void showDownloadOptions() {

		final int minZoomLevel = mMap.getMinZoomLevel();
		final int maxZoomLevel = mMap.getMaxZoomLevel();
		final CacheManager cacheManager = new CacheManager(mMap);

		final RangeSeekView view = RangeSeekView_.build(mContext);
		view.setRange(minZoomLevel, maxZoomLevel);

		// Initial text covers the map's full zoom range, matching the range the seek view starts
		// with.
		view.setInfoText(String.format(RANGE_INFO_FORMAT_TEXT, cacheManager
				.possibleTilesInArea(mMap.getBoundingBox(), minZoomLevel,
						maxZoomLevel)));

		view.addOnRangeChangeListener(new RangeSeekView.OnRangeChangeListener() {

			@Override
			public void onRangeValuesChanged(Integer minVal, Integer maxVal) {
				int total = cacheManager.possibleTilesInArea(mMap
						.getBoundingBox(), minVal, maxVal);
				view.setInfoText(String.format(RANGE_INFO_FORMAT_TEXT, total));
			}
		});

		new AlertDialog.Builder(mContext).setView(view).setTitle(
				R.string.choose_download_levels).setPositiveButton(
				android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						int bottom = view.getMinimum();
						int top = view.getMaximum();

						CacheManager cm = new CacheManager(mMap, new TileWriter());
						cm.downloadAreaAsync(mContext,
								mMap.getBoundingBox(), bottom, top);
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
	}

	/**
	 * Deletes cached tiles for the visible bounding box from the current zoom up to the map's
	 * maximum zoom; lower levels are kept.
	 */
	protected void clearViewArea() {
		CacheManager cm = new CacheManager(mMap, new TileWriter());

		int bottom = mMap.getZoomLevel();
		int top = mMap.getMaxZoomLevel();

		cm.cleanAreaAsync(mContext, mMap
				.getBoundingBox(), bottom, top);
	}

	/**
	 * Bytes are divided by 1048576 with long division, so sizes are whole mebibytes truncated
	 * before the percentage is taken. Example: 52428800 used of 104857600 gives "50 Mo / 100 Mo =
	 * 50%".
	 */
	protected void showStatistics() {
		CacheManager cm = new CacheManager(mMap);
		long used = cm.currentCacheUsage() / 1048576L;
		long total = cm.cacheCapacity() / 1048576L;

		String text = "Cache usage:\n" + used + " Mo / " + total + " Mo = "
				+ (int) (used * 100.0F / total) + "%";

		Toast.makeText(mContext.getApplicationContext(), text, Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Routes from the location overlay's current fix only, without the sticky-event fallback used
	 * by the long-press menu.
	 */
	protected void toGoogleMap(final GeoPoint point) {
		Utils.routeWithGoogleMaps(mContext, mLocationOverlay.getMyLocation(),
				point);
	}

	/**
	 * Takes a comma-separated list of layer codes, e.g. "KIJS, OSM", trims each and removes the
	 * matching built-in sources; unknown codes are ignored.
	 */
	public void removeSpecificBaseTileLayers(String layersName) {
		String[] names = layersName.split(",");
		boolean removeCurrent = false;

		String _tileSource = "";
		if (mMapPrefs.tileSource().exists()) {
			_tileSource = mMapPrefs.tileSource().get();
		}

		for (String name : names) {
			name = name.trim();
			if (DEFAULT_BASE_LAYER_NAME_MAPPINGS.containsKey(name)) {
				mTileSources.remove(DEFAULT_BASE_LAYER_NAME_MAPPINGS.get(name));
				// If a removed source is the one stored in preferences, the stored choice is
				// deleted and a replacement is picked after the loop.
				if (DEFAULT_BASE_LAYER_NAME_MAPPINGS.get(name).equals(_tileSource)) {
					removeCurrent = true;
					mMapPrefs.tileSource().remove();
				}
			}
		}
		if (removeCurrent) {
			// The replacement is the first remaining key in HashMap order, applied to the map and
			// written back to preferences.
			String source = mTileSources.keySet().iterator().next();
			setTileSource(source);
			mMapPrefs.edit().tileSource().put(source).apply();
		}
	}

	static {
		// Runs after the map field's initializer, since static initializers run in source order;
		// the display names are compile-time constants.
		DEFAULT_BASE_LAYER_NAME_MAPPINGS.put("KIJS", JS_TILE_SOURCE);
		DEFAULT_BASE_LAYER_NAME_MAPPINGS.put("KIJS_GRAYSCALE", JS_TILE_SOURCE_BW);
		DEFAULT_BASE_LAYER_NAME_MAPPINGS.put("OSM", OSM_TILE_SOURCE);
		DEFAULT_BASE_LAYER_NAME_MAPPINGS.put("KIJS_LVM_ORTO", JS_LVM_ORTO);
	}

	/**
	 * Drops every source, including server-supplied WMTS layers, and restores exactly the four
	 * built-in base sources.
	 */
	private void resetBaseLayerTileSources() {
		mTileSources.clear();
		mTileSources.put(JS_TILE_SOURCE, new JSTileSource());
		mTileSources.put(JS_TILE_SOURCE_BW, new JSTileSourceBW());
		mTileSources.put(OSM_TILE_SOURCE, new OSMTileSource());
		mTileSources.put(JS_LVM_ORTO, new JSLVMOrtoPhotoSource());
	}

	/**
	 * Without a stored preference the current source is left as is. A stored name that no longer
	 * exists is replaced by the first available key, and that choice is persisted.
	 */
	private void setTileLayerAccordingPref() {
		if (!mMapPrefs.tileSource().exists()) {
			return;
		}

		String tileSource = mMapPrefs.tileSource().get();

		if (mTileSources.keySet().contains(tileSource)) {
			setTileSource(tileSource);
		} else {
			String newTileSourceName = mTileSources.keySet().iterator().next();
			setTileSource(newTileSourceName);
			mMapPrefs.edit().tileSource().put(newTileSourceName).apply();
		}
	}

	/**
	 * An empty list restores the built-in sources only. A non-empty list adds one WMTS source per
	 * entry on top of the existing sources, keyed by its name, so an entry with a name already
	 * present replaces that source.
	 */
	public void updateBaseTileLayers(
			List<UserSettings.WmsSettings> availableMaps) {

		if (availableMaps.isEmpty()) {
			resetBaseLayerTileSources();
			setTileLayerAccordingPref();
			return;
		} else {
			for (UserSettings.WmsSettings layerName : availableMaps) {
				CustomWMTSTileSource tileSource
						= new CustomWMTSTileSource(layerName.name, layerName.url);
				mTileSources.put(layerName.name, tileSource);
			}
		}

		setTileLayerAccordingPref();
	}

	/**
	 * When an account exists and the network is up, it asks both sync adapters to refresh groups
	 * and objects, then reads the groups from the local data source; any exception is logged and
	 * no dialog appears.
	 */
	public void showObjectGroupSelect(final GeoPoint pPoint) {
		try {
			if (!mAccountManager.getAccounts().isEmpty()
					&& mNetworkManager.isNetworkAvailable()) {
				Bundle extras = new Bundle();
				extras.putBoolean("force", true);
				extras.putBoolean("expedited", true);
				MapObjectGroupSyncAdapter.requestSync(mContext, extras);
				MapObjectSyncAdapter.requestSync(mContext, true, true, false);
			}

			final List<ObjectGroup> objectGroups = mGroupDataSource.getGroups();

			List<String> names = new ArrayList<String>();
			final List<ObjectGroup> editableGroups = new ArrayList<ObjectGroup>();
			for (ObjectGroup og : objectGroups) {
				if (og.isEditable()) {
					editableGroups.add(og);
					names.add(og.name);
				}
			}

			// The dialog lists only editable groups, and the listener indexes the matching
			// editableGroups list.
			new AlertDialog.Builder(mContext).setTitle("Choose group")
					.setItems(names.toArray(new String[0]),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The created object goes to the static sObject.
									sObject = Utils.createObjectAt(mContext,
											pPoint, editableGroups.get(which));
								}
							}).create().show();
		} catch (Exception e) {
			Log.e(TAG, "Error", e);
		}
	}

	protected void createObject(GeoPoint point) {
		sObject = Utils.createObjectAt(mContext, point);
	}

	/**
	 * Sources must be filled before createTileSource looks one up, and the osmdroid user agent is
	 * set before the downloader that sends it is built.
	 */
	private void initMap() {
		Log.v("TEST", "initing mapmanager map");

		resetBaseLayerTileSources();

		String userAgent = Utils.getUserAgent(mContext);
		Configuration.getInstance().setUserAgentValue(userAgent);
		MapTileProviderArray tileProvider = createTileProviders(createTileSource());
		mMap = createMapView(tileProvider);
		mMap.setMultiTouchControls(true);
		setMapSoftware();
	}

	/**
	 * Providers are tried in list order: the filesystem cache first, then zip archives when any
	 * were found, then the network downloader as the last resort.
	 */
	private MapTileProviderArray createTileProviders(MappostTileSourceBase tileSource) {
		IRegisterReceiver simpleReceiver = new SimpleRegisterReceiver(mContext
				.getApplicationContext());
		List<MapTileModuleProviderBase> tiles = Lists.newArrayList();
		tiles.add(createFileSystemProvider(simpleReceiver, tileSource));

		MapTileFileArchiveProvider archiveProvider = createArchiveProvider(
				simpleReceiver, tileSource);
		if (archiveProvider != null) {
			tiles.add(archiveProvider);
		}

		tiles.add(createMapTileDownloader(tileSource));
		return createTileProviderArray(simpleReceiver, tileSource, tiles);
	}

	private MapView createMapView(MapTileProviderArray tileProvider) {
		return new MapView(mContext, tileProvider);
	}

	private MapTileProviderArray createTileProviderArray(
			IRegisterReceiver simpleReceiver, MappostTileSourceBase tileSource,
			List<MapTileModuleProviderBase> tiles) {
		return new MapTileProviderArray(tileSource, simpleReceiver,
				tiles.toArray(new MapTileModuleProviderBase[0]));
	}

	/**
	 * Uses a 168-hour cache expiry, i.e. 168 * 60 * 60 * 1000 = 604800000 ms.
	 */
	private MapTileFilesystemProvider createFileSystemProvider(
			IRegisterReceiver simpleReceiver, MappostTileSourceBase tileSource) {

		return createFileSystemProvider(simpleReceiver, tileSource, 168);
	}

	/**
	 * period is in hours and is unboxed, so null throws NullPointerException. The multiplication
	 * is done in int, so it gives the right milliseconds only up to 596 hours.
	 */
	private MapTileFilesystemProvider createFileSystemProvider(
			IRegisterReceiver simpleReceiver, MappostTileSourceBase tileSource,
			Integer period) {
		return new MapTileFilesystemProvider(simpleReceiver, tileSource, period
				* 60 * 60 * 1000);
	}

	/**
	 * The downloader's thread count comes from the tile source, its queue size from the global
	 * osmdroid configuration, and the network check from MappostNetworkAvailabliltyCheck.
	 */
	private MapTileDownloader createMapTileDownloader(
			MappostTileSourceBase tileSource) {
		TileWriter tileWriter = new TileWriter();
		MappostNetworkAvailabliltyCheck netCheck = new MappostNetworkAvailabliltyCheck(
				mContext);

		MapTileDownloader downloaderProvider = new MapTileDownloader(tileSource,
				tileWriter, netCheck, tileSource.getDownloadThreads(),
				Configuration.getInstance().getTileDownloadMaxQueueSize());

		return downloaderProvider;
	}

	/**
	 * Collects every .zip file in Mappost/maps on external storage. It returns null when the
	 * folder is missing, holds no zips, or opening an archive throws IOException, in which case
	 * the chain has no archive step.
	 */
	private MapTileFileArchiveProvider createArchiveProvider(
			IRegisterReceiver simpleReceiver, MappostTileSourceBase tileSource) {
		MapTileFileArchiveProvider arch = null;
		try {
			List<IArchiveFile> archives = new ArrayList<IArchiveFile>();

			final String extLocation = Environment.getExternalStorageDirectory()
					+ File.separator + "Mappost" + File.separator + "maps";
			File extDir = new File(extLocation);
			if (extDir.exists()) {
				for (final File file : extDir.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.endsWith(".zip");
					}
				})) {
					archives.add(ZipFileArchive.getZipFileArchive(file));
				}
			}

			if (!archives.isEmpty()) {
				arch = new MapTileFileArchiveProvider(simpleReceiver, tileSource,
						archives.toArray(new IArchiveFile[] {}));
			}
		} catch (IOException ioe) {
			Log.e(TAG, "Error", ioe);
		}
		return arch;
	}

	/**
	 * A stored preference naming a known source wins. Otherwise the locale decides: "lv" selects
	 * the JS source and stores it only if no preference exists, any other locale selects OSM
	 * without storing it.
	 */
	private MappostTileSourceBase createTileSource() {
		if (mMapPrefs.tileSource().exists() && mTileSources.keySet().contains(mMapPrefs.tileSource().get())) {
			return mTileSources.get(mMapPrefs.tileSource().get());
		}

		if ("lv".equalsIgnoreCase(mPrefs.system_locale().get())) {
			mTileSource = JS_TILE_SOURCE;
			if (!mMapPrefs.tileSource().exists()) {
				mMapPrefs.edit().tileSource().put(JS_TILE_SOURCE).apply();
			}
		} else {
			mTileSource = OSM_TILE_SOURCE;
		}
		return mTileSources.get(mTileSource);
	}

	/**
	 * Forces software rendering on API 11 and later; older versions keep the default.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void setMapSoftware() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mMap.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	/**
	 * The overlay gets this manager as its location provider, so it receives fixes through
	 * startLocationProvider. The hotspot is 0.5 + 15 * density pixels on both axes, e.g. 30.5 px
	 * at density 2.0.
	 */
	private void addMyLocationOverlay() {
		mPersonBitmap = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.current_location_ball);
		mDirectionArrowBitmap = BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.me);

		mLocationOverlay = new MyLocationOverlay(this, mMap);
		mLocationOverlay.setDrawAccuracyEnabled(true);
		mLocationOverlay.enableMyLocation();
		mLocationOverlay.setDirectionArrow(mPersonBitmap, mDirectionArrowBitmap);

		float myDensity = mContext.getResources().getDisplayMetrics().density;

		mLocationOverlay.setPersonHotspot(0.5f + 15 * myDensity,
				0.5f + 15 * myDensity);
		mLocationOverlay.addFollowLocationListener(mFollowListener);
		mMap.getOverlayManager().add(mLocationOverlay);
	}

	/**
	 * Keeping the screen on is tied to following: it is switched on with follow and off without
	 * it.
	 */
	public void setFollowUser(boolean follow) {
		if (mMap != null) {
			if (follow) {
				mLocationOverlay.enableFollowLocation();
				mMap.setKeepScreenOn(true);
			} else {
				mLocationOverlay.disableFollowLocation();
				mMap.setKeepScreenOn(false);
			}
		}
	}

	public boolean isFollow() {
		return mLocationOverlay.isFollowLocationEnabled();
	}

	/**
	 * Returns the follow state after the toggle, or false when there is no map.
	 */
	public boolean toggleFollowUser() {
		if (mMap != null) {
			if (mLocationOverlay.isFollowLocationEnabled()) {
				setFollowUser(false);
			} else {
				setFollowUser(true);
			}
			return mLocationOverlay.isFollowLocationEnabled();
		}
		return false;
	}

	public void animateTo(GeoPoint point) {
		if (mMap != null) {
			setFollowUser(false);
			mMap.getController().animateTo(point);
		}
	}

	public void setZoom(int zoom) {
		if (mMap != null) {
			mMap.getController().setZoom(zoom);
		}
	}

	/**
	 * Returns 0 when the map is gone, e.g. after close.
	 */
	public int getZoom() {
		return mMap != null ? mMap.getZoomLevel() : 0;
	}

	public void zoomIn() {
		if (mMap != null) {
			mMap.getController().zoomIn();
		}
	}

	public void zoomOut() {
		if (mMap != null) {
			mMap.getController().zoomOut();
		}
	}

	/**
	 * Returns a copy of the source names, so changes to the list do not touch mTileSources.
	 */
	public List<String> getAvailableSources() {
		return Lists.newArrayList(mTileSources.keySet());
	}

	/**
	 * When following stops, the map turns back to north (orientation 0).
	 */
	final private MyLocationOverlay.FollowLocationListener mFollowListener = new MyLocationOverlay.FollowLocationListener() {

		@Override
		public void followChanged(boolean follow) {
			if (!follow) {
				setRotation(0);
			}
		}
	};

	/**
	 * Boxes with a diagonal under 100 m are widened so the view does not zoom in too far: each
	 * half-span is taken from the center and 0.005 degrees are added. Example: a box 0.0002
	 * degrees from center to edge becomes 0.0052 degrees, about 580 m north and south.
	 */
	public void zoomNotTooCloseTo(BoundingBox radius) {
		if (radius.getDiagonalLengthInMeters() < 100) {
			final double latDif = Math.max(Math.abs(radius.getCenter()
					.getLatitude() - radius.getLatNorth()), Math.abs(radius.getCenter().getLatitude() - radius.getLatSouth())) + 0.005;
			final double longDif = Math.max(Math.abs(radius.getCenter().getLongitude() - radius.getLonEast()), Math
					.abs(radius.getCenter().getLongitude() - radius.getLonWest())) + 0.005;

			// BoundingBox takes north, east, south, west, so the center plus the deltas gives the
			// north-east corner.
			radius = new BoundingBox(
					radius.getCenter().getLatitude() + latDif, radius.getCenter().getLongitude() + longDif,
					radius.getCenter().getLatitude() - latDif, radius.getCenter().getLongitude() - longDif);
		}
		zoomTo(radius);
	}

	/**
	 * Centers on the box, then fits the box without animation; follow is switched off first.
	 */
	public void zoomTo(final BoundingBox radius) {
		if (mMap != null) {
			setFollowUser(false);
			mMap.getController().animateTo(radius.getCenter());
			mMap.zoomToBoundingBox(radius, false);
		}
	}

	/**
	 * Null, empty or unknown names are ignored. A valid name rebuilds the whole provider chain for
	 * that source and sets the global TileSystem tile size to the source's pixel size.
	 */
	public void setTileSource(String source) {
		if (Strings.isNullOrEmpty(source) || !mTileSources.containsKey(source)) {
			return;
		}
		mTileSource = source;
		Log.v(TAG, "Setting tile source: " + source);
		MappostTileSourceBase tileSource = mTileSources.get(mTileSource);
		mMap.setTileProvider(createTileProviders(tileSource));
		TileSystem.setTileSize(tileSource.getTileSizePixels());
	}

	public String getTileSource() {
		return mTileSource;
	}

	public MapView getMap() {
		return mMap;
	}

	public OtherManager getOtherManager() {
		return mOtherManager;
	}

	public void saveState(Bundle outState) {
		mTrafficManager.saveState(outState);
		mRouteManager.saveState(outState);
		mOtherManager.saveState(outState);
	}

	/**
	 * Scroll values are the view's pixel offsets, so they only match the zoom saved next to them.
	 */
	public void save() {
		Log.v(TAG, "Saving tile source: " + mTileSource);
		mMapPrefs.edit()
				.zoom().put(mMap.getZoomLevel())
				.scrollX().put(mMap.getScrollX())
				.scrollY().put(mMap.getScrollY())
				.tileSource().put(mTileSource)
				.trace().put(mLocationOverlay.isFollowLocationEnabled())
				.apply();
	}

	/**
	 * The source is restored before zoom and scroll. Zoom is set before scrollTo because the saved
	 * pixel offsets belong to the saved zoom. A stored false follow flag leaves the current follow
	 * state unchanged.
	 */
	public void load() {
		int zoom = mMapPrefs.zoom().get();
		int sx = mMapPrefs.scrollX().get();
		int sy = mMapPrefs.scrollY().get();
		Log.v(TAG, "Restoring tile source: " + mMapPrefs.tileSource().get());
		setTileSource(mMapPrefs.tileSource().get());
		boolean trace = mMapPrefs.trace().get();
		if (trace) {
			setFollowUser(trace);
		}
		mMap.getController().setZoom(zoom);
		mMap.scrollTo(sx, sy);
	}

	public void loadState(Bundle savedInstanceState) {
		mTrafficManager.loadState(savedInstanceState);
		mRouteManager.loadState(savedInstanceState);
		mOtherManager.loadState(savedInstanceState);
	}

	/**
	 * Animates from the current orientation to the target along the shorter way. Example: from 350
	 * to 0, diff = ((-350 + 540) % 360) - 180 = 10, so the animation runs 350 to 360 and not back
	 * through 180.
	 */
	private void setRotation(float rotation) {
		final float initialRotation = mMap.getMapOrientation();
		float currentRotation = initialRotation;
		float diff = rotation - currentRotation;
		// shortest turn, in the range [-180, 180)
		diff = ((diff + 360 + 180) % 360) - 180;
		float target = currentRotation + diff;

		// Every run starts a new 750 ms decelerating animation; it is not cancelled by later
		// calls.
		ValueAnimator anim = ValueAnimator.ofFloat(currentRotation, target);
		anim.setDuration(750);
		anim.setInterpolator(mInterpolator);
		anim.addUpdateListener(mAnimatorUpdateListener);
		anim.start();

	}

	final private Interpolator mInterpolator = new DecelerateInterpolator();
	final private ValueAnimator.AnimatorUpdateListener mAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			if (mMap != null) {
				float r = (Float) animation.getAnimatedValue();
				// Wraps the animated value into the 0 to 360 range, so the 360 reached in the
				// example above is applied as 0.
				mMap.setMapOrientation(r % 360);
			}
		}
	};

	/**
	 * Forwards every fix to the consumer with this manager as the provider. While following with
	 * rotation enabled in preferences, it turns the map to the negated bearing so the travel
	 * direction points up.
	 */
	final private LocationListenerAdapter mLocationListener = new LocationListenerAdapter() {

		public void onLocationChanged(Location location) {
			if (mLocationConsumer != null) {
				mLocationConsumer.onLocationChanged(location, MapManager.this);
			}
			if (mLocationOverlay.isFollowLocationEnabled()
					&& mPrefs.use_rotation().get()) {
				if (location.hasBearing()) {
					float b = location.getBearing();
					// Speed is m/s; multiplying by 18/5 gives km/h, e.g. 2 m/s becomes 7.2 km/h,
					// so it passes the 5 km/h threshold; at lower speeds the orientation stays
					// unchanged.
					float speedInKmH = location.getSpeed() * 18.0f / 5;
					if (speedInKmH > 5) {
						setRotation(-b);
					}
				}
			}
		};

	};

	/**
	 * Registers the shared listener with the LocationManager singleton and always reports success.
	 */
	@Override
	public boolean startLocationProvider(IMyLocationConsumer consumer) {
		LocationManager.getInstance(mContext).addLocationListener(mLocationListener);

		mLocationConsumer = consumer;
		return true;
	}

	@Override
	public void stopLocationProvider() {
		LocationManager.getInstance(mContext).removeLocationListener(mLocationListener);

		mLocationConsumer = null;
	}

	@Override
	public Location getLastKnownLocation() {
		return LocationManager.getInstance(mContext).getLastLocation();
	}

	/**
	 * Recycles the two overlay bitmaps and nulls them; recycled bitmaps cannot be drawn again.
	 */
	@Override
	public void destroy() {
		if (mPersonBitmap != null) {
			mPersonBitmap.recycle();
			mPersonBitmap = null;
		}

		if (mDirectionArrowBitmap != null) {
			mDirectionArrowBitmap.recycle();
			mDirectionArrowBitmap = null;
		}
	}

	public void invalidate() {
		if (mMap != null) {
			mMap.invalidate();
		}
	}

	public void addFollowLocationListener(MyLocationOverlay.FollowLocationListener l) {
		mLocationOverlay.addFollowLocationListener(l);
	}

	public void removeFollowLocationListener(MyLocationOverlay.FollowLocationListener l) {
		mLocationOverlay.removeFollowLocationListener(l);
	}

	public boolean toggleTraffic() {
		return mTrafficManager.toggleTraffic();
	}

	public void addTrafficStateListener(TrafficMapManager.TrafficStateListener l) {
		mTrafficManager.addTrafficStateListener(l);
	}

	public void removeTrafficStateListener(TrafficMapManager.TrafficStateListener l) {
		mTrafficManager.removeTrafficStateListener(l);
	}

	/**
	 * Teardown order: stop following and location on the overlay and cut its link back to this
	 * provider, unregister from LocationManager, shut down the traffic, route and other managers,
	 * then clear overlays, drop the tile cache, detach the provider and take the view off its
	 * parent. Methods that use mLocationOverlay without a null check, such as isFollow, must not
	 * be called after this.
	 */
	public void close() {
		Log.v(TAG, "Closing MapManager");
		if (mLocationOverlay != null) {
			setFollowUser(false);
			mLocationOverlay.removeFollowLocationListener(mFollowListener);
			mLocationOverlay.disableFollowLocation();
			mLocationOverlay.disableMyLocation();
			// Clearing the provider field removes the overlay's reference to this manager.
			mLocationOverlay.mMyLocationProvider = null;
			mLocationOverlay = null;
		}
		stopLocationProvider();
		if (mTrafficManager != null) {
			mTrafficManager.clear();
			mTrafficManager.disableTraffic();
			mTrafficManager = null;
		}
		if (mRouteManager != null) {
			mRouteManager.close();
			mRouteManager = null;
		}
		if (mOtherManager != null) {
			mOtherManager.close();
			mOtherManager = null;
		}
		if (mMap != null) {
			mMap.getOverlayManager().clear();
			MapTileProviderBase tileProvider = mMap.getTileProvider();
			tileProvider.clearTileCache();
			tileProvider.detach();
			removeMapFromView();
		}
		mTileOverlays.clear();
		mMap = null;
		mContext = null;
	}

	private void removeMapFromView() {
		if (mMap.getParent() != null) {
			((ViewGroup) mMap.getParent()).removeView(mMap);
		}
	}

	/**
	 * Calls close from finalization as well, so the teardown runs even if close was never called
	 * explicitly.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		close();
	}

	public void zoomTo(Iterable<GeoPoint> points) {
		zoomTo(Utils.getBoundingBox(points));
	}

	public SearchManager getSearchManager() {
		return mSearchManager;
	}

	public RouteManager getRouteManager() {
		return mRouteManager;
	}

	public void clean() {
		if (mMap != null) {
			mMap.getTileProvider().clearTileCache();
		}
	}

	/**
	 * Builds a WMS overlay with its own cache and downloader but no zip archives. cacheMaxAgeHrs
	 * goes to the filesystem cache expiry and must be non-null.
	 */
	public void addTileOverlay(String name, String[] urls, Integer cacheMaxAgeHrs) {
		if (mMap != null) {
			SimpleRegisterReceiver simpleReceiver = new SimpleRegisterReceiver(
					mContext);
			MappostTileSourceBase tileSource = createWmsTileSource(name, urls);
			List<MapTileModuleProviderBase> tiles = new LinkedList<MapTileModuleProviderBase>();
			tiles.add(createFileSystemProvider(simpleReceiver, tileSource, cacheMaxAgeHrs));
			tiles.add(createMapTileDownloader(tileSource));
			MapTileProviderArray tileProvider = createTileProviderArray(
					simpleReceiver, tileSource, tiles);

			// A transparent loading background lets the layers below show through while tiles are
			// still loading.
			TilesOverlay wmsOverlay = new TilesOverlay(tileProvider, mContext);
			wmsOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);

			// Index 0 puts the WMS layer under every other overlay, so each new tile overlay goes
			// below the tile overlays added before it.
			mMap.getOverlayManager().add(0, wmsOverlay);
			mTileOverlays.add(wmsOverlay);
		}
	}

	public void addOverlay(Overlay o) {
		if (mMap != null) {
			// Inserting at the tile overlay count places the overlay just above all tile overlays
			// and below the overlays added at construction, e.g. with two tile overlays it goes at
			// index 2.
			mMap.getOverlayManager().add(mTileOverlays.size(), o);
		}
	}

	/**
	 * Inserts at a caller-given position, not counting the tile overlays.
	 */
	public void addOverlay(int index, Overlay o) {
		if (mMap != null) {
			mMap.getOverlayManager().add(index, o);
		}
	}

	public void removeOverlay(Overlay o) {
		if (mMap != null) {
			mMap.getOverlayManager().remove(o);
		}
	}

	public void removeTileOverlays() {
		if (mMap != null) {
			// mTileOverlays is cleared here, so later addOverlay calls offset their index by the
			// current count.
			for (Overlay o : mTileOverlays) {
				mMap.getOverlayManager().remove(o);
			}
			mTileOverlays.clear();
		}
	}

	/**
	 * WMS sources cover zoom 2 to 19 with 256 px PNG tiles.
	 */
	private MappostTileSourceBase createWmsTileSource(String name, String[] urls) {
		return new WmsTileSource(name, MIN_ZOOM, MAX_ZOOM, DEFAULT_TILE_SIZE, ".png", urls);
	}

	public void setMapListener(MapListener listener) {
		if (mMap != null) {
			mMap.setMapListener(listener);
		}
	}
}
