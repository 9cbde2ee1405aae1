/*
 * Lets the user pick where to load tracks from and edit a blog identifier. The local and blog
 * buttons set loadFile, store the result and finish. The back key, the home button and Enter in
 * the blog field finish through onBackPressed, which stores the result with loadFile unchanged. It
 * stays 0 unless a button was pressed. The result always carries the current blog text and the
 * checkbox state.
 */
package solredor.maplab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

public class TrackMenu extends Activity {
    /**
     * These source codes are the loadFile values reported back. 0 means no source was chosen.
     */
    static int LOCAL_FILE = 1;
    static int WORDPRESS_BLOG = 2;
    static int TOURSCOUT_DB = 3;

    String wpBlog;
    String tourscoutUser;
    int loadFile=0;

    /* Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tracks);

        final ImageButton local = (ImageButton)this.findViewById(R.id.localTracks);
        local.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFile=LOCAL_FILE;
                putResults();
                finish();
            }
        });

        final ImageButton wp = (ImageButton)this.findViewById(R.id.wpTracks);
        wp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFile=WORDPRESS_BLOG;
                putResults();
                finish();
            }
        });

        final Intent intent = getIntent();
        wpBlog = intent.getStringExtra("wpBlog");
        final EditText wpBlogEdit = (EditText)this.findViewById(R.id.wp_blog_id);
        // An empty blog id from the caller is replaced in the field by the default text from
        // resources.
        if (!wpBlog.isEmpty()) {
            wpBlogEdit.setText(wpBlog);
        } else {
            wpBlogEdit.setText(getResources().getString(R.string.wp_blog));
        }


        wpBlogEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter is handled, so a single press finishes the activity
                // once. Other keys are passed on.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    onBackPressed();
                    return true;
                }
                return false;
            }
        });
    }

    public void putResults() {
        Intent in = new Intent();
        // The field and checkbox are read at call time, so any edits made since launch are
        // returned.
        in.putExtra("wpBlog", ((EditText)this.findViewById(R.id.wp_blog_id)).getText().toString());
        CheckBox cb = (CheckBox)this.findViewById(R.id.cbAll);
        in.putExtra("wpBlogAll", cb.isChecked());
        in.putExtra("loadFile", loadFile);
        setResult(RESULT_OK, in);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            }
        return false;
    }

    @Override
    public void onBackPressed() {
        putResults();
        super.onBackPressed();
    }
}
