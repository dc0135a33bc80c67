package com.pritatec.myapplication;

public final class R {
    private R() {}

    public static final class anim {
        public static final int fade_out = 0x7f01001c;
        private anim() {}
    }

    public static final class array {
        public static final int rating_array = 0x7f030000;
        public static final int report_types = 0x7f030001;
        private array() {}
    }

    public static final class color {
        public static final int black = 0x7f060021;
        public static final int black_2 = 0x7f060022;
        public static final int blue_200 = 0x7f060023;
        public static final int blue_300 = 0x7f060024;
        public static final int blue_500 = 0x7f060025;
        public static final int blue_700 = 0x7f060026;
        public static final int purple_200 = 0x7f0602dd;
        public static final int purple_500 = 0x7f0602de;
        public static final int purple_700 = 0x7f0602df;
        public static final int teal_200 = 0x7f0602ec;
        public static final int teal_700 = 0x7f0602ed;
        public static final int white = 0x7f0602f0;
        public static final int white_2 = 0x7f0602f1;
        private color() {}
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f070051;
        public static final int activity_vertical_margin = 0x7f070052;
        private dimen() {}
    }

    public static final class drawable {
        public static final int angle_right = 0x7f08007d;
        public static final int appimg = 0x7f08007e;
        public static final int applogo = 0x7f08007f;
        public static final int button_background = 0x7f08008a;
        public static final int button_bg = 0x7f08008b;
        public static final int button_style = 0x7f08008c;
        public static final int button_style2 = 0x7f08008d;
        public static final int circle_shape = 0x7f08008e;
        public static final int content = 0x7f08008f;
        public static final int custom_progress_drawable = 0x7f080090;
        public static final int del = 0x7f080091;
        public static final int dialog_background = 0x7f080097;
        public static final int edit = 0x7f080098;
        public static final int edittext_background = 0x7f080099;
        public static final int fen = 0x7f08009a;
        public static final int gradient_0 = 0x7f08009b;
        public static final int gradient_1 = 0x7f08009c;
        public static final int gradient_2 = 0x7f08009d;
        public static final int ic_add_icon = 0x7f08009e;
        public static final int ic_admin = 0x7f08009f;
        public static final int ic_admin2 = 0x7f0800a0;
        public static final int ic_android = 0x7f0800a1;
        public static final int ic_apk_icon = 0x7f0800a2;
        public static final int ic_audio_icon = 0x7f0800a4;
        public static final int ic_box = 0x7f0800a5;
        public static final int ic_cache = 0x7f0800a6;
        public static final int ic_csv_icon = 0x7f0800a9;
        public static final int ic_custom_icon = 0x7f0800aa;
        public static final int ic_dashboard_black_24dp = 0x7f0800ab;
        public static final int ic_debug = 0x7f0800ac;
        public static final int ic_developer = 0x7f0800ad;
        public static final int ic_excel_icon = 0x7f0800ae;
        public static final int ic_eye = 0x7f0800af;
        public static final int ic_favorite = 0x7f0800b0;
        public static final int ic_hf = 0x7f0800b1;
        public static final int ic_home_black_24dp = 0x7f0800b2;
        public static final int ic_html_icon = 0x7f0800b3;
        public static final int ic_image_icon = 0x7f0800b4;
        public static final int ic_install = 0x7f0800b5;
        public static final int ic_jh = 0x7f0800b6;
        public static final int ic_json_icon = 0x7f0800b7;
        public static final int ic_launcher_background = 0x7f0800b9;
        public static final int ic_launcher_foreground = 0x7f0800ba;
        public static final int ic_left_arrow = 0x7f0800bb;
        public static final int ic_my = 0x7f0800c3;
        public static final int ic_notifications_black_24dp = 0x7f0800c4;
        public static final int ic_pdf_icon = 0x7f0800c5;
        public static final int ic_placeholder_image = 0x7f0800c6;
        public static final int ic_ppt_icon = 0x7f0800c7;
        public static final int ic_recommend = 0x7f0800c8;
        public static final int ic_rtf_icon = 0x7f0800c9;
        public static final int ic_sc1 = 0x7f0800ca;
        public static final int ic_sc2 = 0x7f0800cb;
        public static final int ic_search = 0x7f0800cc;
        public static final int ic_search2 = 0x7f0800cd;
        public static final int ic_set1 = 0x7f0800cf;
        public static final int ic_settings = 0x7f0800d0;
        public static final int ic_sources = 0x7f0800d1;
        public static final int ic_star = 0x7f0800d2;
        public static final int ic_txt_icon = 0x7f0800d3;
        public static final int ic_unknown_app = 0x7f0800d4;
        public static final int ic_unknown_icon = 0x7f0800d5;
        public static final int ic_video_icon = 0x7f0800d6;
        public static final int ic_vip = 0x7f0800d7;
        public static final int ic_vip2 = 0x7f0800d8;
        public static final int ic_word_icon = 0x7f0800d9;
        public static final int ic_xapk_icon = 0x7f0800da;
        public static final int ic_xml_icon = 0x7f0800db;
        public static final int ic_zip_icon = 0x7f0800dc;
        public static final int notice_background = 0x7f080119;
        public static final int progress_bar = 0x7f080126;
        public static final int red_dot = 0x7f080127;
        public static final int resource_new = 0x7f080128;
        public static final int rounded_background = 0x7f080129;
        public static final int rounded_corner = 0x7f08012a;
        public static final int rounded_corner_bg = 0x7f08012b;
        public static final int rounded_edittext = 0x7f08012c;
        public static final int rounded_image_bg = 0x7f08012d;
        public static final int spinner_background = 0x7f08012e;
        public static final int temp = 0x7f08012f;
        public static final int user = 0x7f080133;
        public static final int user_1 = 0x7f080134;
        public static final int zan = 0x7f080135;
        public static final int zan2 = 0x7f080136;
        private drawable() {}
    }

