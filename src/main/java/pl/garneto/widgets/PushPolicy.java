package pl.garneto.widgets;

import org.json.JSONObject;

/** Which of the server's push events may be shown. */
final class PushPolicy {
    private PushPolicy() {}

    /** One event of a company's binding: its kind and what the notification shows and opens. */
    static final class Target {
        final Company company;
        final String binding, event, kind, title, text, model;
        final int recordId, messageId;

        private Target(Company company, String binding, JSONObject event) {
            this.company = company;
            this.binding = binding;
            this.event = event.optString("id");
            this.kind = event.optString("kind");
            this.title = Models.value(event, "title", company.label);
            this.text = Models.value(event, "body", "");
            this.model = Models.value(event, "model", "");
            this.recordId = event.optInt("res_id");
            this.messageId = event.optInt("message_id");
        }

        /** Null for a malformed event: no id, or a kind other than tickets or messages. */
        static Target from(Company company, String binding, JSONObject event) {
            if (company == null || binding == null || binding.isEmpty() || event == null
                    || Models.value(event, "id", "").isEmpty()
                    || !("tickets".equals(event.optString("kind")) || "messages".equals(event.optString("kind")))) {
                return null;
            }
            return new Target(company, binding, event);
        }
    }

    /** Only the same company and binding, and a kind that is switched on. */
    static boolean allowed(Target target, Company company, String binding, boolean tickets, boolean messages) {
        return target.company == company && target.binding.equals(binding)
                && ("tickets".equals(target.kind) ? tickets : messages);
    }
}
