package com.ixnolin.faceet.core;

public final class R {

    public static final class anim {
        public static final int fragment_fade_in_animation = 0x7f010028;
        public static final int fragment_fade_out_animation = 0x7f010029;
    }

    public static final class attr {
        public static final int aspect_ratio = 0x7f040043;
        public static final int camera = 0x7f040099;
        public static final int color = 0x7f0400fa;
        public static final int diameter_ratio = 0x7f04016f;
        public static final int hint = 0x7f04021f;
        public static final int hintTextSize = 0x7f040224;
        public static final int ovalColor = 0x7f0403e1;
        public static final int ratio = 0x7f040427;
        public static final int title = 0x7f040526;
        public static final int titleTextSize = 0x7f040533;
    }

    public static final class color {
        public static final int black = 0x7f06002a;
        public static final int faceet_core_action_bar_button_color = 0x7f0600ae;
        public static final int faceet_core_background_color = 0x7f0600af;
        public static final int faceet_core_bad_status_color = 0x7f0600b0;
        public static final int faceet_core_banner_background_color = 0x7f0600b1;
        public static final int faceet_core_blue = 0x7f0600b2;
        public static final int faceet_core_bullet = 0x7f0600b3;
        public static final int faceet_core_error_color = 0x7f0600b4;
        public static final int faceet_core_green_title = 0x7f0600b5;
        public static final int faceet_core_main_elements_background_color = 0x7f0600b6;
        public static final int faceet_core_ok_status_color = 0x7f0600b7;
        public static final int faceet_core_oval_color = 0x7f0600b8;
        public static final int faceet_core_progress_bar_background_color = 0x7f0600b9;
        public static final int faceet_core_progress_bar_color = 0x7f0600ba;
        public static final int faceet_core_sub_text_color = 0x7f0600bb;
        public static final int faceet_core_text_color = 0x7f0600bc;
        public static final int faceet_primary_color = 0x7f0600c8;
        public static final int white = 0x7f060332;
    }

    public static final class dimen {
        public static final int action_bar_info_logo_size = 0x7f070051;
        public static final int action_bar_logo_size = 0x7f070052;
        public static final int card_view_height = 0x7f070077;
        public static final int main_fragment_margin_horizontal = 0x7f07016a;
        public static final int main_fragment_margin_top = 0x7f07016b;
    }

    public static final class drawable {
        public static final int face_overlay = 0x7f080085;
        public static final int face_white = 0x7f080086;
        public static final int faceet_banner_background = 0x7f080087;
        public static final int faceet_circle_progress_bar = 0x7f080088;
        public static final int faceet_main_elements_background = 0x7f08008b;
        public static final int ic_bad_position_vector = 0x7f080097;
        public static final int ic_brightness_bad = 0x7f080098;
        public static final int ic_bullet = 0x7f080099;
        public static final int ic_circle = 0x7f08009e;
        public static final int ic_core_arrow = 0x7f0800a2;
        public static final int ic_core_arrow_forward = 0x7f0800a3;
        public static final int ic_faceet_logo = 0x7f0800a7;
        public static final int ic_fail_fill = 0x7f0800a8;
        public static final int ic_failure = 0x7f0800a9;
        public static final int ic_guide_glasses = 0x7f0800aa;
        public static final int ic_guide_hat = 0x7f0800ab;
        public static final int ic_guide_mask = 0x7f0800ac;
        public static final int ic_guide_ok = 0x7f0800ad;
        public static final int ic_pending = 0x7f0800b6;
        public static final int ic_success = 0x7f0800bd;
        public static final int ic_tosan_logo = 0x7f0800be;
        public static final int ic_wear_accessories = 0x7f0800c0;
        public static final int rounded_border_white_background = 0x7f080114;
        public static final int rounded_button_background = 0x7f080115;
        public static final int rounded_button_outline_background = 0x7f080116;
        public static final int rounded_dialog_background = 0x7f080117;
        public static final int tosan_logo_background = 0x7f08027b;
    }

    public static final class font {
        public static final int vazir = 0x7f090000;
    }

