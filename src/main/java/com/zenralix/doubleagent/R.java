package com.zenralix.doubleagent;

public final class R {
    public static final class attr {
        public static final int font = 2130772233;
        public static final int fontProviderAuthority = 2130772226;
        public static final int fontProviderCerts = 2130772229;
        public static final int fontProviderFetchStrategy = 2130772230;
        public static final int fontProviderFetchTimeout = 2130772231;
        public static final int fontProviderPackage = 2130772227;
        public static final int fontProviderQuery = 2130772228;
        public static final int fontStyle = 2130772232;
        public static final int fontWeight = 2130772234;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131623936;
        public static final int multi_window_flag = 2131623942;
        public static final int picture_in_picture_flag = 2131623943;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131689473;
        public static final int notification_icon_bg_color = 2131689633;
        public static final int notification_material_background_media_default_color = 2131689481;
        public static final int primary_text_default_material_dark = 2131689644;
        public static final int ripple_material_light = 2131689656;
        public static final int secondary_text_default_material_dark = 2131689668;
        public static final int secondary_text_default_material_light = 2131689669;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131361927;
        public static final int compat_button_inset_vertical_material = 2131361928;
        public static final int compat_button_padding_horizontal_material = 2131361929;
        public static final int compat_button_padding_vertical_material = 2131361930;
        public static final int compat_control_corner_material = 2131361931;
        public static final int notification_action_icon_size = 2131361993;
        public static final int notification_action_text_size = 2131361994;
        public static final int notification_big_circle_margin = 2131361995;
        public static final int notification_content_margin_start = 2131361832;
        public static final int notification_large_icon_height = 2131361997;
        public static final int notification_large_icon_width = 2131361998;
        public static final int notification_main_column_padding_top = 2131361835;
        public static final int notification_media_narrow_margin = 2131361838;
        public static final int notification_right_icon_size = 2131362000;
        public static final int notification_right_side_padding_top = 2131361827;
        public static final int notification_small_icon_background_padding = 2131362003;
        public static final int notification_small_icon_size_as_large = 2131362004;
        public static final int notification_subtext_size = 2131362005;
        public static final int notification_top_pad = 2131362006;
        public static final int notification_top_pad_large_text = 2131362007;
    }

    public static final class drawable {
        public static final int notification_action_background = 2130837977;
        public static final int notification_bg = 2130837979;
        public static final int notification_bg_low = 2130837980;
        public static final int notification_bg_low_normal = 2130837981;
        public static final int notification_bg_low_pressed = 2130837982;
        public static final int notification_bg_normal = 2130837983;
        public static final int notification_bg_normal_pressed = 2130837984;
        public static final int notification_icon_background = 2130837986;
        public static final int notification_template_icon_bg = 2130838138;
        public static final int notification_template_icon_low_bg = 2130838139;
        public static final int notification_tile_bg = 2130837990;
        public static final int notify_panel_notification_icon_bg = 2130837991;
    }

    public static final class id {
        public static final int account_row_icon;
        public static final int account_row_text;
        public static final int action0 = 2131559032;
        public static final int action_container = 2131559024;
        public static final int action_divider = 2131559037;
        public static final int action_image = 2131559025;
        public static final int action_text = 2131559026;
        public static final int actions = 2131559045;
        public static final int alwaysUse;
        public static final int async = 2131558475;
        public static final int blocking = 2131558476;
        public static final int cancel_action = 2131559033;
        public static final int clearDefaultHint;
        public static final int chronometer = 2131559042;
        public static final int content0 = 2131558825;
        public static final int content1 = 2131558829;
        public static final int content2 = 2131558833;
        public static final int content3 = 2131558837;
        public static final int content4 = 2131558841;
        public static final int content5 = 2131558845;
        public static final int content6 = 2131558849;
        public static final int content7 = 2131558853;
        public static final int content8 = 2131558857;
        public static final int content9 = 2131558861;
        public static final int da_prelp_notif_bg;
        public static final int end_padder = 2131559047;
        public static final int fl_root;
        public static final int forever = 2131558477;
        public static final int icon;
        public static final int icon_group = 2131559046;
        public static final int info = 2131559043;
        public static final int italic = 2131558478;
        public static final int item_content0 = 2131558828;
        public static final int item_content1 = 2131558832;
        public static final int item_content2 = 2131558836;
        public static final int item_content3 = 2131558840;
        public static final int item_content4 = 2131558844;
        public static final int item_content5 = 2131558848;
        public static final int item_content6 = 2131558852;
        public static final int item_content7 = 2131558856;
        public static final int item_content8 = 2131558860;
        public static final int item_content9 = 2131558864;
        public static final int item_left0 = 2131558827;
        public static final int item_left1 = 2131558831;
        public static final int item_left2 = 2131558835;
        public static final int item_left3 = 2131558839;
        public static final int item_left4 = 2131558843;
        public static final int item_left5 = 2131558847;
        public static final int item_left6 = 2131558851;
        public static final int item_left7 = 2131558855;
        public static final int item_left8 = 2131558859;
        public static final int item_left9 = 2131558863;
        public static final int item_top0 = 2131558826;
        public static final int item_top1 = 2131558830;
        public static final int item_top2 = 2131558834;
        public static final int item_top3 = 2131558838;
        public static final int item_top4 = 2131558842;
        public static final int item_top5 = 2131558846;
        public static final int item_top6 = 2131558850;
        public static final int item_top7 = 2131558854;
        public static final int item_top8 = 2131558858;
        public static final int item_top9 = 2131558862;
        public static final int iv_content;
        public static final int left_icon = 2131558577;
        public static final int line1 = 2131558410;
        public static final int line3 = 2131558411;
        public static final int media_actions = 2131559036;
        public static final int message = 2131558712;
        public static final int normal = 2131558434;
        public static final int notification_background = 2131559044;
        public static final int notification_main_column = 2131559039;
        public static final int notification_main_column_container = 2131559038;
        public static final int right_icon = 2131558813;
        public static final int right_side = 2131559040;
        public static final int status_bar_latest_event_content = 2131559035;
        public static final int tag_transition_group = 2131558419;
        public static final int text = 2131558420;
        public static final int text1;
        public static final int text2;
        public static final int time = 2131559041;
        public static final int title = 2131558424;

