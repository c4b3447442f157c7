package pl.garneto.widgets;

import android.text.Html;

/** Plain text of the HTML values that Odoo sends (message bodies, names). */
final class PlainText {
    /** The longest preview, ellipsis included. */
    static final int LENGTH = 160;
    private PlainText() {}

    /**
     * Drops tags and images, decodes entities and collapses whitespace; null or blank gives "".
     * For example, "<p>Filtr&nbsp;F7 &amp; pasek</p>" gives "Filtr F7 & pasek".
     */
    static String preview(String html) {
        if (html == null || html.trim().isEmpty()) return "";
        String text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString()
                .replace('\uFFFC', ' ').replaceAll("[\\s\\u00A0]+", " ").trim();
        return text.length() <= LENGTH ? text : text.substring(0, LENGTH - 1).trim() + "…";
    }
}
