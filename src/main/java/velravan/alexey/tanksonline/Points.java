/*
 * Draws a labelled score box: a caption fills the top third and the value fills the lower two
 * thirds. The value is drawn twice, a blurred dark copy shifted 5 px as a shadow beneath an
 * embossed yellow copy. setNewValue rebuilds only the two value views, and remove detaches the
 * outer frame.
 */
package velravan.alexey.tanksonline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

class Points extends AnimatedFrames {
    /**
     * Both static fields are overwritten by every constructor, so the values from the most
     * recently created instance hold for all instances.
     */
    static Context context;
    static boolean isVertical;
    private AutoResizeTextView valueFonView, valueView;
    private BlurMaskFilter blurFilter;
    private EmbossMaskFilter embosFilter;

    @Override
    void remove() {
        if (shellFrame.getParent() != null)
            ((ViewGroup) shellFrame.getParent()).removeView(shellFrame);
        smallFrame.setOnClickListener(null);
    }


    /**
     * For example, width 200 and height 90 give a 180×30 caption at (0,0), a 180×60 shadow at
     * (5,35) and the value at (0,30).
     */
    Points(String opisanie_, String value_, int width, int height, int top, int left, Context context_, boolean isVertical_) {
        super(context_);
        context = context_;
        isVertical = isVertical_;
        this.setDefaultPosition(left, top);
        this.setPosition(left, top);
        this.setSize(width, height);
        embosFilter = new EmbossMaskFilter(new float[]{0.5f, 0.8f, 1}, 0.8f, 13, 1);
        blurFilter = new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL);
        // The caption is not kept in a field, so setNewValue cannot change it.
        createTextView(opisanie_, (int) (width * 0.9), height / 3, 0, 0, Color.BLACK, null);
        // The shadow is added before the value, and in a FrameLayout a later child draws on top.
        valueFonView = createTextView(value_, (int) (width * 0.9), height * 2 / 3, 5, height / 3 + 5, Color.parseColor("#d0222222"), blurFilter);
        valueView = createTextView(value_, (int) (width * 0.9), height * 2 / 3, 0, height / 3, Color.parseColor("#ffe0dd00"), embosFilter);
    }

    /**
     * Removes both value views and creates fresh ones in the same shadow-then-value order, so each
     * new text is auto-sized again.
     */
    void setNewValue(String value) {
        ((ViewGroup) valueFonView.getParent()).removeView(valueFonView);
        ((ViewGroup) valueView.getParent()).removeView(valueView);
        valueFonView = createTextView(value, (int) (width * 0.9), height * 2 / 3, 5, height / 3 + 5, Color.parseColor("#d0222222"), blurFilter);
        valueView = createTextView(value, (int) (width * 0.9), height * 2 / 3, 0, height / 3, Color.parseColor("#ffe0dd00"), embosFilter);
    }

    @SuppressLint("NewApi")
    AutoResizeTextView createTextView(String text, int width, int height, int left, int top, int color, MaskFilter filter) {
        AutoResizeTextView result = new AutoResizeTextView(context);
        this.smallFrame.addView(result);
        result.setText(text);
        result.setTextSize(300);
        result.setMaxTextSize(300);
        result.resizeText(width, height);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width + 10, height);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.topMargin = top;
        params.leftMargin = left;
        result.setLayoutParams(params);
        result.setTextColor(color);
        result.setGravity(Gravity.CENTER);
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // Mask filters need a software layer. Below Honeycomb, setLayerType does not exist, so the
        // filter is skipped there.
        if (filter != null && currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {
            result.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            result.getPaint().setMaskFilter(filter);
        }
        return result;
    }
}
