package com.elvalia.netipay;

public final class R {

    public static final class string {
        public static final int max_download_finish = 0x7f0a032d;
        public static final int max_float_window_icon = 0x7f0a0332;
        public static final int max_float_hide = 0x7f0a0330;
        public static final int max_float_corner = 0x7f0a032f;
        public static final int max_float_close = 0x7f0a032e;
        public static final int max_float_maximize = 0x7f0a0331;

        public static final int STR_SMS_TIPS              = 0x7f0a01de;
        public static final int STR_INPUT_PHONENUMBER     = 0x7f0a0121;
        public static final int STR_PHONE_NUMER_LIMIT     = 0x7f0a0177;
        public static final int STR_NOT_SUPPORT_FUNC      = 0x7f0a02cd;
        public static final int STR_RELOAD_SUCC_TIP       = 0x7f0a0301;
        public static final int STR_RELOAD_FAIL_TIP       = 0x7f0a0300;
        public static final int STR_NUMBER_NOT_MATCH      = 0x7f0a02cf;
        public static final int STR_ACCOUNT_PASSWORD_WRONG = 0x7f0a0096;
        public static final int STR_PASSWORD_CONSISTS     = 0x7f0a015f;

        public static final int STR_APP_NAME              = 0x7f0a02b0;
        public static final int STR_ALL                   = 0x7f0a02af;

        public static final int STR_QUIT                  = 0x7f0a02f4;
        public static final int STR_QUIT_TIP              = 0x7f0a02f5;
        public static final int STR_QUIT_TITLE            = 0x7f0a02f6;
        public static final int STR_CONTACT_CUSTOMER      = 0x7f0a00d2;

