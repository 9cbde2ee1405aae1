// Part of the Play services maps stand-in: the plain view SupportMapFragment shows; passes touches to its GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

final class MapView extends View {
    GoogleMap map;

    MapView(Context context) {
        super(context);
        // Only this flat background is drawn; the real view renders the map.
        setBackgroundColor(0xFFEEEEE8);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return map != null && map.onTouchEvent(event);
    }
}
