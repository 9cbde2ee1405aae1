/*
 * Holds the data of one drawn line and carries it as a Parcelable. writeToParcel and the Parcel
 * constructor must keep the same order: color, opacity, width, the point count followed by lat/lng
 * pairs, then name.
 */
package solredor.tracks;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * One GPX track segment: its points and the color, opacity and width read from its attributes.
 * The name is "" until set.
 */
public class TrackSegment implements Parcelable {

    /** "#rrggbb" or "rrggbb"; null draws red. */
    public String color;
    public float opacity;
    /** A segment with no width attribute keeps 2, drawn 4 px wide. */
    public int width = 2;
    /**
     * Public and mutable, so readers such as FetchUrl add points to it directly.
     */
    public ArrayList<LatLng> path = new ArrayList<>();
    private String name = "";

    public TrackSegment() {
    }

    protected TrackSegment(Parcel in) {
        color = in.readString();
        opacity = in.readFloat();
        width = in.readInt();
        // LatLng isn't Parcelable here, so each point travels as two doubles.
        int n = in.readInt();
        for (int i = 0; i < n; i++)
            path.add(new LatLng(in.readDouble(), in.readDouble()));
        name = in.readString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(color);
        dest.writeFloat(opacity);
        dest.writeInt(width);
        // The count goes first so the reader knows how many pairs follow. For example, 3 points
        // take one int and six doubles.
        dest.writeInt(path.size());
        for (LatLng ll : path) {
            dest.writeDouble(ll.latitude);
            dest.writeDouble(ll.longitude);
        }
        dest.writeString(name);
    }

    /**
     * Parcel readers look up this static field to rebuild a TrackSegment through the protected
     * constructor.
     */
    public static final Creator<TrackSegment> CREATOR = new Creator<TrackSegment>() {
        @Override
        public TrackSegment createFromParcel(Parcel in) {
            return new TrackSegment(in);
        }

        @Override
        public TrackSegment[] newArray(int size) {
            return new TrackSegment[size];
        }
    };
}