        public static final int STR_PAY_SMS_SEND_TIP          = 0x7f0a02ec;
        public static final int STR_MODIFY_PASSWORD_SUCC      = 0x7f0a02c6;
        public static final int STR_MODIFY_PASSWORD_FAIL      = 0x7f0a02c5;
        public static final int STR_CODE_WRONG                = 0x7f0a02b3;
        public static final int STR_REGEDIT_SUCC              = 0x7f0a02fc;
        public static final int STR_REGEDIT_FAILTURE          = 0x7f0a02fb;
        public static final int STR_REGEDIT_DATA_ERROR        = 0x7f0a02fa;
        public static final int STR_MORE                      = 0x7f0a02c7;
        public static final int STR_RELOAD_CODE_ERROR         = 0x7f0a02ff;
        public static final int STR_NETWORK_ABNORMAL          = 0x7f0a013f;
        public static final int STR_INPUT_KEYWORD             = 0x7f0a02bf;
        public static final int STR_SIM_ABNORMAL              = 0x7f0a030b;
        public static final int STR_INPUT_CODE_RECEIVED       = 0x7f0a011a;
        public static final int STR_INPUT_PASSWORD            = 0x7f0a011f;
        public static final int STR_PASSWORD                  = 0x7f0a015e;
        public static final int STR_UPLOADING                 = 0x7f0a030f;
        public static final int STR_UPLOAD_FAIL               = 0x7f0a0310;
        public static final int STR_REQUEST_EXCEPTION         = 0x7f0a0303;
        public static final int STR_PAY_NOT_SUPPORT           = 0x7f0a02e4;
        public static final int STR_PAY_CANCEL                = 0x7f0a02dd;
        public static final int STR_PAY_SETTLE                = 0x7f0a02eb;
        public static final int STR_PAY_COUNTER               = 0x7f0a02df;
        public static final int STR_PAY_PRICE                 = 0x7f0a02ea;
        public static final int STR_PAY_CURRENCY              = 0x7f0a02e0;
        public static final int STR_PAY_ORDERNO               = 0x7f0a02e5;
        public static final int STR_PAY_DATE                  = 0x7f0a02e1;
        public static final int STR_PAY_MERCHANT              = 0x7f0a02e3;
        public static final int STR_PAY_UNIT                  = 0x7f0a02ed;
        public static final int STR_PATTERN_START             = 0x7f0a02da;
        public static final int STR_PATTERN_CELL_ADDED        = 0x7f0a02d1;
        public static final int STR_VOUCER_VERFY_TITLE        = 0x7f0a0312;
        public static final int STR_VOUCER_VERFY_TIP          = 0x7f0a0311;
        public static final int STR_PATTERN_CLEAR             = 0x7f0a02d2;
        public static final int STR_PATTERN_RELEASE_FINGER    = 0x7f0a02d8;
        public static final int STR_PATTERN_DRAW_FINISH       = 0x7f0a02d4;
        public static final int STR_PAY_FAIL                  = 0x7f0a02e2;
        public static final int STR_PAY_PASSWORD_WRONG        = 0x7f0a02e9;
        public static final int STR_PATTERN_RECORED           = 0x7f0a02d7;
        public static final int STR_PATTERN_TOO_SHORT         = 0x7f0a02db;
        public static final int STR_PATTERN_HOW_TO_DRAW       = 0x7f0a02d5;
        public static final int STR_PATTERN_TRY_TIME          = 0x7f0a02dc;
        public static final int STR_PATTERN_DRAW_AGAIN        = 0x7f0a02d3;
        public static final int STR_CODE_SEND                 = 0x7f0a02b2;
        public static final int STR_SAFETY_EFFICACY           = 0x7f0a0307;
        public static final int STR_REMAIN_TIMES              = 0x7f0a0302;
        public static final int STR_REGISTER                  = 0x7f0a02fe;
        public static final int STR_GOODS_NAME                = 0x7f0a02bc;
        public static final int STR_COUNTRY_CODE              = 0x7f0a02b5;
        public static final int STR_RETRY                     = 0x7f0a0306;
        public static final int STR_NICKNAME                  = 0x7f0a02ca;
        public static final int STR_ACCOUNT_ABNORMAL          = 0x7f0a02ae;
        public static final int STR_LOGIN_FAIL                = 0x7f0a02c4;
        public static final int STR_INPUT_NICKNAME            = 0x7f0a02c0;
        public static final int STR_LOGIN_DATE_ERROR          = 0x7f0a02c3;
        public static final int STR_FILE_LAGER                = 0x7f0a02ba;
        public static final int STR_PHONE_REG_TIPS            = 0x7f0a02f0;
        public static final int STR_NO_SIM                    = 0x7f0a02ce;
        public static final int STR_SIM_AIR_PLANE             = 0x7f0a030c;
        public static final int STR_DIFFERENT_PASSWORD        = 0x7f0a02b7;
        public static final int STR_SUBMIT                    = 0x7f0a030d;
        public static final int STR_NEW_LOGIN_PASSWORD_TTIPS  = 0x7f0a02c9;
        public static final int STR_PASSWORD_LIMIT            = 0x7f0a0161;
        public static final int STR_NEW_LOGIN_PASSWORD_FTIPS  = 0x7f0a02c8;
        public static final int STR_CODE                      = 0x7f0a02b1;
        public static final int STR_QUERY_FAIL                = 0x7f0a02f3;
        public static final int STR_RESEND_CODE               = 0x7f0a01ae;
        public static final int STR_SEND_SMS_TIPS             = 0x7f0a030a;
        public static final int STR_PATTERN_SAVE              = 0x7f0a02d9;
        public static final int STR_PATTERN_MISMATCH          = 0x7f0a02d6;
        public static final int STR_PAY_CHECKINFO             = 0x7f0a02de;
        public static final int STR_PAY_PASSWORD_HIT          = 0x7f0a02e7;
        public static final int STR_DRAW_GESTURE_PASSWORD     = 0x7f0a02b8;
        public static final int STR_PAY_PASSWORD_TTIPS        = 0x7f0a02e8;
        public static final int STR_RETRIEVE_CHECKOUT         = 0x7f0a0304;

        public static final int STR_YES                   = 0x7f0a0240;
        public static final int app_name                  = 0x7f0a0320;
        public static final int STR_NO                    = 0x7f0a0142;
        public static final int STR_NO_NETWORK            = 0x7f0a014f;
        public static final int STR_INPUT_CODE            = 0x7f0a02be;

        public static final int STR_REGION                = 0x7f0a02fd;
        public static final int STR_RETRIEVE_PASSWORD     = 0x7f0a0305;
        public static final int STR_PHONE_NUMBER          = 0x7f0a02ef;

        public static final int STR_LOADING               = 0x7f0a02c1;

        public static final int STR_CANCEL                = 0x7f0a00bb;
        public static final int STR_CONFIRM               = 0x7f0a00cc;
        public static final int STR_CONTINUE              = 0x7f0a02b4;
        public static final int STR_DRAW_UNLOCK_PATTERN   = 0x7f0a02b9;
        public static final int STR_LOGIN                 = 0x7f0a02c2;
        public static final int STR_NICKNAME_CONSISTS     = 0x7f0a02cb;
        public static final int STR_NICKNAME_LIMIT        = 0x7f0a02cc;
        public static final int STR_OK                    = 0x7f0a0155;
        public static final int STR_PATTERN_BEYOND_TIMES  = 0x7f0a02d0;
        public static final int STR_PAY_PASSWORD_FTIPS    = 0x7f0a02e6;
        public static final int STR_RECHARGE              = 0x7f0a02f9;

