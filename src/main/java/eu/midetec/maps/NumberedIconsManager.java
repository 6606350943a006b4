package eu.midetec.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGBuilder;

import eu.rallanor.R;
import eu.rallanor.utils.SVGUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds and caches circular marker bitmaps, either a single-colour mark with a border or a
 * grouped circle split into up to 6 colours.
 */
public class NumberedIconsManager {

	private static final String							TAG						= "NumberedIconsManager";

	/**
	 * Keys 0 and 1 share the single-colour template. 0 is the fallback for unsupported counts.
	 */
	private static final Map<Integer, Integer>			sCircleColorMap			= ImmutableMap
																						.<Integer, Integer> builder()
																						.put(0, R.raw.circle_1)
																						.put(1, R.raw.circle_1)
																						.put(2, R.raw.circle_2)
																						.put(3, R.raw.circle_3)
																						.put(4, R.raw.circle_4)
																						.put(5, R.raw.circle_5)
																						.put(6, R.raw.circle_6).build();

	/**
	 * These are the placeholder colours in each template, one per segment, that get replaced by
	 * the caller's colours.
	 */
	private static final Multimap<Integer, Integer>		sCircleReplaceColorMap	= ImmutableMultimap
																						.<Integer, Integer> builder()
																						.put(0, Color.RED)
																						.put(1, Color.RED)
																						.putAll(2, Color.RED, Color.GREEN)
																						.putAll(3, Color.RED, Color.GREEN, Color.BLUE)
																						.putAll(4, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW)
																						.putAll(5, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.rgb(0x00, 0xFF, 0xFF))
																						.putAll(6, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.rgb(0x00, 0xFF, 0xFF),
																								Color.rgb(0xFF, 0x00, 0xFF))
																						.build();

	/**
	 * The cache holds at most 100 entries. The key covers number, colour set, border and grouping,
	 * so equal sets share a bitmap.
	 */
	private LruCache<CircleInfo, Bitmap>				mBitmapCache			= new LruCache<CircleInfo, Bitmap>(100);

	private Context										mContext;

	private static volatile NumberedIconsManager		s_instance;

	private static class CircleInfo {
		Set<Integer>	colors;
		Integer outerColor;
		Integer	number;
		boolean grouped;

		public CircleInfo(Set<Integer> colors, Integer outerColor, Integer number, boolean grouped) {
			super();
			this.colors = colors;
			this.outerColor = outerColor;
			this.number = number;
			this.grouped = grouped;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((colors == null) ? 0 : colors.hashCode());
			// These are the same constants Boolean.hashCode uses.
			result = prime * result + (grouped ? 1231 : 1237);
			result = prime * result + ((number == null) ? 0 : number.hashCode());
			result = prime * result + ((outerColor == null) ? 0 : outerColor.hashCode());
			return result;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			CircleInfo other = (CircleInfo) obj;
			if (colors == null) {
				if (other.colors != null) {
					return false;
				}
			}
			else
				if (!colors.equals(other.colors)) {
					return false;
				}
			if (grouped != other.grouped) {
				return false;
			}
			if (number == null) {
				if (other.number != null) {
					return false;
				}
			}
			else
				if (!number.equals(other.number)) {
					return false;
				}
			if (outerColor == null) {
				if (other.outerColor != null) {
					return false;
				}
			}
			else
				if (!outerColor.equals(other.outerColor)) {
					return false;
				}
			return true;
		}
	};

	private NumberedIconsManager(Context pContext) {
		Preconditions.checkNotNull(pContext, "Context must not be null");
		mContext = pContext.getApplicationContext();
		mWhitePaint.setColor(Color.WHITE);
		mWhitePaint.setAntiAlias(true);
		mWhitePaint.setTextAlign(Paint.Align.CENTER);
		mWhitePaint.setTextSize(16);
		mBlackPaint.setColor(Color.BLACK);
		mBlackPaint.setAntiAlias(true);
		mBlackPaint.setTextAlign(Paint.Align.CENTER);
	}

	public static NumberedIconsManager getInstance(Context pContext) {
		// Lazy initialisation without a lock; two threads racing may each build an instance.
		if (s_instance == null) {
			s_instance = new NumberedIconsManager(pContext);
		}
		return s_instance;
	}