    public static final class id {
        public static final int action_bar_arrow_button = 0x7f0a0048;
        public static final int action_bar_title = 0x7f0a004d;
        public static final int back = 0x7f0a0086;
        public static final int bad_position_layout = 0x7f0a0087;
        public static final int brightness_layout = 0x7f0a009b;
        public static final int camera_oval_view = 0x7f0a009f;
        public static final int camera_oval_view_constraint = 0x7f0a00a0;
        public static final int check_authentication_process = 0x7f0a00b2;
        public static final int check_liveness_process = 0x7f0a00b3;
        public static final int confirm_button = 0x7f0a00cc;
        public static final int error_layout = 0x7f0a0114;
        public static final int external = 0x7f0a0118;
        public static final int face_scan_animation = 0x7f0a011f;
        public static final int failure_notes = 0x7f0a0122;
        public static final int failure_text = 0x7f0a0123;
        public static final int first_warning = 0x7f0a0133;
        public static final int fragment_container = 0x7f0a0140;
        public static final int front = 0x7f0a0143;
        public static final int general_errors = 0x7f0a0148;
        public static final int guide_confirm_button = 0x7f0a0151;
        public static final int guide_layout = 0x7f0a0152;
        public static final int guide_title = 0x7f0a0153;
        public static final int hint_layout = 0x7f0a0158;
        public static final int hint_text_view = 0x7f0a0159;
        public static final int horizontal_space = 0x7f0a015e;
        public static final int prepare_image_process = 0x7f0a0206;
        public static final int process_status_result_animation = 0x7f0a020a;
        public static final int progress_bar = 0x7f0a020d;
        public static final int progress_bar_layout = 0x7f0a020e;
        public static final int progress_bar_text_view = 0x7f0a020f;
        public static final int progress_layout = 0x7f0a0212;
        public static final int ratio_16_9 = 0x7f0a0219;
        public static final int ratio_4_3 = 0x7f0a021a;
        public static final int ready_button = 0x7f0a021d;
        public static final int recomended_solutions = 0x7f0a021f;
        public static final int retry_button = 0x7f0a0224;
        public static final int second_warning = 0x7f0a025a;
        public static final int smart_errors = 0x7f0a026f;
        public static final int sound_tip = 0x7f0a0275;
        public static final int space = 0x7f0a0277;
        public static final int space_1 = 0x7f0a0278;
        public static final int space_2 = 0x7f0a0279;
        public static final int success_text = 0x7f0a0294;
        public static final int text = 0x7f0a02aa;
        public static final int text_layout = 0x7f0a02b5;
        public static final int top_guideline = 0x7f0a02c9;
        public static final int tosan_logo = 0x7f0a02cb;
        public static final int tosan_logo_image = 0x7f0a02cc;
        public static final int vertical_space = 0x7f0a02de;
        public static final int wait_for_authentication_process = 0x7f0a02e9;
        public static final int wait_for_liveness_process = 0x7f0a02ea;
        public static final int warning_animation = 0x7f0a02eb;
        public static final int wear_accessories_layout = 0x7f0a02ed;
    }

    public static final class integer {
        public static final int bounce_text_view_animation_duration = 0x7f0b0005;
        public static final int camera_fade_animation_duration = 0x7f0b0006;
        public static final int enable_animation_duration = 0x7f0b000c;
        public static final int fade_text_view_animation_duration = 0x7f0b000d;
        public static final int fragment_fade_animation_duration = 0x7f0b000e;
        public static final int open_oval_animation_duration = 0x7f0b003c;
        public static final int oval_progressbar_animation_duration = 0x7f0b003d;
        public static final int visibility_animation_duration = 0x7f0b0045;
    }

    public static final class layout {
        public static final int activity_faceet = 0x7f0d001d;
        public static final int camera_oval_view = 0x7f0d0024;
        public static final int camera_preview = 0x7f0d0025;
        public static final int faceet_custom_action_bar = 0x7f0d003b;
        public static final int fragment_analyzer = 0x7f0d003e;
        public static final int fragment_failure = 0x7f0d0040;
        public static final int fragment_success = 0x7f0d0046;
        public static final int fragment_user_guide = 0x7f0d0048;
        public static final int fragment_video_recorder = 0x7f0d004a;
        public static final int progress_status_view = 0x7f0d0090;
        public static final int warning_view = 0x7f0d00ae;
    }

    public static final class raw {
        public static final int even_closer_audio = 0x7f110000;
        public static final int face_scan = 0x7f110001;
        public static final int failed_animation = 0x7f110002;
        public static final int loading = 0x7f110004;
        public static final int move_closer_audio = 0x7f110005;
        public static final int progress_animation = 0x7f110006;
        public static final int success_animation = 0x7f110007;
        public static final int warning_animation = 0x7f110008;
    }

