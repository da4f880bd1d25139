/*
 * Shows a full-screen, semi-transparent black overlay with large centred white text, added to and
 * removed from a given parent, with isShowed tracking which state it is in.
 */
package velravan.alexey.tanksonline;

import android.app.Activity;
import android.graphics.Color;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

class InformationField {
    private Activity activity;
    private ViewGroup parentFrame;
    boolean isShowed;
    FrameLayout fon;
    AutoResizeTextView textView;

    public InformationField(ViewGroup parentFrame, Activity activity) {
        this.parentFrame = parentFrame;
        this.activity = activity;
        fon = new FrameLayout(activity);
        fon.setBackgroundColor(Color.parseColor("#99000000"));
        textView = new AutoResizeTextView(activity);
        textView.setGravity(Gravity.CENTER);
        fon.addView(textView);
        textView.setTextSize(300);
        textView.setTextColor(Color.WHITE);
    }


    void show() {
        // A view can have only one parent, so the overlay is detached from any current parent
        // before it is added.
        if (fon.getParent() != null)
            ((ViewGroup) fon.getParent()).removeView(fon);
        parentFrame.addView(fon);
        isShowed = true;
    }

    void hide() {
        parentFrame.removeView(fon);
        isShowed = false;
    }

    void setText(String s) {
        Display currentDisplay = activity.getWindowManager().getDefaultDisplay();
        int displayH = currentDisplay.getHeight();
        int displayW = currentDisplay.getWidth();
        textView.setText(s);
        // The text bounds scale with the display, e.g. 1920x1080 gives 3000 / 3 = 1000 and 3000 /
        // 5 = 600.
        textView.resizeText((displayW+displayH)/3, (displayW+displayH)/5);
    }
}
