package com.ixnolin.faceet.eid;

public final class R {
   public static final class attr {
      public static final int aspect_ratio = 2130968643;
      public static final int borderColor = 2130968693;
      public static final int camera = 2130968729;
      public static final int card_ratio = 2130968745;
      public static final int icon = 2130969130;
      public static final int innerPadding = 2130969158;
      public static final int isNumeric = 2130969164;
      public static final int progressColor = 2130969626;
      public static final int progressStyle = 2130969627;
      public static final int text = 2130969808;
      public static final int title = 2130969894;
   }

   public static final class color {
      public static final int arrow_item_selector_color = 2131099681;
      public static final int black = 2131099690;
      public static final int button_text_color = 2131099704;
      public static final int check_box_color = 2131099713;
      public static final int check_box_normal_color = 2131099714;
      public static final int faceet_action_bar_button_color = 2131099812;
      public static final int faceet_action_bar_text_color = 2131099813;
      public static final int faceet_background_color = 2131099814;
      public static final int faceet_button_disable_color = 2131099815;
      public static final int faceet_button_text_disable = 2131099816;
      public static final int faceet_button_text_enable = 2131099817;
      public static final int faceet_card_view_background_color = 2131099818;
      public static final int faceet_card_view_text_color = 2131099819;
      public static final int faceet_clear_button_background_color = 2131099820;
      public static final int faceet_clear_button_text_color = 2131099821;
      public static final int faceet_divider_color = 2131099837;
      public static final int faceet_eid_primary_color = 2131099838;
      public static final int faceet_green = 2131099839;
      public static final int faceet_input_text_view_color = 2131099840;
      public static final int faceet_input_text_view_hint = 2131099841;
      public static final int faceet_input_text_view_stroke = 2131099842;
      public static final int faceet_input_text_view_stroke_focused = 2131099843;
      public static final int faceet_item_background_color = 2131099844;
      public static final int faceet_item_background_stroke_color = 2131099845;
      public static final int faceet_link_color = 2131099846;
      public static final int faceet_main_elements_background_color = 2131099847;
      public static final int faceet_primary_color = 2131099848;
      public static final int faceet_red = 2131099849;
      public static final int faceet_red_text_color = 2131099850;
      public static final int faceet_search_clear_button = 2131099851;
      public static final int faceet_signature_drawer_background_color = 2131099852;
      public static final int faceet_signature_drawer_stroke_color = 2131099853;
      public static final int faceet_text_color = 2131099854;
      public static final int faceet_timer_color = 2131099855;
      public static final int faceet_timer_text_background = 2131099856;
      public static final int gray_134 = 2131099868;
      public static final int gray_light = 2131099869;
      public static final int input_text_stroke_color = 2131099878;
      public static final int radio_button_text_color = 2131100424;
      public static final int white = 2131100466;
   }

   public static final class dimen {
      public static final int action_bar_size = 2131165267;
      public static final int layout_height = 2131165384;
      public static final int layout_margin = 2131165385;
      public static final int layout_padding = 2131165386;
   }

