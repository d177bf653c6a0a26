package com.meldelix.sdk.mobileads;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int fade_in = 2130771984;
        public static final int fade_out = 2130771985;
        public static final int timer_rotate = 2130771996;

        private anim() {
        }
    }

    public static final class attr {
        public static final int adSize = 2130903074;
        public static final int adSizes = 2130903075;
        public static final int adUnitId = 2130903076;
        public static final int font = 2130903215;
        public static final int fontProviderAuthority = 2130903217;
        public static final int fontProviderCerts = 2130903218;
        public static final int fontProviderFetchStrategy = 2130903219;
        public static final int fontProviderFetchTimeout = 2130903220;
        public static final int fontProviderPackage = 2130903221;
        public static final int fontProviderQuery = 2130903222;
        public static final int fontStyle = 2130903223;
        public static final int fontWeight = 2130903224;

        private attr() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130968576;

        private bool() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131034374;
        public static final int notification_icon_bg_color = 2131034375;
        public static final int notification_material_background_media_default_color = 2131034376;
        public static final int primary_text_default_material_dark = 2131034381;
        public static final int ripple_material_light = 2131034386;
        public static final int secondary_text_default_material_dark = 2131034387;
        public static final int secondary_text_default_material_light = 2131034388;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099751;
        public static final int compat_button_inset_vertical_material = 2131099752;
        public static final int compat_button_padding_horizontal_material = 2131099753;
        public static final int compat_button_padding_vertical_material = 2131099754;
        public static final int compat_control_corner_material = 2131099755;
        public static final int notification_action_icon_size = 2131099853;
        public static final int notification_action_text_size = 2131099854;
        public static final int notification_big_circle_margin = 2131099855;
        public static final int notification_content_margin_start = 2131099856;
        public static final int notification_large_icon_height = 2131099857;
        public static final int notification_large_icon_width = 2131099858;
        public static final int notification_main_column_padding_top = 2131099859;
        public static final int notification_media_narrow_margin = 2131099860;
        public static final int notification_right_icon_size = 2131099861;
        public static final int notification_right_side_padding_top = 2131099862;
        public static final int notification_small_icon_background_padding = 2131099863;
        public static final int notification_small_icon_size_as_large = 2131099864;
        public static final int notification_subtext_size = 2131099865;
        public static final int notification_top_pad = 2131099866;
        public static final int notification_top_pad_large_text = 2131099867;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int btn_close_off = 2131165275;
        public static final int btn_close_on = 2131165276;
        public static final int notification_action_background = 2131165384;
        public static final int notification_bg = 2131165385;
        public static final int notification_bg_low = 2131165386;
        public static final int notification_bg_low_normal = 2131165387;
        public static final int notification_bg_low_pressed = 2131165388;
        public static final int notification_bg_normal = 2131165389;
        public static final int notification_bg_normal_pressed = 2131165390;
        public static final int notification_icon_background = 2131165392;
        public static final int notification_template_icon_bg = 2131165393;
        public static final int notification_template_icon_low_bg = 2131165394;
        public static final int notification_tile_bg = 2131165395;
        public static final int notify_panel_notification_icon_bg = 2131165396;
        public static final int progress_color = 2131165397;
        public static final int round_shape_button = 2131165398;
        public static final int timer_circle = 2131165399;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action0 = 2131230726;
        public static final int action_container = 2131230734;
        public static final int action_divider = 2131230736;
        public static final int action_image = 2131230737;
        public static final int action_text = 2131230743;
        public static final int actions = 2131230744;
        public static final int async = 2131230770;
        public static final int blocking = 2131230781;
        public static final int cancel_action = 2131230793;
        public static final int chronometer = 2131230800;
        public static final int end_padder = 2131230853;
        public static final int forever = 2131230869;
        public static final int icon = 2131230945;
        public static final int icon_group = 2131230946;
        public static final int info = 2131230951;
        public static final int italic = 2131230955;
        public static final int line1 = 2131230962;
        public static final int line3 = 2131230963;
        public static final int media_actions = 2131230972;
        public static final int normal = 2131230986;
        public static final int notification_background = 2131230988;
        public static final int notification_main_column = 2131230995;
        public static final int notification_main_column_container = 2131230996;
        public static final int powerBar = 2131231010;
        public static final int redirectButton = 2131231022;
        public static final int right_icon = 2131231037;
        public static final int right_side = 2131231038;
        public static final int status_bar_latest_event_content = 2131231095;
        public static final int text = 2131231104;
        public static final int text2 = 2131231105;
        public static final int time = 2131231113;
        public static final int timerAnimationLayout = 2131231114;
        public static final int timerAnimationView = 2131231115;
        public static final int timerLabel = 2131231116;
        public static final int title = 2131231117;

        private id() {
        }
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131296260;
        public static final int google_play_services_version = 2131296263;
        public static final int status_bar_notification_info_maxnum = 2131296273;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131361906;
        public static final int notification_action_tombstone = 2131361907;
        public static final int notification_media_action = 2131361910;
        public static final int notification_media_cancel_action = 2131361911;
        public static final int notification_template_big_media = 2131361912;
        public static final int notification_template_big_media_custom = 2131361913;
        public static final int notification_template_big_media_narrow = 2131361914;
        public static final int notification_template_big_media_narrow_custom = 2131361915;
        public static final int notification_template_custom_big = 2131361916;
        public static final int notification_template_icon_group = 2131361917;
        public static final int notification_template_lines_media = 2131361918;
        public static final int notification_template_media = 2131361919;
        public static final int notification_template_media_custom = 2131361920;
        public static final int notification_template_part_chronometer = 2131361921;
        public static final int notification_template_part_time = 2131361922;
        public static final int power_bar = 2131361923;
        public static final int redirect = 2131361924;
        public static final int timer = 2131361930;

        private layout() {
        }
    }

    public static final class raw {
        public static final int keep = 2131623936;
        public static final int w2e_congrats = 2131623937;
        public static final int w2e_congrats_default = 2131623938;

        private raw() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689501;
        public static final int common_google_play_services_unknown_issue = 2131689536;
        public static final int s1 = 2131689697;
        public static final int s2 = 2131689698;
        public static final int s3 = 2131689699;
        public static final int s4 = 2131689700;
        public static final int s5 = 2131689701;
        public static final int s6 = 2131689702;
        public static final int s7 = 2131689703;
        public static final int status_bar_notification_info_overflow = 2131689705;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131755285;
        public static final int TextAppearance_Compat_Notification_Info = 2131755286;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131755287;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131755288;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131755289;
        public static final int TextAppearance_Compat_Notification_Media = 2131755290;
        public static final int TextAppearance_Compat_Notification_Time = 2131755291;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131755292;
        public static final int TextAppearance_Compat_Notification_Title = 2131755293;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131755294;
        public static final int Theme_IAPTheme = 2131755332;
        public static final int Widget_Compat_NotificationActionContainer = 2131755414;
        public static final int Widget_Compat_NotificationActionText = 2131755415;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] AdsAttrs = {2130903074, 2130903075, 2130903076};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] FontFamily = {2130903217, 2130903218, 2130903219, 2130903220, 2130903221, 2130903222};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 2130903215, 2130903223, 2130903224};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        private styleable() {
        }
    }
}
