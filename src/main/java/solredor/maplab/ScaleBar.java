/*
 * Draws a horizontal map scale bar inside an ImageView for the given GoogleMap. On each draw it
 * asks the map's projection which geographic points lie under the bar's two ends. It then turns
 * the distance between them into a unit-labelled string and paints the bar, its end ticks and the
 * label. The constructor reads display metrics once and keeps them in fields that later draws use.
 * The imperial, nautical and bar flags decide the unit system and which parts are drawn.
 */
package solredor.maplab;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.widget.ImageView;

import solredor.util.util;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class ScaleBar extends ImageView {
    Canvas canvas;
    private Bitmap mainImage;
    private GoogleMap mMap;
    float mXOffset = 10;
    float mYOffset = 10;
    float mLineWidth = 1;
    float mTextSize = 13;
    boolean mIsImperial = false;
    boolean mIsNautical = false;
    boolean mIsLatitudeBar = true;
    boolean mIsLongitudeBar = true;
    MainActivity context;
    float mXdpi;
    float mYdpi;
    float density;
    int screenWidth, screenHeight;

    public ScaleBar(MainActivity c, GoogleMap googleMap)
    {
        super(c);
        context = c;
        mXdpi = context.getResources().getDisplayMetrics().xdpi;
        mYdpi = context.getResources().getDisplayMetrics().ydpi;
        density = context.getApplicationContext().getResources().getDisplayMetrics().density;

        // Text size and line width start in density-independent units and become pixels here, so
        // density 2.0 gives 26 px text and a 2 px line.
        mTextSize *= density;
        mLineWidth *= density;
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        screenHeight= context.getResources().getDisplayMetrics().heightPixels;
        mMap = googleMap;
        // The bar is kept at least 100 dp wide, so the sampled map span never collapses to
        // nothing.
        setMinimumWidth((int)(100 * density));
    }

    @Override
    public void onDraw(Canvas _canvas)
    {
        if (_canvas==null) return;

        // The canvas state is saved and restored around the drawing, so changes made while drawing
        // do not leak into later drawing on the same canvas.
        _canvas.save();
        drawScaleBarPicture(_canvas);
        _canvas.restore();
    }

    private void drawScaleBarPicture(Canvas canvas)
    {
        // Nothing is drawn until the map can supply a projection.
        if (mMap.getProjection() == null) {
            return;
        }

        Paint linePaint = new Paint();
        linePaint.setColor(Color.argb(255, 0, 0, 0));
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(mLineWidth);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.argb(255, 0, 0, 0));
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(mTextSize);

        Paint fillPaint = new Paint();
        fillPaint.setColor(Color.argb(64, 0, 0, 0));

        drawXMetric(canvas, textPaint, linePaint, fillPaint);
    }

    private void drawXMetric(Canvas canvas, Paint textPaint, Paint linePaint, Paint fillPaint)
    {
        Projection proj = mMap.getProjection();
        if (proj != null) {
            // Both sample points sit on the screen's middle row and are centred horizontally, and
            // they are mXOffset in from the view's edges. For example, with screen width 1080,
            // view width 300 and offset 10, x runs from 400 to 680, so 280 px of map are measured.
            LatLng left = proj.fromScreenLocation(new Point((int) (screenWidth/ 2 - getWidth()/2 + mXOffset), screenHeight/ 2));
            LatLng right = proj.fromScreenLocation(new Point((int) (screenWidth/ 2 + getWidth()/2 - mXOffset), screenHeight/ 2));
            // The calcDist result is scaled by 1000 and passed on as metres to scaleBarLengthText.
            float scale = 1000 * util.calcDist(left.latitude, left.longitude, right.latitude, right.longitude);

            if (mIsLatitudeBar) {
                String str = scaleBarLengthText(scale);
                Rect bound = new Rect();
                textPaint.getTextBounds(str, 0, str.length(), bound);
                // A fifth of the label height is left as a gap between the bar and the text
                // baseline.
                int dy = (int) (bound.height() / 5.0);

                // The bar spans the same inset width that was measured on the map, so its length
                // matches the reported distance.
                canvas.drawRect(mXOffset, mYOffset,
                        getWidth() - mXOffset, mYOffset + mLineWidth, linePaint);

                if (mIsLongitudeBar) {
                    // The end ticks reach down to the text baseline, so they bracket the label.
                    canvas.drawRect(mXOffset, mYOffset,
                            mXOffset + mLineWidth, mYOffset + bound.height() + mLineWidth + dy, linePaint);

                    canvas.drawRect(getWidth() - mXOffset, mYOffset,
                            getWidth() - mXOffset + mLineWidth, mYOffset + bound.height() + mLineWidth + dy, linePaint);
                }
                // The label is centred horizontally, and its y value is the baseline, placed below
                // the bar and the gap.
                canvas.drawText(str, (getWidth() / 2 - (bound.width() / 2)),
                        mYOffset + bound.height() + mLineWidth + dy, textPaint);
            }
        }
    }

    /**
     * The unit is picked from the converted value, and the number of decimals mostly from the raw
     * metres. Below 100 m there are two decimals, from 100 to 1000 m none for metres and feet but
     * two for fractions of a mile, and above that two again. For example, 1500 m in metric gives
     * "1.50 km", 500 m gives "500 m", and 800 m in imperial "0.50 mi".
     */
    private String scaleBarLengthText(float distanceM)
    {
        float distance = distanceM;
        String units = "m";
        if (mIsImperial) {
            if (distance >= 1609.344e0) { // >= 1 mile
                distance = (float)(distance / 1609.344e0);
                units = "mi";
            }
            else if (distance >= 160.9344e0) { // >= 0.1 mile
                // Dividing by 160.9344 and then by 10 equals dividing by 1609.344, so this branch
                // also yields miles, only fractional ones.
                distance = (float)(distance / 160.9344e0 / 10.0);
                units = "mi";
            }
            else {
                distance = (float)(distance * 3.2808399);
                units = "ft";
            }
        }
        else if (mIsNautical) {
            if (distance >= 1852.0f) { // >= 1 nautical mile
                distance = distance / 1852.0f;
                units = "nm";
            }
            else if (distance >= 185.0f) { // about 0.1 nautical mile
                distance = (float)(distance / 185.2e0 / 10.0);
                units = "nm";
            }
            else {
                distance = (float)(distance * 3.2808399);
                units = "ft";
            }
        }
        else {
            // metric
            if (distance >= 1.0e3f) { // >= 1km.
                distance /= 1.0e3f;
                units = "km";
            }
        }
        // Decimals follow the raw metres, not the converted value, so 50 m in imperial becomes
        // 164.04 ft and keeps two decimals.
        if (distanceM < 100.0f)
            return String.format(java.util.Locale.getDefault(), "%.2f %s", distance, units);
        else if (distanceM <= 1000.0f && (units.equals("m") || units.equals("ft")))
            return String.format(java.util.Locale.getDefault(), "%.0f %s", distance, units);
        else
            return String.format(java.util.Locale.getDefault(), "%.2f %s", distance, units);
    }
}
