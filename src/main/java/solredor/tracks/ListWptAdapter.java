/*
 * Draws one row per title with its icon and a checkbox, checked only on the row whose index equals
 * clicked. The owner sets clicked directly, and getItemId also sets it when the list asks for a
 * tapped row's id.
 */
package solredor.tracks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import solredor.maplab.R;

    public class ListWptAdapter extends BaseAdapter {
        private Context mContext;
        private String[] titles;
        private int[] images;
        /**
         * Row index with the checked box; rows redraw only after notifyDataSetChanged.
         */
        public int clicked;
        public ListWptAdapter(Context c, String[] titles, int[] images) {
            mContext = c;
            this.titles = titles;
            this.images = images;
        }

        @Override
        public int getCount() {
            // titles and images are parallel arrays. images must be at least as long, or getView
            // throws.
            return titles.length;
        }

        @Override
        public Object getItem(int i) {
            // Calling this from getItemAtPosition redraws the rows so the checkbox follows
            // clicked; it has no item object to return.
            notifyDataSetChanged();
            return null;
        }

        @Override
        public long getItemId(int i) {
            // Records the requested row as clicked, so a tap that asks for its row's id moves the
            // check there.
            clicked = i;
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // A fresh row is inflated on every call, so the checkbox state always comes from
            // clicked and never from a reused view.
            view = inflater.inflate(R.layout.list_waypoint, parent, false);
            ImageView img = (ImageView) view.findViewById(R.id.imgIcon);
            TextView title = (TextView) view.findViewById(R.id.txtTitle);
            title.setText(titles[position]);
            img.setImageResource(images[position]);

            img = (ImageView) view.findViewById(R.id.logo);
            if (clicked == position) {
                    img.setImageResource(R.drawable.checkbox_checked);
            }
            else
                img.setImageResource(R.drawable.checkbox_unchecked);


            return view;
        }

    }