    public static final class id {
        public static final int about = 0x7f09000e;
        public static final int adImageView = 0x7f090047;
        public static final int add_button = 0x7f090049;
        public static final int app_description = 0x7f090054;
        public static final int app_details = 0x7f090055;
        public static final int app_icon = 0x7f090056;
        public static final int app_info = 0x7f090057;
        public static final int app_install = 0x7f090058;
        public static final int app_name = 0x7f090059;
        public static final int app_name_report = 0x7f09005a;
        public static final int app_version = 0x7f09005b;
        public static final int application_info = 0x7f09005c;
        public static final int article_author = 0x7f09005e;
        public static final int article_author_image = 0x7f09005f;
        public static final int article_date = 0x7f090060;
        public static final int article_image = 0x7f090061;
        public static final int article_summary = 0x7f090062;
        public static final int article_title = 0x7f090063;
        public static final int back_button = 0x7f09006a;
        public static final int back_icon = 0x7f09006b;
        public static final int bottom_toolbar = 0x7f090073;
        public static final int button = 0x7f090078;
        public static final int button2 = 0x7f090079;
        public static final int buttonChangePassword = 0x7f09007a;
        public static final int buttonLogin = 0x7f09007b;
        public static final int buttonLogout = 0x7f09007c;
        public static final int buttonRegister = 0x7f09007e;
        public static final int buttonSubmit = 0x7f09007f;
        public static final int button_back = 0x7f090080;
        public static final int button_container = 0x7f090081;
        public static final int cancel_button = 0x7f090084;
        public static final int cardView = 0x7f090085;
        public static final int cardView1 = 0x7f090086;
        public static final int cardView2 = 0x7f090087;
        public static final int cardView3 = 0x7f090088;
        public static final int cardView4 = 0x7f090089;
        public static final int card_icon = 0x7f09008a;
        public static final int card_view = 0x7f09008b;
        public static final int checkBoxRemember = 0x7f090095;
        public static final int check_new_version = 0x7f090096;
        public static final int clear_cache = 0x7f09009b;
        public static final int clear_cache_text = 0x7f09009c;
        public static final int closeButton = 0x7f0900a1;
        public static final int close_button = 0x7f0900a2;
        public static final int commentInput = 0x7f0900a5;
        public static final int commentListView = 0x7f0900a6;
        public static final int commentTitle = 0x7f0900a7;
        public static final int comment_avatar = 0x7f0900a8;
        public static final int comment_button = 0x7f0900a9;
        public static final int comment_content = 0x7f0900aa;
        public static final int comment_content_container = 0x7f0900ab;
        public static final int comment_input = 0x7f0900ac;
        public static final int comment_nickname = 0x7f0900ad;
        public static final int comment_rating = 0x7f0900ae;
        public static final int comment_rating_star_1 = 0x7f0900af;
        public static final int comment_rating_star_2 = 0x7f0900b0;
        public static final int comment_rating_star_3 = 0x7f0900b1;
        public static final int comment_rating_star_4 = 0x7f0900b2;
        public static final int comment_rating_star_5 = 0x7f0900b3;
        public static final int comment_section = 0x7f0900b4;
        public static final int comment_time = 0x7f0900b5;
        public static final int comment_username = 0x7f0900b6;
        public static final int comments_title = 0x7f0900b7;
        public static final int constraintLayout = 0x7f0900bb;
        public static final int constraintLayoutNewEmailCode = 0x7f0900bc;
        public static final int constraintLayoutNewPhoneCode = 0x7f0900bd;
        public static final int constraintLayoutOldEmailCode = 0x7f0900be;
        public static final int constraintLayoutOldPhoneCode = 0x7f0900bf;
        public static final int contact_info = 0x7f0900c0;
        public static final int container = 0x7f0900c1;
        public static final int copyright_info = 0x7f0900c7;
        public static final int del_icon = 0x7f0900d4;
        public static final int delete_button = 0x7f0900d5;
        public static final int detail_description = 0x7f0900dd;
        public static final int developer_info = 0x7f0900de;
        public static final int dialogTitle = 0x7f0900df;
        public static final int editTextAccount = 0x7f0900f6;
        public static final int editTextConfirmPassword = 0x7f0900f7;
        public static final int editTextCurrentPassword = 0x7f0900f8;
        public static final int editTextInput = 0x7f0900f9;
        public static final int editTextNewEmail = 0x7f0900fa;
        public static final int editTextNewEmailCode = 0x7f0900fb;
        public static final int editTextNewPassword = 0x7f0900fc;
        public static final int editTextNewPhone = 0x7f0900fd;
        public static final int editTextNewPhoneCode = 0x7f0900fe;
        public static final int editTextOldEmail = 0x7f0900ff;
        public static final int editTextOldEmailCode = 0x7f090100;
        public static final int editTextOldPhone = 0x7f090101;
        public static final int editTextOldPhoneCode = 0x7f090102;
        public static final int editTextPassword = 0x7f090103;
        public static final int editTextText = 0x7f090104;
        public static final int edit_button = 0x7f090105;
        public static final int edit_icon = 0x7f090106;
        public static final int eye_icon = 0x7f090111;
        public static final int feedback = 0x7f090113;
        public static final int fullscreen_image = 0x7f090124;
        public static final int fullscreen_image_layout = 0x7f090125;
        public static final int icon = 0x7f090135;
        public static final int image = 0x7f09013a;
        public static final int image2 = 0x7f09013b;
        public static final int image3 = 0x7f09013c;
        public static final int imageView = 0x7f09013d;
        public static final int imageView10 = 0x7f09013e;
        public static final int imageView11 = 0x7f09013f;
        public static final int imageView12 = 0x7f090140;
        public static final int imageView13 = 0x7f090141;
        public static final int imageView14 = 0x7f090142;
        public static final int imageView15 = 0x7f090143;
        public static final int imageView16 = 0x7f090144;
        public static final int imageView17 = 0x7f090145;
        public static final int imageView2 = 0x7f090146;
        public static final int imageView3 = 0x7f090147;
        public static final int imageView4 = 0x7f090148;
        public static final int imageView5 = 0x7f090149;
        public static final int imageView6 = 0x7f09014a;
        public static final int imageView7 = 0x7f09014b;
        public static final int imageView77 = 0x7f09014c;
        public static final int imageView8 = 0x7f09014d;
        public static final int imageView9 = 0x7f09014e;
        public static final int imageViewAvatar = 0x7f09014f;
        public static final int imageset = 0x7f090150;
        public static final int input_subtitle = 0x7f090155;
        public static final int input_title = 0x7f090156;
        public static final int insert_app = 0x7f090157;
        public static final int insert_image = 0x7f090158;
        public static final int insert_link = 0x7f090159;
        public static final int install_button = 0x7f09015a;
        public static final int item_list = 0x7f09015e;
        public static final int item_radio_button = 0x7f09015f;
        public static final int item_subtitle = 0x7f090160;
        public static final int item_title = 0x7f090161;
        public static final int labelText = 0x7f090165;
        public static final int like_button = 0x7f09016b;
        public static final int linearLayout = 0x7f09016f;
        public static final int logo = 0x7f090173;
        public static final int logoImageView = 0x7f090174;
        public static final int menu_button = 0x7f090190;
        public static final int menu_copy = 0x7f090191;
        public static final int menu_open = 0x7f090192;
        public static final int menu_report = 0x7f090193;
        public static final int menu_review = 0x7f090194;
        public static final int mobile_navigation = 0x7f090198;
        public static final int nav_host_fragment_activity_main = 0x7f0901b9;
        public static final int nav_view = 0x7f0901bb;
        public static final int navigation_dashboard = 0x7f0901c2;
        public static final int navigation_home = 0x7f0901c4;
        public static final int navigation_my = 0x7f0901c5;
        public static final int navigation_notifications = 0x7f0901c6;
        public static final int new_ico = 0x7f0901ca;
        public static final int notice_content = 0x7f0901d0;
        public static final int pause_resume_button = 0x7f0901f1;
        public static final int popupAdImageView = 0x7f0901f5;
        public static final int popupLayout = 0x7f0901f6;
        public static final int post_comments = 0x7f0901f9;
        public static final int post_content = 0x7f0901fa;
        public static final int post_likes = 0x7f0901fb;
        public static final int post_time = 0x7f0901fc;
        public static final int post_title = 0x7f0901fd;
        public static final int post_views = 0x7f0901fe;
        public static final int preview_button = 0x7f090200;
        public static final int progressBackground = 0x7f090201;
        public static final int progressForeground = 0x7f090202;
        public static final int progressLayout = 0x7f090203;
        public static final int progressText = 0x7f090204;
        public static final int progress_bar = 0x7f090205;
        public static final int progress_text = 0x7f090208;
        public static final int ratingSpinner = 0x7f09020a;
        public static final int recyclerView = 0x7f09020d;
        public static final int recyclerView2 = 0x7f09020e;
        public static final int recyclerViewHorizontal = 0x7f09020f;
        public static final int recycler_view = 0x7f090210;
        public static final int report_button = 0x7f090211;
        public static final int report_type_spinner = 0x7f090213;
        public static final int root_view = 0x7f090219;
        public static final int save_button = 0x7f09021d;
        public static final int screenshotImageView = 0x7f090223;
        public static final int scrollView = 0x7f090227;
        public static final int scrollView2 = 0x7f090228;
        public static final int scroll_view = 0x7f090229;
        public static final int searchRecyclerView = 0x7f09022b;
        public static final int searchResultText = 0x7f09022c;
        public static final int sendCommentButton = 0x7f09023a;
        public static final int sendcode = 0x7f09023b;
        public static final int skipButton = 0x7f090243;
        public static final int speed_text = 0x7f090250;
        public static final int speed_text2 = 0x7f090251;
        public static final int submit_button = 0x7f090266;
        public static final int subtitle = 0x7f090267;
        public static final int swipeRefreshLayout = 0x7f090269;
        public static final int swipe_refresh_layout = 0x7f09026a;
        public static final int switch_auto_update = 0x7f09026b;
        public static final int switch_delete_package = 0x7f09026c;
        public static final int tabLayout = 0x7f09026d;
        public static final int tagText = 0x7f09026f;
        public static final int textView = 0x7f090284;
        public static final int textView10 = 0x7f090285;
        public static final int textView11 = 0x7f090286;
        public static final int textView12 = 0x7f090287;
        public static final int textView13 = 0x7f090288;
        public static final int textView14 = 0x7f090289;
        public static final int textView15 = 0x7f09028a;
        public static final int textView16 = 0x7f09028b;
        public static final int textView17 = 0x7f09028c;
        public static final int textView18 = 0x7f09028d;
        public static final int textView19 = 0x7f09028e;
        public static final int textView2 = 0x7f09028f;
        public static final int textView20 = 0x7f090290;
        public static final int textView21 = 0x7f090291;
        public static final int textView23 = 0x7f090292;
        public static final int textView24 = 0x7f090293;
        public static final int textView25 = 0x7f090294;
        public static final int textView26 = 0x7f090295;
        public static final int textView27 = 0x7f090296;
        public static final int textView28 = 0x7f090297;
        public static final int textView29 = 0x7f090298;
        public static final int textView3 = 0x7f090299;
        public static final int textView30 = 0x7f09029a;
        public static final int textView4 = 0x7f09029b;
        public static final int textView5 = 0x7f09029c;
        public static final int textView6 = 0x7f09029d;
        public static final int textView7 = 0x7f09029e;
        public static final int textView8 = 0x7f09029f;
        public static final int textView9 = 0x7f0902a0;
        public static final int textViewChangeAvatar = 0x7f0902a1;
        public static final int textViewEditEmail = 0x7f0902a2;
        public static final int textViewEditNickname = 0x7f0902a3;
        public static final int textViewEditPhone = 0x7f0902a4;
        public static final int textViewEditSignature = 0x7f0902a5;
        public static final int textViewEmail = 0x7f0902a6;
        public static final int textViewForgotPassword = 0x7f0902a7;
        public static final int textViewGetNewCode = 0x7f0902a8;
        public static final int textViewGetOldCode = 0x7f0902a9;
        public static final int textViewIsDeveloper = 0x7f0902aa;
        public static final int textViewLogin = 0x7f0902ab;
        public static final int textViewMembershipExpires = 0x7f0902ac;
        public static final int textViewNickname = 0x7f0902ad;
        public static final int textViewPhone = 0x7f0902ae;
        public static final int textViewPoints = 0x7f0902af;
        public static final int textViewRechargePoints = 0x7f0902b0;
        public static final int textViewRegister = 0x7f0902b1;
        public static final int textViewRole = 0x7f0902b2;
        public static final int textViewSignature = 0x7f0902b3;
        public static final int textViewTitle = 0x7f0902b4;
        public static final int textViewUsername = 0x7f0902b5;
        public static final int title = 0x7f0902c0;
        public static final int title1 = 0x7f0902c1;
        public static final int title2 = 0x7f0902c2;
        public static final int titleTextView = 0x7f0902c4;
        public static final int title_about = 0x7f0902c5;
        public static final int title_badge = 0x7f0902c6;
        public static final int title_bar = 0x7f0902c7;
        public static final int title_tool = 0x7f0902c9;
        public static final int uploaded_image = 0x7f0902da;
        public static final int user_avatar = 0x7f0902dc;
        public static final int user_avatar_image = 0x7f0902dd;
        public static final int user_nickname = 0x7f0902de;
        public static final int user_signature = 0x7f0902df;
        public static final int viewPager = 0x7f0902e1;
        public static final int view_count = 0x7f0902e2;
        public static final int view_count_layout = 0x7f0902e3;
        public static final int webview = 0x7f0902ec;
        private id() {}
    }

