package pl.garneto.widgets;

public final class R {
    private R() {}
    public static final class drawable {
        public static int app_icon = 2130968576;
        public static int notification_icon = 2130968605;
        public static int pill_bg = 2130968611;
        public static int widget_bg = 2130968612;
        private drawable() {}
    }
    public static final class id {
        public static int account = 2131034145;
        public static int company = 2131034157;
        public static int configure = 2131034158;
        public static int counters = 2131034159;
        public static int footer = 2131034162;
        public static int message = 2131034172;
        public static int new_count = 2131034173;
        public static int refresh = 2131034179;
        public static int row_detail = 2131034182;
        public static int row_root = 2131034183;
        public static int row_status = 2131034184;
        public static int row_title = 2131034185;
        public static int rows = 2131034186;
        public static int tab_field = 2131034188;
        public static int tab_messages = 2131034189;
        public static int tab_tickets = 2131034190;
        public static int unassigned_count = 2131034203;
        public static int urgent_count = 2131034204;
        public static int widget_root = 2131034206;
        private id() {}
    }
    public static final class layout {
        public static int ticket_row = 2131165191;
        public static int widget = 2131165192;
        private layout() {}
    }
    public static final class string {
        public static int widget_description = 2131296276;
        private string() {}
    }
    public static final class style {
        public static int AppTheme = 2131361792;
        private style() {}
    }
    public static final class xml {
        public static int data_extraction_rules = 2131492864;
        public static int ticket_widget = 2131492865;
        private xml() {}
    }
}
