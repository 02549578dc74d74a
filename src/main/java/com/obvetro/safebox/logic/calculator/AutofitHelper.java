/*
 * Picks a TextView's text size by binary search. create attaches a TextWatcher and a layout-change
 * listener that both call autofit, so the size follows each edit and each resize. setMinTextSize
 * and setMaxLines refit at once and return the helper for chaining. autofit tries candidate sizes
 * with a StaticLayout on a copy of the view's paint and writes the chosen size back in pixels.
 */
package com.obvetro.safebox.logic.calculator;

import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Shrinks a TextView's text size, down to a minimum, so that its text fits its width in at most
 * maxLines lines; refits on every text or size change and grows back up to the size the view had.
 */
public class AutofitHelper {
    private final TextView textView;
    /**
     * The view's text size when create ran, in px; the largest size autofit ever sets.
     */
    private final float maxTextSize;
    /**
     * Starts equal to the maximum, so until setMinTextSize is called the text is never shrunk.
     */
    private float minTextSize;
    /**
     * The number of wrapped lines allowed before the text counts as not fitting; 1 keeps it on one
     * line.
     */
    private int maxLines = 1;

    private AutofitHelper(TextView textView) {
        this.textView = textView;
        maxTextSize = textView.getTextSize();
        minTextSize = maxTextSize;
    }

    public static AutofitHelper create(TextView textView) {
        final AutofitHelper helper = new AutofitHelper(textView);
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                helper.autofit();
            }
        });
        // A layout change also fires when the width first becomes known, so text set while the
        // width was 0 is fitted here. The setTextSize in autofit can trigger another pass, which
        // computes the same size again.
        textView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                helper.autofit();
            }
        });
        return helper;
    }

    /**
     * @param size minimum text size in sp
     */
    public AutofitHelper setMinTextSize(int size) {
        // Converted from sp to px with the display's scaled density; for example, 12sp at a scaled
        // density of 2.0 gives 24px.
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                textView.getResources().getDisplayMetrics());
        autofit();
        return this;
    }

    public AutofitHelper setMaxLines(int lines) {
        maxLines = lines;
        autofit();
        return this;
    }

    private void autofit() {
        // Only the content width counts; before layout it is 0 or less and nothing is changed.
        int width = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        if (width <= 0) {
            return;
        }
        CharSequence text = textView.getText();
        // Trial sizes go into a copy, so the view's own paint is untouched until the final
        // setTextSize.
        TextPaint paint = new TextPaint(textView.getPaint());
        // If the minimum was set above the starting size, low becomes the maximum, the gap is 0
        // and the search is skipped.
        float low = Math.min(minTextSize, maxTextSize);
        float size = maxTextSize;
        if (!fits(text, paint, size, width)) {
            // Largest size that fits, to half a pixel; the minimum when even that does not fit.
            while (size - low > 0.5f) {
                // For example, with max 48 and min 24: 36 fits, so low becomes 36; 42 fails, so
                // size becomes 42; this repeats until the two are within 0.5px.
                float mid = (low + size) / 2;
                if (fits(text, paint, mid, width)) {
                    low = mid;
                } else {
                    size = mid;
                }
            }
            // low is always a size that fit, or the minimum when nothing tried did.
            size = low;
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    private boolean fits(CharSequence text, TextPaint paint, float size, int width) {
        paint.setTextSize(size);
        // Wraps the text at the content width, with padding included, so the line count matches
        // what the view would show.
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true);
        return layout.getLineCount() <= maxLines;
    }
}
