package com.dorrobex.scrollview.zhaofei;

public final class R {
    public static final class id {
        public static final int async = 2131427361;
        public static final int blocking = 2131427362;
        public static final int chronometer = 2131427728;
        public static final int forever = 2131427363;
        public static final int icon = 2131427391;
        public static final int icon_group = 2131427732;
        public static final int info = 2131427729;
        public static final int italic = 2131427364;
        public static final int item_touch_helper_previous_elevation = 2131427333;
        public static final int iv_floatbtn = 2131427737;
        public static final int line1 = 2131427334;
        public static final int line3 = 2131427335;
        public static final int mMainBtnsView = 2131427742;
        public static final int mRootVideo = 2131427738;
        public static final int mThumbBackground = 2131427740;
        public static final int mThumbView = 2131427741;
        public static final int mVideoView = 2131427739;
        public static final int normal = 2131427344;
        public static final int notification_background = 2131427730;
        public static final int right_icon = 2131427733;
        public static final int right_side = 2131427726;
        public static final int text = 2131427339;
        public static final int text2 = 2131427340;
        public static final int time = 2131427727;
        public static final int title = 2131427341;
        public static final int music1 = 2131427743;
        public static final int music2 = 2131427744;
        public static final int musiclayout = 2131427745;
        public static final int musicPic = 2131427746;
        public static final int musicPic2 = 2131427747;
        public static final int action0 = 2131427719;
        public static final int action_container = 2131427716;
        public static final int action_divider = 2131427723;
        public static final int action_image = 2131427717;
        public static final int action_text = 2131427718;
        public static final int actions = 2131427731;
        public static final int cancel_action = 2131427720;
        public static final int end_padder = 2131427734;
        public static final int media_actions = 2131427722;
        public static final int notification_main_column = 2131427725;
        public static final int notification_main_column_container = 2131427724;
        public static final int status_bar_latest_event_content = 2131427721;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099736;
        public static final int compat_button_inset_vertical_material = 2131099737;
        public static final int compat_button_padding_horizontal_material = 2131099738;
        public static final int compat_button_padding_vertical_material = 2131099739;
        public static final int compat_control_corner_material = 2131099740;
        public static final int fastscroll_default_thickness = 2131099743;
        public static final int fastscroll_margin = 2131099744;
        public static final int fastscroll_minimum_range = 2131099745;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131099794;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131099795;
        public static final int item_touch_helper_swipe_escape_velocity = 2131099796;
        public static final int notification_action_icon_size = 2131099805;
        public static final int notification_action_text_size = 2131099806;
        public static final int notification_big_circle_margin = 2131099807;
        public static final int notification_content_margin_start = 2131099666;
        public static final int notification_large_icon_height = 2131099808;
        public static final int notification_large_icon_width = 2131099809;
        public static final int notification_main_column_padding_top = 2131099667;
        public static final int notification_media_narrow_margin = 2131099668;
        public static final int notification_right_icon_size = 2131099810;
        public static final int notification_right_side_padding_top = 2131099664;
        public static final int notification_small_icon_background_padding = 2131099811;
        public static final int notification_small_icon_size_as_large = 2131099812;
        public static final int notification_subtext_size = 2131099813;
        public static final int notification_top_pad = 2131099814;
        public static final int notification_top_pad_large_text = 2131099815;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131230720;
    }

    public static final class string {
        public static final int app_name = 2131034133;
        public static final int status_bar_notification_info_overflow = 2131034132;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131296256;
        public static final int notification_icon_bg_color = 2131296398;
        public static final int notification_material_background_media_default_color = 2131296399;
        public static final int primary_text_default_material_dark = 2131296413;
        public static final int ripple_material_light = 2131296424;
        public static final int secondary_text_default_material_dark = 2131296427;
        public static final int secondary_text_default_material_light = 2131296428;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131492866;
        public static final int status_bar_notification_info_maxnum = 2131492872;
    }