    public static final class layout {
        public static final int activity_main = 0x7f0c001c;
        public static final int activity_splash_ad = 0x7f0c001d;
        public static final int app_info = 0x7f0c001e;
        public static final int app_info_list1 = 0x7f0c001f;
        public static final int app_info_list2 = 0x7f0c0020;
        public static final int comment_item = 0x7f0c0021;
        public static final int comment_list1 = 0x7f0c0022;
        public static final int dialog_change_password = 0x7f0c0033;
        public static final int dialog_edit_item = 0x7f0c0034;
        public static final int edit_text_dialog = 0x7f0c0035;
        public static final int file_list = 0x7f0c0036;
        public static final int fragment_category = 0x7f0c0037;
        public static final int home_list1 = 0x7f0c0038;
        public static final int home_list2 = 0x7f0c0039;
        public static final int item_article = 0x7f0c003a;
        public static final int item_article2 = 0x7f0c003b;
        public static final int item_community_list = 0x7f0c003c;
        public static final int list_item = 0x7f0c003d;
        public static final int my_list1 = 0x7f0c0071;
        public static final int notice = 0x7f0c0072;
        public static final int notification_download = 0x7f0c0075;
        public static final int pop_dialog = 0x7f0c007a;
        public static final int popup_ad_layout = 0x7f0c007b;
        public static final int report_view = 0x7f0c007c;
        public static final int search = 0x7f0c007d;
        public static final int window_about = 0x7f0c0082;
        public static final int window_comment = 0x7f0c0083;
        public static final int window_community = 0x7f0c0084;
        public static final int window_details = 0x7f0c0085;
        public static final int window_discuss = 0x7f0c0086;
        public static final int window_edit_email = 0x7f0c0087;
        public static final int window_edit_phone = 0x7f0c0088;
        public static final int window_filelist = 0x7f0c0089;
        public static final int window_home = 0x7f0c008a;
        public static final int window_kami = 0x7f0c008b;
        public static final int window_load = 0x7f0c008c;
        public static final int window_login = 0x7f0c008d;
        public static final int window_lookup = 0x7f0c008e;
        public static final int window_my = 0x7f0c008f;
        public static final int window_my2 = 0x7f0c0090;
        public static final int window_my_discuss = 0x7f0c0091;
        public static final int window_new_details = 0x7f0c0092;
        public static final int window_register = 0x7f0c0093;
        public static final int window_reset = 0x7f0c0094;
        public static final int window_set = 0x7f0c0095;
        public static final int window_store = 0x7f0c0096;
        public static final int window_type = 0x7f0c0097;
        public static final int window_user_profile = 0x7f0c0098;
        public static final int window_web = 0x7f0c0099;
        private layout() {}
    }

