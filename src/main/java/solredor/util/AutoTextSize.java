/*
 * A single-line TextView that ends overlong text with an ellipsis; when measuring finds the last
 * line truncated, it lowers the text size by one pixel and measures again. All three constructors
 * apply the same single-line, end-ellipsis setup that this check relies on.
 */
package solredor.util;

import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoTextSize extends TextView {

    public AutoTextSize(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public AutoTextSize(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public AutoTextSize(final Context context) {
        super(context);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final Layout layout = getLayout();

        if (layout != null) {
            final int lines = layout.getLineCount();

            if (lines > 0) {
                // getEllipsisCount gives how many characters were cut from that line, and zero
                // means the text fit.
                final int ellipsisCount = layout.getEllipsisCount(lines - 1);
                if (ellipsisCount > 0) {
                    // Each onMeasure call removes only one pixel, so 40px becomes 39px.
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, (getTextSize() - 1));

                    // Re-measure with the smaller text size
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        }
    }

}