    public static final class styleable {
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        public static final int FontFamilyFont_font = 1;
        public static final int FontFamilyFont_fontStyle = 0;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int GifTextureView_gifSource = 0;
        public static final int GifTextureView_isOpaque = 1;
        public static final int GifView_freezesAnimation = 0;
        public static final int GifView_loopCount = 1;
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 6;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 9;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 10;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 7;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 8;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_reverseLayout = 4;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_stackFromEnd = 5;
        public static final int Music_musicimg=0;
        public static final int[] FontFamily = {2130772154, 2130772155, 2130772156, 2130772157, 2130772158, 2130772159};
        public static final int[] FontFamilyFont = {2130772160, 2130772161, 2130772162};
        public static final int[] GifTextureView = {2130772163, 2130772164};
        public static final int[] GifView = {2130772165, 2130772166};
        public static final int[] RecyclerView = {16842948, 16842993, 2130772208, 2130772209, 2130772210, 2130772211, 2130772212, 2130772213, 2130772214, 2130772215, 2130772216};
        public static final int[] Music={2130772203};
    }

    public static final class attr {
        public static final int fontProviderAuthority = 2130772154;
        public static final int fontProviderCerts = 2130772157;
        public static final int fontProviderFetchStrategy = 2130772158;
        public static final int fontProviderFetchTimeout = 2130772159;
        public static final int fontProviderPackage = 2130772155;
        public static final int fontProviderQuery = 2130772156;
        public static final int font = 2130772161;
        public static final int fontStyle = 2130772160;
        public static final int fontWeight = 2130772162;
        public static final int gifSource = 2130772163;
        public static final int isOpaque = 2130772164;
        public static final int freezesAnimation = 2130772165;
        public static final int loopCount = 2130772166;
        public static final int layoutManager = 2130772208;
        public static final int reverseLayout = 2130772210;
        public static final int spanCount = 2130772209;
        public static final int stackFromEnd = 2130772211;
        public static final int fastScrollEnabled = 2130772212;
        public static final int fastScrollHorizontalThumbDrawable = 2130772215;
        public static final int fastScrollHorizontalTrackDrawable = 2130772216;
        public static final int fastScrollVerticalThumbDrawable = 2130772213;
        public static final int fastScrollVerticalTrackDrawable = 2130772214;
        public static final int musicimg = 2130772203;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131165324;
        public static final int TextAppearance_Compat_Notification_Info = 2131165325;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131165326;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131165459;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131165460;
        public static final int TextAppearance_Compat_Notification_Media = 2131165327;
        public static final int TextAppearance_Compat_Notification_Time = 2131165328;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131165329;
        public static final int TextAppearance_Compat_Notification_Title = 2131165330;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131165331;
        public static final int Widget_Compat_NotificationActionContainer = 2131165332;
        public static final int Widget_Compat_NotificationActionText = 2131165333;
    }

    public static final class layout {
        public static final int notification_action = 2130903123;
        public static final int notification_action_tombstone = 2130903124;
        public static final int notification_media_action = 2130903125;
        public static final int notification_media_cancel_action = 2130903126;
        public static final int notification_template_big_media = 2130903127;
        public static final int notification_template_big_media_custom = 2130903128;
        public static final int notification_template_big_media_narrow = 2130903129;
        public static final int notification_template_big_media_narrow_custom = 2130903130;
        public static final int notification_template_custom_big = 2130903131;
        public static final int notification_template_icon_group = 2130903132;
        public static final int notification_template_lines_media = 2130903133;
        public static final int notification_template_media = 2130903134;
        public static final int notification_template_media_custom = 2130903135;
        public static final int notification_template_part_chronometer = 2130903136;
        public static final int notification_template_part_time = 2130903137;
        public static final int scroll_item_view_pager = 2130903141;
        public static final int scroll_button_view = 2130903140;
        public static final int scroll_music_view = 2130903142;
    }

    public static final class drawable {
        public static final int music2 = 2130837854;
        public static final int music1 = 2130837853;
        public static final int notification_action_background = 2130837855;
        public static final int notification_bg = 2130837856;
        public static final int notification_bg_low = 2130837857;
        public static final int notification_bg_low_normal = 2130837858;
        public static final int notification_bg_low_pressed = 2130837859;
        public static final int notification_bg_normal = 2130837860;
        public static final int notification_bg_normal_pressed = 2130837861;
        public static final int notification_icon_background = 2130837862;
        public static final int notification_template_icon_bg = 2130838005;
        public static final int notification_template_icon_low_bg = 2130838006;
        public static final int notification_tile_bg = 2130837863;
        public static final int notify_panel_notification_icon_bg = 2130837864;
    }
}