        // Assigned at class init so callers read them at runtime instead of inlining
        static {
            account_row_icon = 2131558888;
            account_row_text = 2131558889;
            alwaysUse = 2131558886;
            clearDefaultHint = 2131558887;
            da_prelp_notif_bg = 2131558865;
            fl_root = 2131558823;
            icon = 2131558529;
            iv_content = 2131558824;
            text1 = 2131558890;
            text2 = 2131558421;
        }
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131427337;
        public static final int status_bar_notification_info_maxnum = 2131427347;
    }

    public static final class layout {
        public static final int da_notification_bigcontentview;
        public static final int da_notification_bigcontentview_multiple;
        public static final int da_notification_contentview;
        public static final int da_notification_contentview_multiple;
        public static final int da_prelp_notif_bg;
        public static final int engine_always_use_checkbox;
        public static final int engine_choose_account_row;
        public static final int engine_choose_account_type;
        public static final int engine_resolve_list_item;
        public static final int notification_action = 2130903205;
        public static final int notification_action_tombstone = 2130903206;
        public static final int notification_media_action = 2130903211;
        public static final int notification_media_cancel_action = 2130903212;
        public static final int notification_template_big_media = 2130903214;
        public static final int notification_template_big_media_custom = 2130903215;
        public static final int notification_template_big_media_narrow = 2130903216;
        public static final int notification_template_big_media_narrow_custom = 2130903217;
        public static final int notification_template_custom_big = 2130903218;
        public static final int notification_template_icon_group = 2130903219;
        public static final int notification_template_lines_media = 2130903220;
        public static final int notification_template_media = 2130903221;
        public static final int notification_template_media_custom = 2130903222;
        public static final int notification_template_part_chronometer = 2130903223;
        public static final int notification_template_part_time = 2130903224;

        static {
            da_notification_bigcontentview = 2130903131;
            da_notification_bigcontentview_multiple = 2130903132;
            da_notification_contentview = 2130903133;
            da_notification_contentview_multiple = 2130903134;
            da_prelp_notif_bg = 2130903135;
            engine_always_use_checkbox = 2130903153;
            engine_choose_account_row = 2130903154;
            engine_choose_account_type = 2130903155;
            engine_resolve_list_item = 2130903156;
        }
    }

    public static final class string {
        public static final int add_account_button_label;
        public static final int alwaysUse;
        public static final int chooseActivity;
        public static final int clearDefaultHintMsg = 2131230867;
        public static final int facebook_share_name;
        public static final int instagram_share_name;
        public static final int noApplications;
        public static final int notification_enable_prompt;
        public static final int notification_receive_prompt;
        public static final int parallel_notification_oreo;
        public static final int parallel_notification_oreo_desc;
        public static final int status_bar_notification_info_overflow = 2131230758;
        public static final int weixin_share_name;
        public static final int whichApplication;

        static {
            add_account_button_label = 2131230774;
            alwaysUse = 2131230786;
            chooseActivity = 2131230854;
            facebook_share_name = 2131230913;
            instagram_share_name = 2131230977;
            noApplications = 2131231003;
            notification_enable_prompt = 2131231008;
            notification_receive_prompt = 2131231014;
            parallel_notification_oreo = 2131231029;
            parallel_notification_oreo_desc = 2131231030;
            weixin_share_name = 2131231155;
            whichApplication = 2131231156;
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131493011;
        public static final int TextAppearance_Compat_Notification_Info = 2131493012;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131493013;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131493198;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131493199;
        public static final int TextAppearance_Compat_Notification_Media = 2131493014;
        public static final int TextAppearance_Compat_Notification_Time = 2131493015;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131493016;
        public static final int TextAppearance_Compat_Notification_Title = 2131493017;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131493018;
        public static final int Theme_PM_PendingIntentProxy = 2131493325;
        public static final int Theme_Proxy = 2131493330;
        public static final int Widget_Compat_NotificationActionContainer = 2131493020;
        public static final int Widget_Compat_NotificationActionText = 2131493021;
    }

    public static final class raw {
        public static final int blank_sound;

        static {
            blank_sound = 2131165184;
        }
    }

    public static final class styleable {
        public static final int[] FontFamily = {2130772226, 2130772227, 2130772228, 2130772229, 2130772230, 2130772231};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 2130772232, 2130772233, 2130772234};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 4;
        public static final int FontFamilyFont_fontStyle = 3;
        public static final int FontFamilyFont_fontWeight = 5;
    }
}