    public static final class string {
        public static final int _continue = 0x7f120019;
        public static final int authentication_confirmed = 0x7f120040;
        public static final int authentication_not_confirmed = 0x7f120041;
        public static final int bad_brightness = 0x7f120043;
        public static final int bad_position = 0x7f120044;
        public static final int center_your_face = 0x7f120074;
        public static final int check_volume_description = 0x7f12007c;
        public static final int check_volume_title = 0x7f12007d;
        public static final int checking_authentication = 0x7f12007e;
        public static final int checking_liveness = 0x7f12007f;
        public static final int clear_camera_description = 0x7f120084;
        public static final int clear_camera_title = 0x7f120085;
        public static final int enough_sound = 0x7f1200a4;
        public static final int even_closer = 0x7f1200a6;
        public static final int failure_notes = 0x7f1200ae;
        public static final int frame_your_face = 0x7f1200bc;
        public static final int guide_notes = 0x7f1200c6;
        public static final int hold_steady = 0x7f1200c9;
        public static final int i_understand = 0x7f1200cc;
        public static final int liveness_confirmed = 0x7f1200df;
        public static final int liveness_not_confirmed = 0x7f1200e0;
        public static final int look_straight = 0x7f1200e2;
        public static final int move_away = 0x7f12012c;
        public static final int move_away_2d = 0x7f12012d;
        public static final int move_camera_to_face_description = 0x7f12012e;
        public static final int move_camera_to_face_title = 0x7f12012f;
        public static final int move_close_description = 0x7f120130;
        public static final int move_close_slowly_description = 0x7f120131;
        public static final int move_close_slowly_title = 0x7f120132;
        public static final int move_close_title = 0x7f120133;
        public static final int move_closer = 0x7f120134;
        public static final int out_of_frame_2D_description = 0x7f12015f;
        public static final int out_of_frame_2D_title = 0x7f120160;
        public static final int preparing_frames = 0x7f120169;
        public static final int recommended_solutions = 0x7f120170;
        public static final int retry = 0x7f120175;
        public static final int start_scan = 0x7f120183;
        public static final int waiting_for_authentication_result = 0x7f120199;
        public static final int waiting_for_liveness_result = 0x7f12019a;
        public static final int wear_accessories = 0x7f12019b;
        public static final int wear_glasses = 0x7f12019c;
        public static final int wear_hat = 0x7f12019d;
        public static final int wear_mask = 0x7f12019e;
    }

    public static final class style {
        public static final int AppBottomSheetDialogTheme = 0x7f13000a;
        public static final int AppModalStyle = 0x7f13000b;
        public static final int Theme_Faceet = 0x7f13022a;
        public static final int Theme_Faceet_Base = 0x7f13022b;
        public static final int Theme_Faceet_Button = 0x7f13022c;
        public static final int Theme_Faceet_Button_Outline = 0x7f13022d;
        public static final int Theme_Faceet_DeterminateProgressBar = 0x7f13022e;
        public static final int Theme_Faceet_FA = 0x7f13023a;
    }

    public static final class styleable {
        public static final int CameraPreview_aspect_ratio = 0x00000000;
        public static final int CameraPreview_camera = 0x00000001;
        public static final int[] CameraPreview;
        public static final int IndeterminateOvalProgressBar_color = 0x00000000;
        public static final int[] IndeterminateOvalProgressBar;
        public static final int OvalOverlayView_diameter_ratio = 0x00000000;
        public static final int OvalOverlayView_ovalColor = 0x00000001;
        public static final int OvalOverlayView_ratio = 0x00000002;
        public static final int[] OvalOverlayView;
        public static final int ProgressStatusView_android_text = 0x00000001;
        public static final int ProgressStatusView_android_textSize = 0x00000000;
        public static final int[] ProgressStatusView;
        public static final int WarningView_hint = 0x00000000;
        public static final int WarningView_hintTextSize = 0x00000001;
        public static final int WarningView_title = 0x00000002;
        public static final int WarningView_titleTextSize = 0x00000003;
        public static final int[] WarningView;

        static {
            CameraPreview = new int[]{attr.aspect_ratio, attr.camera};
            IndeterminateOvalProgressBar = new int[]{attr.color};
            OvalOverlayView = new int[]{attr.diameter_ratio, attr.ovalColor, attr.ratio};
            ProgressStatusView = new int[]{android.R.attr.textSize, android.R.attr.text};
            WarningView = new int[]{attr.hint, attr.hintTextSize, attr.title, attr.titleTextSize};
        }
    }
}
