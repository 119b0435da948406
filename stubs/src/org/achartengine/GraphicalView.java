/*
 * Stand-in for AChartEngine (org.achartengine), which no registry here serves. Draws each series'
 * points and lines within the renderer's axis ranges, with titles, labels and grid; a tap
 * remembers where it fell, and getCurrentSeriesAndPoint() gives the nearest point within the
 * renderer's selectable buffer, or null.
 */
package org.achartengine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Unlike the library's view, which wraps a chart object and pans and zooms on touch, this one
 * draws the dataset itself as lines and markers with date-formatted x labels, and a touch only
 * records where it fell so that getCurrentSeriesAndPoint() can measure from there.
 */
public class GraphicalView extends View {
	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final SimpleDateFormat dateFormat;
	private final float density;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float touchX = -1, touchY = -1;

	/**
	 * The library's public constructor takes a Context and a chart object; this one is
	 * package-private and takes the dataset, renderer and date pattern directly, so only code in
	 * org.achartengine can build the view.
	 */
	@SuppressLint("SimpleDateFormat")
	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String format) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
		this.dateFormat = new SimpleDateFormat(format);
		this.density = context.getResources().getDisplayMetrics().density;
	}

	private float left() {
		return 36 * density;
	}

	private float top() {
		return 24 * density;
	}

	private float right() {
		return getWidth() - 12 * density;
	}

	private float bottom() {
		return getHeight() - 28 * density;
	}

	private float screenX(double x) {
		double range = renderer.getXAxisMax() - renderer.getXAxisMin();
		return (float) (left() + (x - renderer.getXAxisMin()) / (range == 0 ? 1 : range) * (right() - left()));
	}

	private float screenY(double y) {
		double range = renderer.getYAxisMax() - renderer.getYAxisMin();
		return (float) (bottom() - (y - renderer.getYAxisMin()) / (range == 0 ? 1 : range) * (bottom() - top()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float textSize = 10 * density;
		paint.setTextSize(textSize);
		if (renderer.isApplyBackgroundColor()) {
			canvas.drawColor(renderer.getMarginsColor());
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(renderer.getBackgroundColor());
			canvas.drawRect(left(), top(), right(), bottom(), paint);
		}
		paint.setStrokeWidth(1);
		for (int i = 0; i <= renderer.getXLabels(); i++) {
			double x = renderer.getXAxisMin() + i * (renderer.getXAxisMax() - renderer.getXAxisMin()) / Math.max(1, renderer.getXLabels());
			float sx = screenX(x);
			if (renderer.isShowGridX()) {
				paint.setColor(renderer.getGridColor());
				canvas.drawLine(sx, top(), sx, bottom(), paint);
			}
			paint.setColor(renderer.getLabelsColor());
			paint.setTextAlign(renderer.getXLabelsAlign());
			canvas.drawText(dateFormat.format(new Date((long) x)), sx, bottom() + textSize * 1.2f, paint);
		}
		for (int i = 0; i <= renderer.getYLabels(); i++) {
			double y = renderer.getYAxisMin() + i * (renderer.getYAxisMax() - renderer.getYAxisMin()) / Math.max(1, renderer.getYLabels());
			float sy = screenY(y);
			if (renderer.isShowGridY()) {
				paint.setColor(renderer.getGridColor());
				canvas.drawLine(left(), sy, right(), sy, paint);
			}
			paint.setColor(renderer.getLabelsColor());
			paint.setTextAlign(renderer.getYLabelsAlign());
			canvas.drawText(String.valueOf(Math.round(y)), left() - 2 * density, sy + textSize / 3, paint);
		}
		paint.setColor(renderer.getAxesColor());
		canvas.drawLine(left(), bottom(), right(), bottom(), paint);
		canvas.drawLine(left(), top(), left(), bottom(), paint);
		paint.setColor(renderer.getLabelsColor());
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(renderer.getChartTitle(), getWidth() / 2f, top() - textSize / 2, paint);
		canvas.drawText(renderer.getXTitle(), getWidth() / 2f, getHeight() - textSize / 3, paint);
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(renderer.getYTitle(), 2 * density, top() - textSize / 2, paint);

		float legendX = left();
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			XYSeriesRenderer r = renderer.getSeriesRendererAt(s);
			paint.setColor(r.getColor());
			paint.setStrokeWidth(2 * density);
			for (int i = 1; i < series.getItemCount(); i++) {
				canvas.drawLine(screenX(series.getX(i - 1)), screenY(series.getY(i - 1)),
						screenX(series.getX(i)), screenY(series.getY(i)), paint);
			}
			paint.setStyle(r.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
			for (int i = 0; i < series.getItemCount(); i++) {
				drawPoint(canvas, r.getPointStyle(), screenX(series.getX(i)), screenY(series.getY(i)), 3 * density);
			}
			paint.setStyle(Paint.Style.FILL);
			if (renderer.isShowLegend()) {
				canvas.drawText(series.getTitle(), legendX, getHeight() - textSize / 3, paint);
				legendX += paint.measureText(series.getTitle()) + 8 * density;
			}
		}
	}

	private void drawPoint(Canvas canvas, PointStyle style, float x, float y, float size) {
		if (style == PointStyle.TRIANGLE) {
			Path path = new Path();
			path.moveTo(x, y - size);
			path.lineTo(x - size, y + size);
			path.lineTo(x + size, y + size);
			path.close();
			canvas.drawPath(path, paint);
		} else {
			canvas.drawCircle(x, y, size, paint);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchX = event.getX();
		touchY = event.getY();
		if (event.getAction() == MotionEvent.ACTION_UP && renderer.isClickEnabled()) {
			performClick();
		}
		return true;
	}

	/**
	 * The point nearest the last tap within the selectable buffer, or null.
	 */
	public SeriesSelection getCurrentSeriesAndPoint() {
		// The library's selection also gives the series index, point index and y value; this
		// stub's selection holds only the x value of the nearest point.
		if (touchX < 0) {
			return null;
		}
		SeriesSelection nearest = null;
		double best = renderer.getSelectableBuffer();
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				double d = Math.hypot(screenX(series.getX(i)) - touchX, screenY(series.getY(i)) - touchY);
				if (d <= best) {
					best = d;
					nearest = new SeriesSelection(series.getX(i));
				}
			}
		}
		return nearest;
	}
}