   public static final class drawable {
      public static final int alert_background = 2131230805;
      public static final int camera_overlay_background = 2131230818;
      public static final int dialog_background = 2131230847;
      public static final int divider = 2131230848;
      public static final int eraser_button_background = 2131230851;
      public static final int faceet_eid_rounded_button_background = 2131230857;
      public static final int faceet_eid_rounded_button_outline_background = 2131230858;
      public static final int ic_arrow = 2131230864;
      public static final int ic_arrow_down = 2131230867;
      public static final int ic_arrow_forward = 2131230868;
      public static final int ic_arrow_item_selector = 2131230869;
      public static final int ic_attachment = 2131230870;
      public static final int ic_camera = 2131230874;
      public static final int ic_cancel = 2131230875;
      public static final int ic_card_front = 2131230876;
      public static final int ic_card_rear = 2131230877;
      public static final int ic_clear = 2131230879;
      public static final int ic_close = 2131230881;
      public static final int ic_eraser = 2131230885;
      public static final int ic_face_recognition = 2131230886;
      public static final int ic_phone = 2131230903;
      public static final int ic_process_failure = 2131230904;
      public static final int ic_process_success = 2131230905;
      public static final int ic_retry = 2131230906;
      public static final int ic_scan_white = 2131230907;
      public static final int ic_search = 2131230908;
      public static final int ic_warning = 2131230911;
      public static final int image_scanner_card_view_background = 2131230913;
      public static final int input_text_view_background = 2131230914;
      public static final int list_view_item_background = 2131230916;
      public static final int main_elements_background = 2131230925;
      public static final int radio_button_left_background = 2131230986;
      public static final int radio_button_left_default = 2131230987;
      public static final int radio_button_left_selected = 2131230988;
      public static final int radio_button_right_background = 2131230989;
      public static final int radio_button_right_default = 2131230990;
      public static final int radio_button_right_selected = 2131230991;
      public static final int radio_group_background = 2131230992;
      public static final int scanner_card_view_background = 2131231000;
      public static final int search_input_background = 2131231001;
      public static final int signature_drawer_background = 2131231002;
      public static final int timer_background = 2131231351;
   }

   public static final class font {
      public static final int vazir = 2131296256;
   }

