package com.syranex.gbl;

public final class R {

    private R() {}

    public static final class color {
        public static final int ripple_material_light = 2130837517;
        public static final int secondary_text_default_material_light = 2130837518;

        private color() {}
    }

    public static final class drawable {
        public static final int notification_template_icon_bg = 2130968605;

        private drawable() {}
    }

    public static final class dimen {
        public static final int notification_large_icon_height = 2130903051;
        public static final int notification_large_icon_width = 2130903052;
        public static final int notification_subtext_size = 2130903059;

        private dimen() {}
    }

    public static final class id {
        public static final int action_divider = 2131034146;
        public static final int chronometer = 2131034160;
        public static final int end = 2131034165;
        public static final int icon = 2131034170;
        public static final int info = 2131034173;
        public static final int line1 = 2131034177;
        public static final int line3 = 2131034178;
        public static final int none = 2131034179;
        public static final int normal = 2131034180;
        public static final int text = 2131034197;
        public static final int text2 = 2131034198;
        public static final int time = 2131034199;
        public static final int title = 2131034200;

        private id() {}
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131099649;

        private integer() {}
    }

    public static final class layout {
        public static final int notification_template_part_chronometer = 2131165189;
        public static final int notification_template_part_time = 2131165190;

        private layout() {}
    }

    public static final class string {
        public static final int app_name = 2131296261;
        public static final int status_bar_notification_info_overflow = 2131296292;


        private string() {}
    }

}
