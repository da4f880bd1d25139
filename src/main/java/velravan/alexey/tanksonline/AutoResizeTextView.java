package velravan.alexey.tanksonline;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView whose text size is chosen to fill a given box: resizeText picks the largest size,
 * up to the maximum, at which every line of the text fits the width and all lines the height.
 */
public class AutoResizeTextView extends TextView {
    /**
     * The text's measured size, padding included, after the last resizeText; 0 before it.
     */
    int textWidth, textHeight;
    /**
     * In pixels; 0 until set, and then the first resizeText takes the text size set before it.
     */
    private float maxTextSize;

    public AutoResizeTextView(Context context) {
        super(context);
    }

    void setMaxTextSize(float maxTextSize) {
        this.maxTextSize = maxTextSize;
    }

    void resizeText(int width, int height) {
        if (maxTextSize <= 0) maxTextSize = getTextSize();
        int availableWidth = width - getPaddingLeft() - getPaddingRight();
        int availableHeight = height - getPaddingTop() - getPaddingBottom();
        String[] lines = getText().toString().split("\n", -1);
        TextPaint paint = new TextPaint(getPaint());
        // Binary search over whole pixel sizes from 1 to the maximum.
        int low = 1, high = Math.max(1, (int) maxTextSize);
        while (low < high) {
            int size = (low + high + 1) / 2;
            if (fits(paint, lines, size, availableWidth, availableHeight)) low = size;
            else high = size - 1;
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, low);
        paint.setTextSize(low);
        textWidth = (int) Math.ceil(widest(paint, lines)) + getPaddingLeft() + getPaddingRight();
        textHeight = (int) Math.ceil(lineHeight(paint) * lines.length) + getPaddingTop() + getPaddingBottom();
    }

    private boolean fits(TextPaint paint, String[] lines, int size, int width, int height) {
        paint.setTextSize(size);
        return widest(paint, lines) <= width && lineHeight(paint) * lines.length <= height;
    }

    private float widest(TextPaint paint, String[] lines) {
        float result = 0;
        for (String line : lines) result = Math.max(result, paint.measureText(line));
        return result;
    }

    private float lineHeight(TextPaint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return metrics.descent - metrics.ascent;
    }
}
