package com.tencent.rtmp.liteavsdk;

public final class R {
    public static final class string {
        public static final int app_name = 2131034133;
        public static final int N_A = 2131034141;
        public static final int TrackType_audio = 2131034142;
        public static final int TrackType_metadata = 2131034143;
        public static final int TrackType_subtitle = 2131034144;
        public static final int TrackType_timedtext = 2131034145;
        public static final int TrackType_unknown = 2131034146;
        public static final int TrackType_video = 2131034147;

        public static final int VideoView_ar_16_9_fit_parent = 2131034148;
        public static final int VideoView_ar_4_3_fit_parent = 2131034149;
        public static final int VideoView_ar_aspect_fill_parent = 2131034150;
        public static final int VideoView_ar_aspect_fit_parent = 2131034151;
        public static final int VideoView_ar_aspect_wrap_content = 2131034152;
        public static final int VideoView_ar_match_parent = 2131034153;
        public static final int VideoView_error_button = 2131034154;
        public static final int VideoView_error_text_invalid_progressive_playback = 2131034155;
        public static final int VideoView_error_text_unknown = 2131034156;

        public static final int VideoView_player_AndroidMediaPlayer = 2131034157;
        public static final int VideoView_player_IjkExoMediaPlayer = 2131034158;
        public static final int VideoView_player_IjkMediaPlayer = 2131034159;
        public static final int VideoView_player_none = 2131034160;

        public static final int VideoView_render_none = 2131034161;
        public static final int VideoView_render_surface_view = 2131034162;
        public static final int VideoView_render_texture_view = 2131034163;
        public static final int a_cache = 2131034164;

        public static final int bit_rate = 2131034265;
        public static final int close = 2131034278;
        public static final int exit = 2131034293;
        public static final int fps = 2131034299;
        public static final int ijkplayer_dummy = 2131034312;
        public static final int load_cost = 2131034335;
        public static final int media_information = 2131034336;
        public static final int mi__selected_audio_track = 2131034337;
        public static final int mi__selected_subtitle_track = 2131034338;
        public static final int mi__selected_video_track = 2131034339;
        public static final int mi_bit_rate = 2131034340;
        public static final int mi_channels = 2131034341;
        public static final int mi_codec = 2131034342;
        public static final int mi_frame_rate = 2131034343;
        public static final int mi_language = 2131034344;
        public static final int mi_length = 2131034345;
        public static final int mi_media = 2131034346;
        public static final int mi_pixel_format = 2131034347;
        public static final int mi_player = 2131034348;
        public static final int mi_profile_level = 2131034349;
        public static final int mi_resolution = 2131034350;
        public static final int mi_sample_rate = 2131034351;
        public static final int mi_stream_fmt1 = 2131034352;
        public static final int mi_type = 2131034353;

        public static final int recent = 2131034382;
        public static final int sample = 2131034387;
        public static final int seek_cost = 2131034389;
        public static final int seek_load_cost = 2131034390;
        public static final int settings = 2131034395;
        public static final int show_info = 2131034396;
        public static final int tcp_speed = 2131034519;
        public static final int toggle_player = 2131034523;
        public static final int toggle_ratio = 2131034524;

        public static final int toggle_render = 2131034525;
        public static final int tracks = 2131034526;
        public static final int v_cache = 2131034530;
        public static final int vdec = 2131034531;
    }

    public static final class id {
        public static final int none = 2131427348;
    }
}
