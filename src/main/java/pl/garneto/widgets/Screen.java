/*
 * Builds a plain scrolling activity screen in code. The constructor replaces the activity's
 * content with a ScrollView holding a padded vertical LinearLayout and adds a fixed header line,
 * the kicker and the title. After that, text, gap and button append views to body in the order
 * they are called.
 */
package pl.garneto.widgets;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class Screen {
    final Activity activity;
    final LinearLayout body;
    Screen(Activity activity, String kicker, String title) {
        this.activity = activity;
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xfff4f7fa);
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(22), dp(18), dp(22), dp(24));
        scroll.addView(body);
        activity.setContentView(scroll);
        // System bar insets become the scroll view's padding, so content is not drawn under the
        // status or navigation bars.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; });
        text("GARNETO · WERSJA TESTOWA", 11, 0xff067d72, true); gap(8);
        text(kicker, 28, 0xff102333, true); gap(8);
        text(title, 15, 0xff526779, false); gap(20);
    }
    int dp(int value) {
        // Converts dp to pixels by the screen density. For example, 22 at density 2.75 is 60.5,
        // rounded to 61.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
    void gap(int height) {
        View value = new View(activity);
        // Spacing is an empty 1-pixel-wide view whose height is given in dp.
        body.addView(value, new LinearLayout.LayoutParams(1, dp(height)));
    }
    TextView text(String content, int size, int color, boolean bold) {
        TextView value = new TextView(activity);
        // The size is in sp, the default unit of setTextSize(float).
        value.setText(content); value.setTextSize(size); value.setTextColor(color);
        if (bold) value.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        value.setLineSpacing(dp(3), 1f);
        body.addView(value, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return value;
    }
    Button button(String label, View.OnClickListener action) {
        Button button = new Button(activity);
        // Minimum height of 48 dp whatever the label length.
        button.setText(label); button.setAllCaps(false); button.setMinHeight(dp(48));
        button.setOnClickListener(action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(6); body.addView(button, params); return button;
    }
}