        public string() {}
    }

    public static final class attr {
        /* LockPatternView attributes */
        public static final int aspect = 0x7f0100fd;
        public static final int line = 0x7f0100fe;
        public static final int btnNormal = 0x7f0100ff;
        public static final int btnTouched = 0x7f010100;
        public static final int circleNormal = 0x7f010101;
        public static final int circleGreen = 0x7f010102;
        public static final int circleRed = 0x7f010103;
        public static final int arrowGreenUp = 0x7f010104;
        public static final int arrowRedUp = 0x7f010105;

        public attr() {}
    }

    public static final class layout {
        public static final int activity_main = 0x7f04001d;
        public static final int np_country_list = 0x7f040077;
        public static final int np_forget_password = 0x7f040078;
        public static final int np_forget_password_first = 0x7f040079;
        public static final int np_forget_password_four = 0x7f04007a;
        public static final int np_forget_password_thrid = 0x7f04007b;
        public static final int np_forget_pay_password = 0x7f04007c;
        public static final int np_gesturepassword_create = 0x7f04007d;
        public static final int np_login = 0x7f04007e;
        public static final int np_makepay = 0x7f04007f;
        public static final int np_makepay_error = 0x7f040080;
        public static final int np_pulldown_footer = 0x7f040081;
        public static final int np_quit_tip = 0x7f040082;
        public static final int np_regedit = 0x7f040083;
        public static final int np_regedit_first = 0x7f040084;
        public static final int np_regedit_four = 0x7f040085;
        public static final int np_regedit_second = 0x7f040086;
        public static final int np_regedit_thrid = 0x7f040087;
        public static final int np_settle_accounts = 0x7f040088;
        public static final int np_sortlist_item = 0x7f040089;
        public static final int np_title_back = 0x7f04008a;
        public static final int playe_makepay = 0x7f0400bc;

        public layout() {}
    }

    public static final class color {
        public static final int SETTLE_COLOR_BLACK = 0x7f0e00bf;
        public static final int SETTLE_COLOR_WHITE = 0x7f0e00c0;
        public static final int color_hei_8 = 0x7f0e00d8;
        public static final int color_netipay_bg = 0x7f0e00d9;
        public static final int gesture_background = 0x7f0e00fc;

        public color() {}
    }

    public static final class dimen {
        public static final int DIMEN_SETTLE_LEFTOFFSET = 0x7f09003a;
        public static final int DIMEN_SETTLE_PADLEFTOFFSET = 0x7f09003b;
        public static final int DIMEN_SETTLE_TEXTSIZE = 0x7f09003c;
        public static final int DIMEN_SETTLE_TOPOFFSET = 0x7f09003d;
        public static final int activity_horizontal_margin = 0x7f090019;
        public static final int activity_vertical_margin = 0x7f0900b3;

        public dimen() {}
    }

    public static final class style {
        public static final int NetipayButtonGreen = 0x7f0b010b;
        public static final int NetipayButtonRed = 0x7f0b010c;
        public static final int NetpayTheme = 0x7f0b010d;

        public static final int AppTheme = 0x7f0b00b8;

        public static final int STYLE_SETTLE_CONTENT = 0x7f0b012b;
        public static final int STYLE_SETTLE_TEXT = 0x7f0b012c;

        public static final int reg_textview_style = 0x7f0b01ef;
        public static final int reg_edit_style = 0x7f0b01ee;

        public static final int AppBaseTheme = 0x7f0b000c;
        public static final int Theme_Transparent = 0x7f0b0180;
        public static final int max_ads_NotificationText = 0x7f0b0033;
        public static final int max_ads_NotificationTitle = 0x7f0b0034;

        public style() {}
    }

    public static final class anim {
        public static final int np_interpolator_cycle = 0x7f050022;
        public static final int np_shake = 0x7f050023;
        public static final int np_shake_x = 0x7f050024;
        public static final int np_shake_y = 0x7f050025;

        public anim() {}
    }

