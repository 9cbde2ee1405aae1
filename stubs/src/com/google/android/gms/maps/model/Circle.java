// Stand-in for the Play services class Circle: the app only declares a field of this type.
package com.google.android.gms.maps.model;

public final class Circle {
    private Circle() {
    }
}
