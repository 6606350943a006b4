/*
 * Renders osmdroid marker clusters as round icons that show how many objects a cluster holds and
 * which colors they carry. buildClusterMarker draws a circle SVG, swaps its fixed colors for the
 * cluster's distinct object colors, and writes the count on top. It also maps each marker to its
 * cluster so a click can be passed to the registered listeners. invalidate sets a flag that makes
 * the next draw re-render the clusters before the superclass draws them.
 */
package eu.rallanor.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGBuilder;

import eu.rallanor.R;
import eu.rallanor.objects.data.MapObject;
import eu.rallanor.utils.SVGUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osmdroid.bonuspack.clustering.GridMarkerClusterer;
import org.osmdroid.bonuspack.clustering.StaticCluster;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class MapObjectClusterer extends GridMarkerClusterer {

	private static final String TAG = MapObjectClusterer.class.getName();
	/**
	 * Holds one circle SVG per number of distinct colors. Counts 0 and 1 share one resource, and a
	 * count above 6 has no entry.
	 */
	private static final Map<Integer, Integer> sCircleColorMap;
	/**
	 * For each color count, lists the colors in that circle that get replaced, paired in order
	 * with the cluster's colors.
	 */
	private static final Multimap<Integer, Integer> sCircleReplaceColorMap;

	private final Context mContext;
	/**
	 * May be null, in which case every cluster gets the plain single-color circle.
	 */
	private final Function<MapObject, Integer> mColorFunction;
			
	private final Map<Marker, StaticCluster> mClusterMap = Maps.newHashMap();
	private final List<OnClusterClickListener> mListeners = Lists.newArrayList();
	
	private boolean mInvalidate = false;

	static {
		sCircleColorMap = ImmutableMap.<Integer, Integer> builder()
				.put(0, R.raw.circle_1)
				.put(1, R.raw.circle_1)
				.put(2, R.raw.circle_2)
				.put(3, R.raw.circle_3)
				.put(4, R.raw.circle_4)
				.put(5, R.raw.circle_5)
				.put(6, R.raw.circle_6)
				.build();
		
		sCircleReplaceColorMap = ImmutableMultimap.<Integer, Integer> builder()
				.put(0, Color.RED)
				.put(1, Color.RED)
				.putAll(2, Color.RED, Color.GREEN)
				.putAll(3, Color.RED, Color.GREEN, Color.BLUE)
				.putAll(4, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW)
				.putAll(5, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.rgb(0, 255, 255))
				.putAll(6, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.rgb(0, 255, 255), 
				           Color.MAGENTA)
				.build();
	}

	private final Marker.OnMarkerClickListener mClusterListener = new Marker.OnMarkerClickListener() {

		@Override
		public boolean onMarkerClick(Marker marker, MapView mapView) {
			// Consumes the click only for markers built in the latest render; any other marker
			// returns false.
			StaticCluster staticCluster = mClusterMap.get(marker);

			if (staticCluster != null) {
				notifyClusterClicked(staticCluster);
				return true;
			}

			return false;
		}
	};

	public MapObjectClusterer(Context context, Function<MapObject, Integer> colorFunction) {
		mContext = context;
		mColorFunction = colorFunction;
	}

	@Override
	public Marker buildClusterMarker(StaticCluster cluster, MapView mapView) {
		
		Marker marker = new Marker(mapView);
		// Each cluster marker is remembered so a click on it can be traced back to its cluster;
		// only markers of the current render are kept (see renderer).
		mClusterMap.put(marker, cluster);
		marker.setOnMarkerClickListener(mClusterListener);
		marker.setPosition(cluster.getPosition());
		marker.setInfoWindow(null);
		marker.setAnchor(0.5f, 0.5f);
		
		// Icon size grows with the square root of the item count, is clamped to 20..30, then
		// doubled for the bitmap side. For 1 item, (int)sqrt(3)+17 = 18, raised to 20, gives 40x40
		// pixels. For 100 items, 17+17 = 34, lowered to 30, gives 60x60.
		float dp = (int) Math.sqrt(cluster.getSize() * 3) + 17;
		dp = Math.max( dp, 20);
		dp = Math.min(dp, 30);
		
		int width = (int) dp * 2;
		int height = (int) dp * 2;
		
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bitmap);
		
		if (mColorFunction != null) {
			setIconForCluster(cluster, mapView, canvas);
		} else {
			final SVG svg = new SVGBuilder().readFromResource(mapView.getResources(), R.raw.circle_1)
											.build();
			
			canvas.drawPicture(svg.getPicture(), canvas.getClipBounds());
		}
		
		String text = "" + cluster.getSize();
		// Ascent is negative, so subtracting half of descent+ascent lowers the baseline and
		// centres the count vertically on the anchor.
		int textHeight = (int) (mTextPaint.descent() + mTextPaint.ascent());
		canvas.drawText(text, mTextAnchorU * bitmap.getWidth(), mTextAnchorV
				* bitmap.getHeight() - textHeight / 2, mTextPaint);
		
		marker.setIcon(new BitmapDrawable(mapView.getContext().getResources(), bitmap));
		
		return marker;
	}

	/**
	 * Any failure reading or parsing the SVG is only logged. The bitmap is then left without a
	 * circle, while the caller still draws the count.
	 */
	private void setIconForCluster(StaticCluster cluster, MapView mapView, Canvas canvas) {
		Set<Integer> colorsInCluster = collectColors(cluster);
		
		int colorCount = colorsInCluster.size();
		Integer colorResId = sCircleColorMap.get(colorCount);
		int paintedColorCount = 0;
		
		// More than six distinct colors, or an empty cluster, end at count 0, so the plain circle
		// is drawn without recoloring.
		if (colorResId == null) {
			colorCount = 0;
			colorResId = sCircleColorMap.get(colorCount);
		}
		
		ImmutableList<Integer> availableColors = ImmutableList.copyOf(colorsInCluster);
		
		try {
			if (colorCount > 0) {
				Map<Integer, Integer> colorMap = Maps.newHashMap();
				Collection<Integer> colorsToReplace = sCircleReplaceColorMap.get(colorCount);
				
				for (Integer colorToReplace : colorsToReplace) {
					// Takes colors a, b, c in the set's iteration order: red becomes a, green b
					// and blue c. The list has exactly as many entries as there are replaced
					// colors.
					colorMap.put(colorToReplace, availableColors.get(paintedColorCount++));
				}

				String patternString = SVGUtils.remapColors(mapView.getContext(), 
						colorResId, colorMap);
				final SVG svg = new SVGBuilder().readFromString(patternString)
						.build();
				canvas.drawPicture(svg.getPicture(), canvas.getClipBounds());
			} else {
				final SVG svg = new SVGBuilder().readFromString(SVGUtils
						.openResource(colorResId, mapView.getContext()))
						.build();
				canvas.drawPicture(svg.getPicture(), canvas.getClipBounds());
			}
		} catch (Exception e) {
			Log.e(TAG, "Error reading svg file", e);
		}
	}

	/**
	 * Every item's related object must be a MapObject and mColorFunction must be non-null. Equal
	 * colors collapse into one entry.
	 */
	Set<Integer> collectColors(StaticCluster cluster) {
		Set<Integer> colors = Sets.newHashSet();
		int size = cluster.getSize();
		
		for (int i = 0; i < size; i++) {
			MapObject mapObject = (MapObject) cluster.getItem(i).getRelatedObject();
			colors.add(mColorFunction.apply(mapObject));
		}
		
		return colors;
	}	

	public void addOnClickListener(OnClusterClickListener listener) {
		mListeners.add(listener);
	}

	public void removeOnClickListener(OnClusterClickListener listener) {
		mListeners.remove(listener);
	}

	protected void notifyClusterClicked(StaticCluster cluster) {
		for (OnClusterClickListener listener : mListeners) {
			listener.clusterClicked(cluster);
		}
	}
	
	@Override
	public void renderer(ArrayList<StaticCluster> clusters, Canvas canvas, MapView mapView) {
		// Markers of earlier renders are no longer drawn, so they are forgotten before new ones
		// are built.
		mClusterMap.clear();
		super.renderer(clusters, canvas, mapView);
	}

	@Override
	public void draw(Canvas pCanvas, MapView pMapView, boolean pShadow) {
		if (mInvalidate){
			// The flag is cleared only after re-rendering, and before the superclass draws.
			renderer(mClusters, pCanvas, pMapView);
			mInvalidate = false;
		}
		
		super.draw(pCanvas, pMapView, pShadow);
	}
	
	@Override
	public void invalidate() {
		mInvalidate = true;
		
		super.invalidate();
	}

	public interface OnClusterClickListener {

		void clusterClicked(StaticCluster cluster);
		
	}
	
}