    public static final class drawable {
        public static final int netipay_log = 0x7f0201af;
        public static final int np_back = 0x7f0201ba;
        public static final int np_card_avatar = 0x7f0201bb;
        public static final int np_common_btn_green = 0x7f0201bc;
        public static final int np_common_btn_red = 0x7f0201bd;
        public static final int np_country_clear = 0x7f0201be;
        public static final int np_country_page_edit_bg = 0x7f0201bf;
        public static final int np_country_search = 0x7f0201c0;
        public static final int np_coutter_card_bg = 0x7f0201c1;
        public static final int np_coutter_card_tips_bg = 0x7f0201c2;
        public static final int np_coutter_card_tips_title_bg = 0x7f0201c3;
        public static final int np_coutter_card_title = 0x7f0201c4;
        public static final int np_edit_bg = 0x7f0201c5;
        public static final int np_face = 0x7f0201c6;
        public static final int np_gesture_create_grid_bg = 0x7f0201c7;
        public static final int np_gesture_create_grid_selected = 0x7f0201c8;
        public static final int np_gesture_guide_pic = 0x7f0201c9;
        public static final int np_gesture_pattern_item_bg = 0x7f0201ca;
        public static final int np_gesture_pattern_selected = 0x7f0201cb;
        public static final int np_gesture_pattern_selected_wrong = 0x7f0201cc;
        public static final int np_login_btn_style = 0x7f0201cd;
        public static final int np_next = 0x7f0201ce;
        public static final int np_nonetwork = 0x7f0201cf;
        public static final int np_progress_webview_draw = 0x7f0201d0;
        public static final int np_scrollbar_handle_vertical = 0x7f0201d1;
        public static final int np_search_bar_edit = 0x7f0201d2;
        public static final int np_sidebar_background = 0x7f0201d3;
        public static final int np_skin_color_button = 0x7f0201d4;
        public static final int np_sortlist_toast_bg = 0x7f0201d5;
        public static final int np_text_frame_bg = 0x7f0201d6;
        public static final int playe_common_btn_bg = 0x7f0201ec;
        public static final int skin_common_btn_green_disable = 0x7f02020b;
        public static final int skin_common_btn_green_normal = 0x7f02020c;
        public static final int skin_common_btn_green_pressed = 0x7f02020d;
        public static final int skin_common_btn_red_disabled = 0x7f02020e;
        public static final int skin_common_btn_red_pressed = 0x7f02020f;
        public static final int skin_common_btn_red_unpressed = 0x7f020210;
        public static final int trans = 0x7f020268;

        public static final int btn_standard = 0x7f020099;
        public static final int ic_launcher = 0x7f0200ee;
        public static final int max_download_small = 0x7f02017d;
        public static final int max_ads_popu_close = 0x7f02017c;

        public drawable() {}
    }

