package com.xiaomi.finance.identity;

public final class R {
	public static final class styleable {
		public static final int[] PreviewMaskView = {
				0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004
		};
		public static final int PreviewMaskView_maskBackground = 0;
		public static final int PreviewMaskView_finderStrokeColor = 1;
		public static final int PreviewMaskView_finderStroke = 2;
		public static final int PreviewMaskView_finderRadius = 3;
	}
	public static final class xml {
		public static final int hybrid_config = 0x7f050000;
		public static final int miui_manifest = 0x7f050001;
		public static final int provider_paths = 0x7f050002;
	}
	public static final class style {
		public static final int ActionBar = 0x7f0b0000;
		public static final int ActionBar_HomeAsUp = 0x7f0b0001;
		public static final int ActionBar_Title_Dark = 0x7f0b0002;
		public static final int ActionBar_Transparent = 0x7f0b0003;
		public static final int AppTheme = 0x7f0b0004;
		public static final int AppTheme_Dark_NoTitle = 0x7f0b0005;
		public static final int AppTheme_Light = 0x7f0b0006;
		public static final int AppTheme_Light_NoTitle = 0x7f0b0007;
		public static final int AppTheme_Main = 0x7f0b0008;
		public static final int AppTheme_Main_TranslucentStatus = 0x7f0b0009;
		public static final int AppTheme_Main_TranslucentStatus_TranslucentWindow = 0x7f0b000a;
		public static final int AppTheme_Translucent = 0x7f0b000b;
		public static final int DefaultMaskStyle = 0x7f0b000c;
		public static final int IdentityMaskStyle = 0x7f0b000d;
		public static final int Preview = 0x7f0b000e;
		public static final int Widget_Button_Warning = 0x7f0b000f;
	}
	public static final class string {
		public static final int alert_button_roger = 0x7f070000;
		public static final int alert_msg_add_account_error = 0x7f070001;
		public static final int alert_title_add_account_error = 0x7f070002;
		public static final int alert_title_default = 0x7f070003;
		public static final int app_name = 0x7f070004;
		public static final int clear_identity = 0x7f070005;
		public static final int clear_identity_info = 0x7f070006;
		public static final int close = 0x7f070007;
		public static final int commit = 0x7f070008;
		public static final int complete = 0x7f070009;
		public static final int error_account_changed = 0x7f07000a;
		public static final int hint_1_answer = 0x7f07000b;
		public static final int hint_1_question = 0x7f07000c;
		public static final int hint_2_answer = 0x7f07000d;
		public static final int hint_2_question = 0x7f07000e;
		public static final int information_assurance = 0x7f07000f;
		public static final int login_original_account = 0x7f070010;
		public static final int open_camera = 0x7f070011;
		public static final int permission_exception = 0x7f070012;
		public static final int re_shoot = 0x7f070013;
		public static final int re_upload = 0x7f070014;
		public static final int rescan = 0x7f070015;
		public static final int scan_card_back_title = 0x7f070016;
		public static final int scan_card_front_title = 0x7f070017;
		public static final int scan_failed = 0x7f070018;
		public static final int scan_failed_desc = 0x7f070019;
		public static final int scan_hint = 0x7f07001a;
		public static final int shoot_card_back_side = 0x7f07001b;
		public static final int space = 0x7f07001c;
		public static final int upload_process_msg = 0x7f07001d;
		public static final int upload_success_msg = 0x7f07001e;
		public static final int verify_identity_result_failed = 0x7f07001f;
		public static final int verify_identity_result_failed_desc_default = 0x7f070020;
		public static final int verify_identity_result_failed_desc_identity_has_bound = 0x7f070021;
		public static final int verify_identity_result_failed_desc_network_exception = 0x7f070022;
		public static final int verify_identity_result_failed_desc_reflected_light = 0x7f070023;
		public static final int verify_identity_result_failed_desc_xiaomi_id_has_bound = 0x7f070024;
		public static final int verify_identity_result_failed_hint_xiaomi_id_has_bound = 0x7f070025;
		public static final int verify_identity_result_success = 0x7f070026;
		public static final int verify_identity_result_success_desc = 0x7f070027;
		public static final int verify_process = 0x7f070028;
		public static final int verify_scan_failed_type_blur = 0x7f070029;
		public static final int verify_scan_failed_type_brightness_too_high = 0x7f07002a;
		public static final int verify_scan_failed_type_brightness_too_low = 0x7f07002b;
		public static final int verify_scan_failed_type_no_id = 0x7f07002c;
		public static final int verify_scan_failed_type_outside_the_roi = 0x7f07002d;
		public static final int verify_scan_failed_type_shadow = 0x7f07002e;
		public static final int verify_scan_failed_type_size_too_large = 0x7f07002f;
		public static final int verify_scan_failed_type_size_too_small = 0x7f070030;
		public static final int verify_scan_failed_type_specular_high_light = 0x7f070031;
		public static final int verify_scan_failed_type_tilt = 0x7f070032;
		public static final int verify_scan_failed_type_wrong_side_back = 0x7f070033;
		public static final int verify_scan_failed_type_wrong_side_front = 0x7f070034;
		public static final int verify_upload_failed = 0x7f070035;
		public static final int verifying_format = 0x7f070036;
	}
	public static final class raw {
		public static final int idcardmodel = 0x7f060000;
	}
	public static final class layout {
		public static final int identity_has_bound_hint_layout = 0x7f030000;
		public static final int identity_mask_content = 0x7f030001;
		public static final int image_captured_layout = 0x7f030002;
		public static final int verify_identity_layout = 0x7f030003;
		public static final int verify_identity_result = 0x7f030004;
	}
	public static final class integer {
		public static final int anim_duration_scanned_complete_drawable = 0x7f0a0000;
		public static final int anim_duration_scanned_drawable = 0x7f0a0001;
	}
	public static final class id {
		public static final int bt_clear_identity_anonymous = 0x7f0c0019;
		public static final int bt_complete = 0x7f0c0015;
		public static final int bt_login = 0x7f0c0018;
		public static final int bt_login_clear_layout = 0x7f0c0017;
		public static final int bt_rescan = 0x7f0c0016;
		public static final int button_layout = 0x7f0c0008;
		public static final int clear_identity_hint = 0x7f0c0013;
		public static final int commit_button = 0x7f0c000c;
		public static final int finder_border = 0x7f0c0003;
		public static final int finder_view = 0x7f0c0000;
		public static final int imageView = 0x7f0c000d;
		public static final int login_hint_stub = 0x7f0c0014;
		public static final int preview = 0x7f0c000e;
		public static final int previewMask = 0x7f0c000f;
		public static final int re_shoot_back = 0x7f0c000b;
		public static final int re_shoot_front = 0x7f0c0009;
		public static final int scan_hint = 0x7f0c0002;
		public static final int scan_layout = 0x7f0c0001;
		public static final int scan_result_iv = 0x7f0c0006;
		public static final int scan_result_layout = 0x7f0c0004;
		public static final int scan_result_reason = 0x7f0c0007;
		public static final int scan_result_title = 0x7f0c0005;
		public static final int shoot_back_button = 0x7f0c000a;
		public static final int verify_result_content_desc = 0x7f0c0012;
		public static final int verify_result_content_icon = 0x7f0c0010;
		public static final int verify_result_content_title = 0x7f0c0011;
	}
	public static final class drawable {
		public static final int action_bar_back_dark = 0x7f020000;
		public static final int action_bar_back_light = 0x7f020001;
		public static final int action_bar_back_normal_dark = 0x7f020002;
		public static final int action_bar_back_normal_light = 0x7f020003;
		public static final int action_bar_back_pressed_dark = 0x7f020004;
		public static final int action_bar_back_pressed_light = 0x7f020005;
		public static final int ic_launcher = 0x7f020006;
		public static final int ic_launcher_background = 0x7f020007;
		public static final int icon_attention = 0x7f020008;
		public static final int icon_failed = 0x7f020009;
		public static final int icon_scanned_0 = 0x7f02000a;
		public static final int icon_scanned_1 = 0x7f02000b;
		public static final int icon_scanned_2 = 0x7f02000c;
		public static final int icon_scanned_3 = 0x7f02000d;
		public static final int icon_scanned_4 = 0x7f02000e;
		public static final int icon_success = 0x7f02000f;
		public static final int icon_verified_0 = 0x7f020010;
		public static final int icon_verified_1 = 0x7f020011;
		public static final int icon_verified_2 = 0x7f020012;
		public static final int icon_verified_3 = 0x7f020013;
		public static final int icon_verified_4 = 0x7f020014;
		public static final int id_card_back_mask = 0x7f020015;
		public static final int id_card_front_mask = 0x7f020016;
		public static final int information_assurance = 0x7f020017;
		public static final int mipay_action_bar_back_normal_white = 0x7f020018;
		public static final int mipay_action_bar_back_pressed_white = 0x7f020019;
		public static final int scanned_drawable = 0x7f02001a;
		public static final int upload_success = 0x7f02001b;
		public static final int verifying = 0x7f02001c;
	}
	public static final class dimen {
		public static final int identity_finder_layout_margin_top = 0x7f090000;
		public static final int identity_mask_finder_height = 0x7f090001;
		public static final int identity_mask_finder_radius = 0x7f090002;
		public static final int identity_mask_finder_stroke = 0x7f090003;
		public static final int identity_mask_finder_width = 0x7f090004;
		public static final int identity_result_layout_margin_top_big = 0x7f090005;
		public static final int identity_result_layout_margin_top_small = 0x7f090006;
		public static final int identity_result_title_margin_bottom = 0x7f090007;
		public static final int identity_scan_hint_margin_bottom = 0x7f090008;
		public static final int identity_scan_hint_margin_top = 0x7f090009;
		public static final int identity_scan_hint_text_size = 0x7f09000a;
		public static final int identity_scan_information_assurance_layout_height = 0x7f09000b;
		public static final int identity_scan_information_assurance_layout_margin_bottom = 0x7f09000c;
		public static final int identity_scan_information_assurance_margin_left = 0x7f09000d;
		public static final int identity_scan_information_assurance_text_size = 0x7f09000e;
		public static final int identity_scan_layout_margin_top = 0x7f09000f;
		public static final int identity_scan_result_hint_error_reason_margin_left = 0x7f090010;
		public static final int identity_scan_result_hint_error_reason_text_size = 0x7f090011;
		public static final int identity_scan_result_hint_error_reason_width = 0x7f090012;
		public static final int identity_scan_result_hint_layout_height = 0x7f090013;
		public static final int identity_scan_result_hint_layout_margin_top = 0x7f090014;
		public static final int identity_scan_result_hint_verifying_text_size = 0x7f090015;
		public static final int identity_scan_result_iv_margin_bottom = 0x7f090016;
		public static final int identity_scan_title_text_size = 0x7f090017;
		public static final int image_capture_button_layout_padding = 0x7f090018;
		public static final int image_capture_re_shoot_button_padding = 0x7f090019;
		public static final int text_size_button_normal = 0x7f09001a;
		public static final int verify_result_button_height = 0x7f09001b;
		public static final int verify_result_content_desc_margin_top = 0x7f09001c;
		public static final int verify_result_content_desc_text_size = 0x7f09001d;
		public static final int verify_result_content_hint_answer_margin_top = 0x7f09001e;
		public static final int verify_result_content_hint_extra_padding_horizontal = 0x7f09001f;
		public static final int verify_result_content_hint_line_margin_top = 0x7f090020;
		public static final int verify_result_content_hint_text_size = 0x7f090021;
		public static final int verify_result_content_margin_top = 0x7f090022;
		public static final int verify_result_content_title_margin_top = 0x7f090023;
		public static final int verify_result_content_title_text_size = 0x7f090024;
		public static final int verify_result_hint_margin_bottom = 0x7f090025;
		public static final int verify_result_layout_padding_bottom = 0x7f090026;
		public static final int verify_result_layout_padding_horizontal = 0x7f090027;
	}
	public static final class color {
		public static final int action_bar_title_text_color_dark = 0x7f080000;
		public static final int action_bar_title_text_color_disabled_dark = 0x7f080001;
		public static final int action_bar_title_text_color_white = 0x7f080002;
		public static final int azure = 0x7f080003;
		public static final int blue_text_link = 0x7f080004;
		public static final int colorAccent = 0x7f080005;
		public static final int colorPrimary = 0x7f080006;
		public static final int colorPrimaryDark = 0x7f080007;
		public static final int identity_scan_hint_text_color = 0x7f080008;
		public static final int identity_verify_finder_stroke_color = 0x7f080009;
		public static final int identity_verify_scan_bg = 0x7f08000a;
		public static final int verify_result_content_desc_text_color = 0x7f08000b;
		public static final int verify_result_content_hint_primary_text_color = 0x7f08000c;
		public static final int verify_result_content_hint_secondary_text_color = 0x7f08000d;
		public static final int verify_result_content_title_text_color = 0x7f08000e;
		public static final int action_bar_title_text_dark = 0x7f08000f;
		public static final int retry_button_text = 0x7f080010;
	}
	public static final class attr {
		public static final int maskStyle = 0x7f010000;
		public static final int maskBackground = 0x7f010001;
		public static final int finderStrokeColor = 0x7f010002;
		public static final int finderStroke = 0x7f010003;
		public static final int finderRadius = 0x7f010004;
	}
	public static final class animator {
		public static final int fragment_slide_left_enter = 0x7f040000;
		public static final int fragment_slide_left_exit = 0x7f040001;
		public static final int fragment_slide_right_enter = 0x7f040002;
		public static final int fragment_slide_right_exit = 0x7f040003;
	}
}
