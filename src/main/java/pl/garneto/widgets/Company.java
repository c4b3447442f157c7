/*
 * Defines a fixed set of customer companies, each with a display label, base address, database
 * name and accent colour. Lookup by constant name goes through from, and accepts checks that an
 * incoming URL points at the company's own base host. ticketUrl and recordUrl only ever append
 * fixed Odoo paths and numeric ids to that base.
 */
package pl.garneto.widgets;

import java.net.URI;

/** Allowed customer domains; no arbitrary subdomains are accepted. */
public enum Company {
    ALS("ALFA", "https://alfa.example", "als", 0xFF45DBC1),
    JETKLIM("BETA", "https://beta.example", "jetklim", 0xFF80C7FF);

    public final String label;
    public final String base;
    public final String database;
    public final int accent;

    Company(String label, String base, String database, int accent) {
        this.label = label;
        this.base = base;
        this.database = database;
        this.accent = accent;
    }

    public static Company from(String value) {
        for (Company company : values()) {
            // Matching is exact and case-sensitive on the constant name, so any value that matches
            // no constant, including null, falls through to the exception.
            if (company.name().equals(value)) return company;
        }
        throw new IllegalArgumentException("Nieznana firma");
    }

    public boolean accepts(String raw) {
        try {
            URI url = new URI(raw);
            return "https".equalsIgnoreCase(url.getScheme()) &&
                    URI.create(base).getHost().equalsIgnoreCase(url.getHost()) &&
                    url.getUserInfo() == null &&
                    (url.getPort() == -1 || url.getPort() == 443);
        } catch (Exception ignored) {
            // Any parse or lookup failure counts as a rejection rather than propagating.
            return false;
        }
    }

    public String ticketUrl(int ticketId) {
        if (ticketId <= 0) throw new IllegalArgumentException("Nieprawidłowe zgłoszenie");
        return base + "/odoo/hvac.ticket/" + ticketId;
    }

    /** Build only whitelisted Odoo URLs on the company's own base. */
    public String recordUrl(String model, int id, int messageId) {
        // For a discuss channel with id 7 and messageId 3 this yields
        // ...active_id=discuss.channel_7&highlight_message_id=3, and a messageId of zero or below
        // drops the highlight part.
        if ("discuss.channel".equals(model) && id > 0) {
            return base + "/odoo/action-mail.action_discuss?active_id=discuss.channel_" + id
                    + (messageId > 0 ? "&highlight_message_id=" + messageId : "");
        }
        if (("hvac.ticket".equals(model) || "maintenance.request".equals(model)) && id > 0) {
            return base + "/odoo/" + model + "/" + id;
        }
        // Any other model, or a non-positive id, falls back to the general discuss page on the
        // same base.
        return base + "/odoo/action-mail.action_discuss";
    }
}