    public static final class id {
        public static final int TextView01 = 0x7f100250;
        public static final int TextView02 = 0x7f100252;
        public static final int TextView03 = 0x7f100254;
        public static final int TextView05 = 0x7f100256;
        public static final int TextView07 = 0x7f100258;
        public static final int btnCancel = 0x7f1002cd;
        public static final int btnLogin = 0x7f1000a5;
        public static final int btnMakePay = 0x7f1000a6;
        public static final int btnSettleCancel = 0x7f10025b;
        public static final int btnSettleOK = 0x7f10025a;
        public static final int btnSubmit = 0x7f100215;
        public static final int etCountry = 0x7f100203;
        public static final int etNewLoginPassword = 0x7f100210;
        public static final int etNewPayPassword = 0x7f100213;
        public static final int etPassword = 0x7f10022e;
        public static final int etRePayPass = 0x7f100212;
        public static final int etfPhone = 0x7f10023d;
        public static final int etftPay = 0x7f100242;
        public static final int etname = 0x7f10022d;
        public static final int etsCode = 0x7f100246;
        public static final int ettNewLoginPassword = 0x7f100211;
        public static final int ettNewPayPassword = 0x7f100214;
        public static final int ettNick = 0x7f10024a;
        public static final int ettPassword = 0x7f10024b;
        public static final int gesturepwd_creat_gap0 = 0x7f100217;
        public static final int gesturepwd_creat_gap1 = 0x7f100219;
        public static final int gesturepwd_creat_gap2 = 0x7f100224;
        public static final int gesturepwd_creat_gap3 = 0x7f100226;
        public static final int gesturepwd_creat_gap4 = 0x7f100228;
        public static final int gesturepwd_create_lockview = 0x7f100227;
        public static final int gesturepwd_create_text = 0x7f100225;
        public static final int gesturepwd_create_tips = 0x7f100218;
        public static final int gesturepwd_setting_preview = 0x7f10021a;
        public static final int gesturepwd_setting_preview_0 = 0x7f10021b;
        public static final int gesturepwd_setting_preview_1 = 0x7f10021c;
        public static final int gesturepwd_setting_preview_2 = 0x7f10021d;
        public static final int gesturepwd_setting_preview_3 = 0x7f10021e;
        public static final int gesturepwd_setting_preview_4 = 0x7f10021f;
        public static final int gesturepwd_setting_preview_5 = 0x7f100220;
        public static final int gesturepwd_setting_preview_6 = 0x7f100221;
        public static final int gesturepwd_setting_preview_7 = 0x7f100222;
        public static final int gesturepwd_setting_preview_8 = 0x7f100223;
        public static final int imageView1 = 0x7f100233;
        public static final int imgvBack = 0x7f1001e7;
        public static final int imgvNext = 0x7f10025e;
        public static final int imgvTitleLog = 0x7f100202;
        public static final int imgvtFace = 0x7f100249;
        public static final int llCustomerTitleView = 0x7f100283;
        public static final int llfPhone = 0x7f10023a;
        public static final int lockHeight = 0x7f10004c;
        public static final int lockWidth = 0x7f10004d;
        public static final int lvCountry = 0x7f100204;
        public static final int lyCheckout = 0x7f10020c;
        public static final int lyContact = 0x7f10020e;
        public static final int lyFirst = 0x7f100238;
        public static final int lyNetError = 0x7f100232;
        public static final int lyNpTitle = 0x7f10022b;
        public static final int lyReFirst = 0x7f100207;
        public static final int lyReFive = 0x7f10020b;
        public static final int lyReFour = 0x7f10020a;
        public static final int lyReSecond = 0x7f100208;
        public static final int lyReThrid = 0x7f100209;
        public static final int lySecond = 0x7f100243;
        public static final int lySettle = 0x7f10024c;
        public static final int lyThrid = 0x7f100248;
        public static final int lyWebView = 0x7f10022f;
        public static final int lyfive = 0x7f100216;
        public static final int lyfour = 0x7f10023f;
        public static final int pbPullDownFooter = 0x7f100236;
        public static final int pbWebView = 0x7f100230;
        public static final int rbContact = 0x7f10020f;
        public static final int rbSms = 0x7f10020d;
        public static final int reset_btn = 0x7f100229;
        public static final int right_btn = 0x7f10022a;
        public static final int rlTop = 0x7f100201;
        public static final int sbCountry = 0x7f100206;
        public static final int scrollView1 = 0x7f10024d;
        public static final int square = 0x7f10004e;
        public static final int textView1 = 0x7f100234;
        public static final int textView2 = 0x7f10024e;
        public static final int tvCurrency = 0x7f100259;
        public static final int tvDate = 0x7f100257;
        public static final int tvDialogTip = 0x7f100237;
        public static final int tvDlgCountry = 0x7f100205;
        public static final int tvHello = 0x7f1000a4;
        public static final int tvMcc = 0x7f10022c;
        public static final int tvMerchant = 0x7f10024f;
        public static final int tvOrder = 0x7f100251;
        public static final int tvPrice = 0x7f100255;
        public static final int tvPullDownFooter = 0x7f100235;
        public static final int tvShopName = 0x7f100253;
        public static final int tvSortItemCata = 0x7f10025c;
        public static final int tvSortItemTitle = 0x7f10025d;
        public static final int tvTitle = 0x7f1001e8;
        public static final int tvfCode = 0x7f10023b;
        public static final int tvfInfo = 0x7f10023e;
        public static final int tvfInputTisp = 0x7f100239;
        public static final int tvfLine = 0x7f10023c;
        public static final int tvfPayOne = 0x7f100240;
        public static final int tvfPayTipsTwo = 0x7f100241;
        public static final int tvsCodeTips = 0x7f100245;
        public static final int tvsPhone = 0x7f100244;
        public static final int tvsResend = 0x7f100247;
        public static final int wvMakePay = 0x7f100231;

        public id() {}
    }

    /**
     * LockPatternView attribute ids and their indices in that array.
     */
    public static final class styleable {

        public static final int[] LockPatternView = {
            2130772221, 2130772222, 2130772223, 2130772224,
            2130772225, 2130772226, 2130772227, 2130772228, 2130772229
        };

        public static final int LockPatternView_aspect          = 0;
        public static final int LockPatternView_line            = 1;
        public static final int LockPatternView_btnNormal       = 2;
        public static final int LockPatternView_btnTouched      = 3;
        public static final int LockPatternView_circleNormal    = 4;
        public static final int LockPatternView_circleGreen     = 5;
        public static final int LockPatternView_circleRed       = 6;
        public static final int LockPatternView_arrowGreenUp    = 7;
        public static final int LockPatternView_arrowRedUp      = 8;
    }
}
