package com.ixdenor.analytics.mobile.rel;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static final int status_bar_notification_info_overflow = 2131427362;
    }

    public static final class layout {
        private layout() {}
        public static final int notification_media_action = 2131296282;
        public static final int notification_media_cancel_action = 2131296283;
        public static final int notification_template_big_media = 2131296284;
        public static final int notification_template_big_media_narrow = 2131296285;
        public static final int notification_template_media = 2131296287;
        public static final int notification_template_part_chronometer = 2131296288;
        public static final int notification_template_part_time = 2131296289;
    }

    public static final class integer {
        private integer() {}
        public static final int cancel_button_image_alpha = 2131230722;
        public static final int status_bar_notification_info_maxnum = 2131230724;
    }

    public static final class id {
        private id() {}
        public static final int action0 = 2131165184;
        public static final int action_divider = 2131165193;
        public static final int cancel_action = 2131165216;
        public static final int chronometer = 2131165218;
        public static final int end_padder = 2131165228;
        public static final int icon = 2131165238;
        public static final int info = 2131165242;
        public static final int line1 = 2131165252;
        public static final int line3 = 2131165253;
        public static final int media_actions = 2131165259;
        public static final int normal = 2131165267;
        public static final int status_bar_latest_event_content = 2131165307;
        public static final int text = 2131165311;
        public static final int text2 = 2131165312;
        public static final int time = 2131165314;
        public static final int title = 2131165315;
    }

    public static final class drawable {
        private drawable() {}
        public static final int notification_template_icon_bg = 2131099741;
    }

    public static final class dimen {
        private dimen() {}
        public static final int notification_large_icon_height = 2131034188;
        public static final int notification_large_icon_width = 2131034189;
        public static final int notification_subtext_size = 2131034190;
    }

    public static final class color {
        private color() {}
        public static final int primary_text_default_material_dark = 2130968638;
        public static final int ripple_material_light = 2130968643;
        public static final int secondary_text_default_material_dark = 2130968644;
        public static final int secondary_text_default_material_light = 2130968645;
    }

    public static final class bool {
        private bool() {}
        public static final int abc_action_bar_embed_tabs = 2130903040;
    }
}
