/*
 * Holds one named map point with an optional description and icon details. Only the getters and
 * setters touch the fields. Parcelable support writes a presence flag, then the coordinates if
 * present, then name, description, icon and iconUrl, and the Parcel constructor reads them back in
 * that same order.
 */
package solredor.tracks;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * A GPX waypoint or route point. Name and description are "" until set; icon (a drawable
 * resource id as text) and iconUrl are null until set.
 */
public class Waypoint implements Parcelable {

    /**
     * Null until setLocation is called. The flag in writeToParcel keeps a null location null
     * across the parcel.
     */
    private LatLng location;
    private String name = "";
    private String description = "";
    private String icon;
    private String iconUrl;

    public Waypoint() {
    }

    protected Waypoint(Parcel in) {
        // LatLng isn't Parcelable here, so it travels as a flag and two doubles.
        if (in.readByte() != 0)
            location = new LatLng(in.readDouble(), in.readDouble());
        name = in.readString();
        description = in.readString();
        icon = in.readString();
        iconUrl = in.readString();
    }

    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // One byte, 1 or 0, tells the reader whether two doubles follow. A point with no location
        // takes a single 0 byte before its name.
        dest.writeByte((byte) (location != null ? 1 : 0));
        if (location != null) {
            dest.writeDouble(location.latitude);
            dest.writeDouble(location.longitude);
        }
        // writeString accepts null, so an unset icon or iconUrl comes back null.
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(icon);
        dest.writeString(iconUrl);
    }

    /**
     * Parcel readers look up this static field to rebuild a Waypoint through the protected
     * constructor.
     */
    public static final Creator<Waypoint> CREATOR = new Creator<Waypoint>() {
        @Override
        public Waypoint createFromParcel(Parcel in) {
            return new Waypoint(in);
        }

        @Override
        public Waypoint[] newArray(int size) {
            return new Waypoint[size];
        }
    };
}