   public static final class id {
      public static final int ProcessFinishedActivity = 2131361801;
      public static final int action_bar_arrow_button = 2131361864;
      public static final int action_bar_title = 2131361869;
      public static final int action_faceRecognitionFragment_to_userInformationFragment = 2131361873;
      public static final int action_melliCardInformationFragment_to_faceRecognitionFragment = 2131361875;
      public static final int action_melliCardInformationFragment_to_phoneNumberFragment = 2131361876;
      public static final int action_phoneNumberFragment_to_ticketFragment = 2131361882;
      public static final int action_scannerResultFragment_to_melliCardInformationFragment = 2131361883;
      public static final int action_scannerResultFragment_to_scannerActivity = 2131361884;
      public static final int action_signatureFragment_to_faceRecognitionFragment = 2131361885;
      public static final int action_ticketFragment_to_signatureFragment = 2131361887;
      public static final int action_userInformationFragment_to_processFinishedActivity = 2131361889;
      public static final int action_userinformationfragment_to_itemselectorfragment = 2131361890;
      public static final int address = 2131361894;
      public static final int address_type = 2131361895;
      public static final int address_type_arrow = 2131361896;
      public static final int agreement = 2131361899;
      public static final int authentication_title = 2131361916;
      public static final int back = 2131361926;
      public static final int blocking = 2131361933;
      public static final int camera_button = 2131361950;
      public static final int camera_preview = 2131361953;
      public static final int cancel_button = 2131361955;
      public static final int card_overlay_view = 2131361956;
      public static final int card_view = 2131361957;
      public static final int card_view_image = 2131361958;
      public static final int card_view_title = 2131361959;
      public static final int change_phone_number = 2131361969;
      public static final int city = 2131361981;
      public static final int city_arrow = 2131361982;
      public static final int city_progress = 2131361983;
      public static final int city_retry = 2131361984;
      public static final int clear_button = 2131361985;
      public static final int clear_image_button = 2131361986;
      public static final int close_image = 2131361991;
      public static final int continue_button = 2131362002;
      public static final int day_input_text_view = 2131362013;
      public static final int draw_canvas = 2131362042;
      public static final int eid_authenticate_navigation_graph = 2131362059;
      public static final int eid_enroll_navigation_graph = 2131362060;
      public static final int email = 2131362062;
      public static final int external = 2131362072;
      public static final int faceRecognitionFragment = 2131362075;
      public static final int face_recognition_button = 2131362076;
      public static final int face_recognition_image = 2131362077;
      public static final int face_recognition_title = 2131362078;
      public static final int father_name = 2131362084;
      public static final int first_elements_background = 2131362096;
      public static final int first_name = 2131362097;
      public static final int first_space = 2131362098;
      public static final int fragment_container = 2131362112;
      public static final int front = 2131362115;
      public static final int front_scanner_card_view = 2131362116;
      public static final int gallery_button = 2131362119;
      public static final int icon_view_image = 2131362147;
      public static final int information_title = 2131362155;
      public static final int input = 2131362158;
      public static final int itemSelectorFragment = 2131362162;
      public static final int items_list = 2131362164;
      public static final int landline_number = 2131362169;
      public static final int large = 2131362170;
      public static final int last_name = 2131362171;
      public static final int location_title = 2131362183;
      public static final int main_elements_background = 2131362186;
      public static final int marriage_status_selector = 2131362188;
      public static final int marriage_status_selector_layout = 2131362189;
      public static final int marriage_status_title = 2131362190;
      public static final int married = 2131362191;
      public static final int melliCardInformationFragment = 2131362216;
      public static final int melli_card_information_title = 2131362217;
      public static final int melli_code_input_text_view = 2131362218;
      public static final int month_input_text_view = 2131362223;
      public static final int name_progress = 2131362254;
      public static final int normal = 2131362270;
      public static final int not_found_layout = 2131362272;
      public static final int phoneNumberFragment = 2131362303;
      public static final int phone_input = 2131362304;
      public static final int phone_title = 2131362305;
      public static final int process_failure_image = 2131362311;
      public static final int process_failure_title = 2131362312;
      public static final int process_finished_button = 2131362313;
      public static final int process_success_image = 2131362315;
      public static final int process_success_title = 2131362316;
      public static final int province = 2131362323;
      public static final int province_arrow = 2131362324;
      public static final int province_progress = 2131362325;
      public static final int province_retry = 2131362326;
      public static final int ratio_16_9 = 2131362329;
      public static final int ratio_4_3 = 2131362330;
      public static final int rear_scanner_card_view = 2131362334;
      public static final int resend_text = 2131362338;
      public static final int root_view = 2131362356;
      public static final int scan_image = 2131362365;
      public static final int scannerActivity = 2131362366;
      public static final int scannerResultFragment = 2131362367;
      public static final int scanner_hint = 2131362368;
      public static final int scanner_result_title = 2131362369;
      public static final int scanner_title = 2131362370;
      public static final int scroll_view = 2131362376;
      public static final int search_clear_button = 2131362381;
      public static final int search_icon = 2131362385;
      public static final int search_input = 2131362386;
      public static final int search_layout = 2131362387;
      public static final int second_elements_background = 2131362392;
      public static final int second_space = 2131362393;
      public static final int send_button = 2131362398;
      public static final int serial_input_text_view = 2131362399;
      public static final int signatureFragment = 2131362406;
      public static final int signature_drawer_view = 2131362407;
      public static final int single = 2131362409;
      public static final int space = 2131362423;
      public static final int submit_button = 2131362449;
      public static final int submit_image_button = 2131362450;
      public static final int submit_phone_button = 2131362451;
      public static final int third_space = 2131362493;
      public static final int ticketFragment = 2131362494;
      public static final int ticket_input = 2131362495;
      public static final int timer_text = 2131362497;
      public static final int title = 2131362498;
      public static final int userInformationFragment = 2131362524;
      public static final int warning_logo = 2131362540;
      public static final int year_input_text_view = 2131362551;
      public static final int zip_code = 2131362553;
      public static final int zip_code_inquiry = 2131362554;
   }

   public static final class integer {
      public static final int authentication_max_length = 2131427331;
      public static final int home_phone_max_length = 2131427345;
      public static final int phone_max_length = 2131427390;
      public static final int title_fade_in_duration = 2131427395;
      public static final int title_fade_out_duration = 2131427396;
      public static final int zip_code_length = 2131427398;
   }

   public static final class layout {
      public static final int activity_eid = 2131558428;
      public static final int activity_process_finished = 2131558430;
      public static final int activity_scanner = 2131558431;
      public static final int camera_preview = 2131558437;
      public static final int dialog_cancel = 2131558456;
      public static final int dialog_image_selector = 2131558457;
      public static final int faceet_action_bar = 2131558458;
      public static final int fragment_face_recognition = 2131558463;
      public static final int fragment_item_selector = 2131558465;
      public static final int fragment_melli_card_information = 2131558466;
      public static final int fragment_phone_number = 2131558467;
      public static final int fragment_scanner_result = 2131558468;
      public static final int fragment_signature = 2131558469;
      public static final int fragment_ticket = 2131558471;
      public static final int fragment_user_information = 2131558473;
      public static final int input_text_view = 2131558475;
      public static final int list_view_item = 2131558477;
      public static final int scanner_card_view = 2131558548;
      public static final int signature_drawer_view = 2131558552;
   }