    public static final class menu {
        public static final int bottom_nav_menu = 0x7f0e0000;
        public static final int popup_menu = 0x7f0e0001;
        public static final int post_menu = 0x7f0e0002;
        public static final int web_menu = 0x7f0e0003;
        private menu() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0f0000;
        public static final int ic_launcher_round = 0x7f0f0001;
        private mipmap() {}
    }

    public static final class navigation {
        public static final int mobile_navigation = 0x7f100000;
        private navigation() {}
    }

    public static final class string {
        public static final int api_url = 0x7f12001c;
        public static final int app_logo = 0x7f12001d;
        public static final int app_name = 0x7f12001e;
        public static final int screenshot_image = 0x7f12009e;
        public static final int title_dashboard = 0x7f1200a6;
        public static final int title_home = 0x7f1200a7;
        public static final int title_my = 0x7f1200a8;
        public static final int title_notifications = 0x7f1200a9;
        private string() {}
    }

    public static final class style {
        public static final int CircleImageView = 0x7f130122;
        public static final int CustomSpinner = 0x7f130123;
        public static final int Theme_MyApplication = 0x7f130273;
        public static final int Theme_type = 0x7f130274;
        private style() {}
    }

    public static final class xml {
        public static final int backup_rules = 0x7f150000;
        public static final int data_extraction_rules = 0x7f150001;
        public static final int file_paths = 0x7f150002;
        public static final int network_security_config = 0x7f150003;
        private xml() {}
    }
}
