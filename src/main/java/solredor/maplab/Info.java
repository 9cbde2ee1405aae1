/*
 * Pages through the help texts: onCreate loads all the pages and clamps the requested start page,
 * and the two buttons move one page at a time. showPage refreshes the text and the button states.
 * onBackPressed, which the home button also reaches, returns the current page so the caller can
 * open at it next time.
 */
package solredor.maplab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the help pages of R.array.help_pages from the page given as the "page" extra on, and
 * hands the page shown back as "page" when the screen is left.
 */
public class Info extends Activity {

    private String[] pages;
    /**
     * Kept between 0 and pages.length - 1 once onCreate has run.
     */
    private int page = 0;
    private TextView infoText;
    private Button prevButton;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        pages = getResources().getStringArray(R.array.help_pages);
        infoText = (TextView) findViewById(R.id.info_text);
        prevButton = (Button) findViewById(R.id.info_prev);
        nextButton = (Button) findViewById(R.id.info_next);

        // A stored page out of range (e.g. after the help got shorter) is clamped into it.
        page = getIntent().getIntExtra("page", 0);
        // The top is clamped before the bottom. With 5 pages, 9 becomes 4 and -2 becomes 0.
        if (page >= pages.length)
            page = pages.length - 1;
        if (page < 0)
            page = 0;

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bounds are checked here as well as by the disabled button state.
                if (page > 0) {
                    page--;
                    showPage();
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (page < pages.length - 1) {
                    page++;
                    showPage();
                }
            }
        });
        showPage();
    }

    /**
     * The only place where the buttons change state, so the first page disables Previous and the
     * last page disables Next.
     */
    private void showPage() {
        infoText.setText(pages[page]);
        prevButton.setEnabled(page > 0);
        nextButton.setEnabled(page < pages.length - 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        // Other menu items are not handled here.
        return false;
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before super.onBackPressed finishes the screen, or the caller
        // gets none.
        Intent in = new Intent();
        in.putExtra("page", page);
        setResult(RESULT_OK, in);
        super.onBackPressed();
    }
}
