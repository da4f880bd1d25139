/*
 * Adds a login field, a 10-pixel spacer and a password field, in a vertical column, to the
 * smallFrame inherited from AnimatedFrames, and hands the entered values to the subclass's
 * checkLoginPass. An editor action or Enter on the login field moves focus to the password field
 * and checks the login alone with an empty password; the same on the password field checks both.
 * The subclass reports problems back through showLoginError and showPassError, and remove()
 * detaches the listeners after the superclass cleanup.
 */
package velravan.alexey.tanksonline;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

abstract class LoginPassFields extends AnimatedFrames {
    private LinearLayout linearLayout;
    EditText loginField;
    EditText passField;

    public LoginPassFields(final Context context) {
        super(context);
        linearLayout = new LinearLayout(context);
        smallFrame.addView(linearLayout);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        loginField = new EditText(context);
        loginField.setBackgroundColor(Color.parseColor("#90fcf9ce"));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, and the height of one line of
        // text.
        linearLayout.addView(loginField, -1, -2);
        // An empty TextView serves as a 10 px gap between the two fields.
        linearLayout.addView(new TextView(context), -1, 10);
        passField = new EditText(context);
        passField.setBackgroundColor(Color.parseColor("#90fcf9ce"));
        linearLayout.addView(passField, -1, -2);
        addHints(context);
        addListeners();
    }

    /**
     * Replaces the default hints set in addHints.
     */
    void setHintNames(String loginField, String passField) {
        this.loginField.setHint(loginField);
        this.passField.setHint(passField);
    }

    @Override
    void remove() {
        super.remove();
        loginField.setOnEditorActionListener(null);
        passField.setOnEditorActionListener(null);
    }

    /**
     * setError shows the message on the field itself.
     */
    void showLoginError(String text) {
        loginField.setError(text);
    }

    void showPassError(String text) {
        passField.setError(text);
    }

    /**
     * Checks whatever both fields currently hold; an empty field gives an empty string, not null.
     */
    void checkLoginPass() {
        checkLoginPass(loginField.getText().toString(), passField.getText().toString());
    }

    /**
     * The password argument is empty when the check comes from the login field's listener.
     */
    abstract void checkLoginPass(String login, String pass);

    private void addHints(Context context) {
        loginField.setHint(context.getString(R.string.Login));
        loginField.setHintTextColor(Color.BLACK);
        passField.setHint(context.getString(R.string.Pass));
        passField.setHintTextColor(Color.BLACK);
        loginField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        loginField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The password variation hides the typed characters.
        passField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        loginField.setTextColor(Color.BLACK);
        passField.setTextColor(Color.BLACK);
    }

    private void addListeners() {
        loginField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Any of these IME actions, or a hardware Enter key-down (event can be null for
                // IME actions), counts as submit, and returning true consumes it.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && (event.getAction() == KeyEvent.ACTION_DOWN)
                        && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    passField.requestFocus();
                    // The login is checked as soon as it is submitted, with an empty password.
                    checkLoginPass(loginField.getText().toString(), "");
                    handled = true;
                }
                return handled;
            }
        });
        passField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && (event.getAction() == KeyEvent.ACTION_DOWN)
                        && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    checkLoginPass(loginField.getText().toString(), passField.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });
    }

}