	public Bitmap getBitmap(Integer pNumber, Set<Integer> pColors, Integer pBorderColor, boolean grouped) {
		CircleInfo info = new CircleInfo(pColors, pBorderColor, pNumber, grouped);
		Bitmap result = mBitmapCache.get(info);
		if (result == null) {
			result = newBitmap(pNumber, pColors, pBorderColor, grouped);
			mBitmapCache.put(info, result);
		}

		return result;
	}

	private synchronized Bitmap newBitmap(Integer pNumber, Set<Integer> pColors, Integer pBorderColor, boolean grouped) {
		// A mark uses only the first colour in the set, defaulting to 0 for an empty set.
		return (grouped ? getGroupedBitmap(pNumber, pColors) : getMarkBitmap(pNumber, Iterables.getFirst(pColors, 0), pBorderColor));
	}

	Bitmap getMarkBitmap(Integer pNumber, int pColor, int pBorderColor) {
		Bitmap result = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		
		// A null number yields a blank, transparent 40x40 bitmap.
		if (null != pNumber) {
			try {
				String resultXml = SVGUtils.remapColors(mContext, R.raw.circle_1, ImmutableMap.of(Color.RED, pColor));
				SVG svg = new SVGBuilder().readFromString(resultXml).setColorSwap(Color.WHITE, pBorderColor).build();
				Canvas canvas = new Canvas(result);
				canvas.drawPicture(svg.getPicture(), canvas.getClipBounds());
				
				if (pNumber > 0) {
					drawCentered(canvas, pNumber.toString(), mWhitePaint);
				}
			}
			catch (IOException e) {
				Log.e("NumberedIconsManager", "Error", e);
			}
		}

		return result;
	}

	private Paint	mWhitePaint	= new Paint();
	private Paint	mBlackPaint	= new Paint();

	private void drawCentered(Canvas pCanvas, String pText, Paint pPaint) {

		int cWidth = pCanvas.getWidth();
		int cHeight = pCanvas.getHeight();
		// This offsets the baseline so the glyph's vertical middle sits on the canvas centre.
		float descentDelta = (mWhitePaint.descent() - pPaint.ascent()) / 2 - pPaint.descent();
		RectF bounds = new RectF(0, 0, cWidth, cHeight);

		pCanvas.drawText(pText, bounds.centerX(), bounds.centerY() + descentDelta, pPaint);
	}

	Bitmap getGroupedBitmap(Integer pNumber, Set<Integer> pColors) {
		Bitmap result = Bitmap.createBitmap(39, 39, Bitmap.Config.ARGB_8888);
		int height = result.getHeight();
		int width = result.getWidth();
		int colorCount = pColors.size();
		// More than 6 colours falls back to template 0 with no recolouring.
		Integer colorId = sCircleColorMap.get(colorCount);
		if (colorId == null) {
			colorId = sCircleColorMap.get(0);
			colorCount = 0;
		}
		Set<Integer> colorsToReplace = ImmutableSet.copyOf(sCircleReplaceColorMap.get(colorCount));
		List<Integer> newColors = ImmutableList.copyOf(pColors);
		SVG svg = new SVGBuilder().readFromResource(mContext.getResources(), colorId).build();
		Canvas canvas = new Canvas(result);
		canvas.drawPicture(svg.getPicture(), canvas.getClipBounds());
		if (colorCount > 0) {
			Map<Integer, Integer> colorReplaceMap = Maps.newHashMap();
			int index = 0;
			// Each placeholder colour is given the next caller colour the first time it is met
			// while scanning column by column. Colours are therefore assigned in scan order, not
			// placeholder order.
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					int pixel = result.getPixel(x, y);
					if (colorsToReplace.contains(pixel)) {
						if (colorReplaceMap.containsKey(pixel) == false) {
							colorReplaceMap.put(pixel, newColors.get(index++));
						}
						result.setPixel(x, y, colorReplaceMap.get(pixel));
					}
				}
			}
		}
		// Unlike getMarkBitmap, a null pNumber still draws the circle, just without a number.
		if (pNumber != null && pNumber > 0) {
			drawCentered(canvas, pNumber.toString(), mWhitePaint);
		}
		return result;
	}
}