   public static final class navigation {
      public static final int eid_authenticate_navigation_graph = 2131689473;
      public static final int eid_enroll_navigation_graph = 2131689474;
   }

   public static final class string {
      public static final int accept_agreements = 2131886133;
      public static final int activation_code = 2131886134;
      public static final int additional_information = 2131886135;
      public static final int address = 2131886136;
      public static final int address_type = 2131886137;
      public static final int agreement = 2131886138;
      public static final int authentication = 2131886143;
      public static final int authentication_token_is_invalid = 2131886146;
      public static final int biometric_description = 2131886149;
      public static final int biometric_failed_error = 2131886150;
      public static final int biometric_hardware_error = 2131886151;
      public static final int biometric_none_enrolled_error = 2131886152;
      public static final int biometric_subtitle = 2131886153;
      public static final int biometric_title = 2131886154;
      public static final int birth_day = 2131886155;
      public static final int birth_month = 2131886156;
      public static final int birth_year = 2131886157;
      public static final int birthdate_is_wrong = 2131886158;
      public static final int camera_permission_needed = 2131886162;
      public static final int cancel = 2131886163;
      public static final int cancel_process = 2131886164;
      public static final int cancel_warning = 2131886165;
      public static final int central_office = 2131886197;
      public static final int change_number = 2131886198;
      public static final int check_items = 2131886202;
      public static final int check_phone_number = 2131886203;
      public static final int city = 2131886209;
      public static final int civil_registration_out_of_service_error = 2131886210;
      public static final int clear = 2131886211;
      public static final int close = 2131886215;
      public static final int continue_process = 2131886236;
      public static final int continue_title = 2131886237;
      public static final int deceased_person_exception = 2131886238;
      public static final int email = 2131886243;
      public static final int face_recognition_hint = 2131886250;
      public static final int face_recognition_low_resolution_error = 2131886251;
      public static final int face_recognition_unknown_error = 2131886252;
      public static final int factory = 2131886253;
      public static final int father_name_english = 2131886255;
      public static final int father_name_farsi = 2131886256;
      public static final int first_name_english = 2131886266;
      public static final int first_name_farsi = 2131886267;
      public static final int gallery_permission_needed = 2131886269;
      public static final int home = 2131886282;
      public static final int http_exception_general = 2131886283;
      public static final int id_card_detection_exception = 2131886286;
      public static final int id_card_rear_and_front_images_not_match_exception = 2131886287;
      public static final int input_authentication_code = 2131886290;
      public static final int input_melli_card_information = 2131886291;
      public static final int inquiry = 2131886292;
      public static final int invalid_phone_error = 2131886293;
      public static final int invalid_ticket_exception = 2131886294;
      public static final int invalid_ticket_format = 2131886295;
      public static final int is_sending = 2131886296;
      public static final int landline_number = 2131886299;
      public static final int last_name_english = 2131886300;
      public static final int last_name_farsi = 2131886301;
      public static final int location_information = 2131886305;
      public static final int marriage_status = 2131886345;
      public static final int married = 2131886346;
      public static final int melli_card_front_image = 2131886367;
      public static final int melli_card_front_image_scan_hint = 2131886368;
      public static final int melli_card_layout_ratio = 2131886369;
      public static final int melli_card_rear_image = 2131886370;
      public static final int melli_card_rear_image_scan_hint = 2131886371;
      public static final int melli_code = 2131886372;
      public static final int melli_code_and_serial_not_match_error = 2131886373;
      public static final int melli_code_is_not_related_to_user = 2131886374;
      public static final int melli_code_is_wrong = 2131886375;
      public static final int melli_serial = 2131886376;
      public static final int namad_out_of_service_error = 2131886425;
      public static final int not_authenticated = 2131886428;
      public static final int not_found = 2131886429;
      public static final int office = 2131886430;
      public static final int phone_number = 2131886438;
      public static final int postal_code_is_not_valid = 2131886439;
      public static final int postal_code_validation_needed = 2131886440;
      public static final int process_failure = 2131886442;
      public static final int process_success = 2131886443;
      public static final int province = 2131886446;
      public static final int register = 2131886449;
      public static final int request_melli_card_scan = 2131886450;
      public static final int request_phone_number = 2131886451;
      public static final int resend = 2131886452;
      public static final int search = 2131886456;
      public static final int select_please = 2131886458;
      public static final int serial_is_wrong = 2131886459;
      public static final int shahkar_match_exception = 2131886460;
      public static final int signature_hint = 2131886462;
      public static final int single = 2131886463;
      public static final int smart_trust_out_of_service_error = 2131886464;
      public static final int ssl_exception = 2131886466;
      public static final int submit = 2131886476;
      public static final int submit_picture = 2131886477;
      public static final int temporary = 2131886480;
      public static final int timer_text = 2131886482;
      public static final int unknown_error = 2131886484;
      public static final int use_camera = 2131886485;
      public static final int use_gallery = 2131886486;
      public static final int user_birthdate_is_wrong_error = 2131886487;
      public static final int validation_error = 2131886488;
      public static final int workshop = 2131886495;
      public static final int zip_code = 2131886496;
   }

