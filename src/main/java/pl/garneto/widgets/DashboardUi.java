/*
 * Creates Android views directly in code for the dashboard screen, using a fixed colour palette
 * and sizes given in density-independent units. Each helper builds one kind of view from the
 * shared activity, such as text, rows, rounded cards, buttons and tags. Some helpers also attach
 * the view to a parent LinearLayout with full width and content height.
 */
package pl.garneto.widgets;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

final class DashboardUi {
    /**
     * Colours are packed as ARGB ints with full alpha.
     */
    static final int INK = 0xff142b3a, MUTED = 0xff637887, LINE = 0xffe1e9ed;
    static final int PAPER = 0xfff1f5f7, TEAL = 0xff087f72, AMBER = 0xff94611b, RED = 0xffbe3d48;
    final Activity activity;

    DashboardUi(Activity activity) {
        this.activity = activity;
    }

    /**
     * Converts dp to whole pixels with the screen density. At density 2.75, 16 dp is 44 px.
     */
    int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    GradientDrawable bg(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * The size is passed to setTextSize, so it is in sp. Bold text uses the medium sans-serif
     * family rather than a synthetic bold style.
     */
    TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setFontFeatureSettings("kern");
        // Adds 2 dp of extra spacing between lines, keeping the normal multiplier.
        view.setLineSpacing(dp(2), 1f);
        if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    void add(LinearLayout parent, View child) {
        parent.addView(child, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
    }

    /**
     * Inserts an empty view 1 px wide with a dp height as vertical spacing inside a column.
     */
    void gap(LinearLayout parent, int size) {
        parent.addView(new View(activity), new LinearLayout.LayoutParams(1, dp(size)));
    }

    /**
     * Adds a white rounded column with a 10 dp bottom margin to the parent and returns it, so
     * callers fill it with children.
     */
    LinearLayout card(LinearLayout parent) {
        LinearLayout card = column();
        card.setPadding(dp(17), dp(16), dp(17), dp(16));
        card.setBackground(bg(Color.WHITE, 18));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.bottomMargin = dp(10);
        parent.addView(card, params);
        return card;
    }

    /**
     * The ripple colour is the teal tone at low alpha. The mask is an 18 dp rounded rectangle,
     * which keeps the ripple within the card's corner radius.
     */
    void clickable(View view, Runnable action) {
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(ignored -> action.run());
        view.setForeground(new RippleDrawable(
                ColorStateList.valueOf(0x18087f72),
                null,
                bg(Color.WHITE, 18)
        ));
    }

    /**
     * The minimum height of 46 dp keeps the touch target large even for short labels.
     */
    TextView button(String label, int color, Runnable action) {
        TextView view = text(label, 13, color, true);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(46));
        view.setPadding(dp(13), dp(10), dp(13), dp(10));
        view.setBackground(bg(0xffe6f1ef, 13));
        clickable(view, action);
        return view;
    }

    TextView tag(String label, int foreground, int background) {
        TextView view = text(label, 10, foreground, true);
        view.setPadding(dp(8), dp(4), dp(8), dp(4));
        view.setBackground(bg(background, 7));
        return view;
    }

    /**
     * Adds the title and optional subtitle with spacing before and after. A null or empty subtitle
     * adds neither the text nor its 3 dp gap.
     */
    void section(LinearLayout parent, String title, String subtitle) {
        gap(parent, 13);
        add(parent, text(title, 19, INK, true));
        if (subtitle != null && !subtitle.isEmpty()) {
            gap(parent, 3);
            add(parent, text(subtitle, 12, MUTED, false));
        }
        gap(parent, 12);
    }
}