   public static final class style {
      public static final int AppBottomSheetDialogTheme = 2131951626;
      public static final int AppModalStyle = 2131951627;
      public static final int CustomAlertDialog = 2131951895;
      public static final int Theme_Faceet_EID = 2131952175;
      public static final int Theme_Faceet_EID_AlertDialog = 2131952176;
      public static final int Theme_Faceet_EID_Base = 2131952177;
      public static final int Theme_Faceet_EID_Button = 2131952178;
      public static final int Theme_Faceet_EID_Button_Outline = 2131952179;
      public static final int Theme_Faceet_EID_ClearButton = 2131952180;
      public static final int Theme_Faceet_EID_InputTextView = 2131952181;
      public static final int Theme_Faceet_EID_ProcessFinished = 2131952182;
      public static final int Theme_Faceet_EID_ProcessFinished_Base = 2131952183;
      public static final int Theme_Faceet_EID_Scanner = 2131952184;
      public static final int Theme_Faceet_EID_TitleTextView = 2131952185;
   }

   public static final class styleable {
      public static final int CameraPreview_aspect_ratio = 0;
      public static final int CameraPreview_camera = 1;
      public static final int CardOverlayView_borderColor = 0;
      public static final int CardOverlayView_card_ratio = 1;
      public static final int CardOverlayView_innerPadding = 2;
      public static final int InputTextView_android_focusable = 1;
      public static final int InputTextView_android_imeOptions = 5;
      public static final int InputTextView_android_inputType = 4;
      public static final int InputTextView_android_maxLength = 3;
      public static final int InputTextView_android_maxLines = 2;
      public static final int InputTextView_android_textAlignment = 6;
      public static final int InputTextView_android_textSize = 0;
      public static final int InputTextView_isNumeric = 7;
      public static final int InputTextView_title = 8;
      public static final int ProgressButtonView_progressColor = 0;
      public static final int ProgressButtonView_progressStyle = 1;
      public static final int ScannerCardView_icon = 0;
      public static final int ScannerCardView_text = 1;
      public static final int[] CameraPreview = new int[]{
         2130968643, 2130968729
      };
      public static final int[] CardOverlayView = new int[]{
         2130968693, 2130968745, 2130969158
      };
      public static final int[] InputTextView = new int[]{
         16842901,
         16842970,
         16843091,
         16843104,
         16843296,
         16843364,
         16843697,
         2130969164,
         2130969894
      };
      public static final int[] ProgressButtonView = new int[]{
         2130969626, 2130969627
      };
      public static final int[] ScannerCardView = new int[]{
         2130969130, 2130969808
      };
   }
}
