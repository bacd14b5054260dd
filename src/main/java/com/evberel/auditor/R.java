package com.evberel.auditor;

public final class R {
    private R() {}
    public static final class color {
        private color() {}

        public static int background = 2131034141;
        public static int black = 2131034146;
        public static int button_background = 2131034153;
        public static int button_background_disable = 2131034154;
        public static int button_text = 2131034157;
        public static int button_text_disable = 2131034158;
        public static int field_background = 2131034209;
        public static int field_background_disable = 2131034210;
        public static int field_background_error = 2131034211;
        public static int field_background_select = 2131034212;
        public static int field_cursor = 2131034213;
        public static int field_cursor_disable = 2131034214;
        public static int field_cursor_error = 2131034215;
        public static int field_cursor_select = 2131034216;
        public static int field_frame = 2131034217;
        public static int field_frame_disable = 2131034218;
        public static int field_frame_error = 2131034219;
        public static int field_frame_select = 2131034220;
        public static int field_text = 2131034221;
        public static int field_text_disable = 2131034222;
        public static int field_text_error = 2131034223;
        public static int field_text_select = 2131034224;
        public static int kit_button_background = 2131034229;
        public static int kit_button_text = 2131034230;
        public static int kit_field_background = 2131034231;
        public static int kit_field_cursor = 2131034232;
        public static int kit_field_frame = 2131034233;
        public static int kit_field_text = 2131034234;
        public static int mainTheme = 2131034667;
        public static int secondTheme = 2131034901;
        public static int statusBar = 2131034906;
        public static int white = 2131034915;
    }

    public static final class dimen {
        private dimen() {}

        public static int padding = 2131100436;
        public static int rounding = 2131100444;
        public static int single = 2131100445;
        public static int textMargin = 2131100458;
        public static int text_margin = 2131100459;
    }

    public static final class drawable {
        private drawable() {}

        public static int background_blue = 2131165315;
        public static int background_gray = 2131165316;
        public static int calendar_32 = 2131165325;
        public static int generate_report_simple = 2131165333;
        public static int icon_favorite = 2131165354;
        public static int image_bereg_color = 2131165355;
        public static int image_bereg_gray = 2131165356;
        public static int image_blue_question_mark = 2131165357;
        public static int image_button_color = 2131165358;
        public static int image_button_gray = 2131165359;
        public static int image_circular_progress_bar = 2131165360;
        public static int image_csv_color = 2131165361;
        public static int image_csv_gray = 2131165362;
        public static int image_generate_report_button_color = 2131165363;
        public static int image_generate_report_button_gray = 2131165364;
        public static int image_green_check = 2131165365;
        public static int image_instructions = 2131165366;
        public static int image_pdf_color = 2131165367;
        public static int image_pdf_gray = 2131165368;
        public static int image_search = 2131165369;
        public static int image_share_color = 2131165370;
        public static int image_share_gray = 2131165371;
        public static int image_trl_color = 2131165372;
        public static int image_trl_gray = 2131165373;
        public static int image_white_logo_and_text = 2131165374;
        public static int progress_indicator = 2131165448;
        public static int repeat = 2131165449;
        public static int title_color = 2131165451;
        public static int transparent_rectangle = 2131165454;
    }

    public static final class font {
        private font() {}

        public static int open_sans_variable_font_wdth_wght = 2131230720;
    }

    public static final class id {
        private id() {}

        public static int action_dataScreenFragment_to_simpleFragment = 2131296317;
        public static int action_leaveDataActivity = 2131296320;
        public static int action_mac_selected = 2131296321;
        public static int action_manual_enable = 2131296322;
        public static int action_manual_nfc_received = 2131296323;
        public static int action_missionStarted = 2131296326;
        public static int action_nfc_received = 2131296330;
        public static int button = 2131296363;
        public static int buttons_container = 2131296365;
        public static int charList = 2131296379;
        public static int char_description = 2131296380;
        public static int char_value = 2131296381;
        public static int checkable_input = 2131296382;
        public static int csv_button = 2131296405;
        public static int dataActivity = 2131296410;
        public static int dataScreenFragment = 2131296412;
        public static int device_config_fragment = 2131296425;
        public static int device_config_list = 2131296426;
        public static int drawerLayout = 2131296443;
        public static int editTextTextPersonName = 2131296450;
        public static int field_input = 2131296464;
        public static int generate_report_button = 2131296481;
        public static int green_check = 2131296487;
        public static int item_click_support = 2131296513;
        public static int label = 2131296517;
        public static int leftText = 2131296521;
        public static int linearLayout = 2131296527;
        public static int lower_alarm = 2131296531;
        public static int mac = 2131296534;
        public static int macList = 2131296535;
        public static int mainActivity = 2131296536;
        public static int mainFragment = 2131296537;
        public static int mainVersionText = 2131296538;
        public static int manualBleFragment = 2131296539;
        public static int navView = 2131296600;
        public static int nav_host_fragment = 2131296602;
        public static int nav_host_fragment_data = 2131296604;
        public static int navigation = 2131296605;
        public static int navigation_data = 2131296612;
        public static int newDeviceConfigFragment = 2131296617;
        public static int newMissionFragment = 2131296618;
        public static int open_button = 2131296632;
        public static int pdf_button = 2131296659;
        public static int refresh = 2131296676;
        public static int reportsFragment = 2131296678;
        public static int reports_fragment = 2131296679;
        public static int reports_progress_indicator = 2131296680;
        public static int rightText = 2131296683;
        public static int save_button = 2131296690;
        public static int serial = 2131296716;
        public static int share_button = 2131296717;
        public static int share_button_container = 2131296718;
        public static int share_label = 2131296719;
        public static int simpleFragment = 2131296726;
        public static int simple_generate_button = 2131296727;
        public static int simple_restart_button = 2131296728;
        public static int simple_to_advanced_button = 2131296729;
        public static int switch_end_text = 2131296768;
        public static int textButton = 2131296785;
        public static int toNewMissionFragment = 2131296805;
        public static int trl_button = 2131296818;
        public static int upper_alarm = 2131296823;
        public static int version = 2131296825;
        public static int versionFragment = 2131296826;
    }

    public static final class layout {
        private layout() {}

        public static int activity_data = 2131492892;
        public static int activity_main = 2131492893;
        public static int fragment_button = 2131492911;
        public static int fragment_data_screen = 2131492912;
        public static int fragment_data_screen_item = 2131492913;
        public static int fragment_datetime_item = 2131492914;
        public static int fragment_device_config = 2131492915;
        public static int fragment_main = 2131492916;
        public static int fragment_manual_ble = 2131492917;
        public static int fragment_manual_list_item = 2131492918;
        public static int fragment_reports = 2131492919;
        public static int fragment_simple = 2131492920;
        public static int fragment_switch_item = 2131492921;
        public static int fragment_text_item = 2131492922;
        public static int fragment_version = 2131492923;
        public static int list_item = 2131492927;
        public static int list_sensor_item = 2131492928;
        public static int splash_screen = 2131493014;
        public static int widget_button = 2131493017;
        public static int widget_drop = 2131493018;
        public static int widget_edit = 2131493019;
        public static int widget_line = 2131493020;
        public static int widget_text = 2131493021;
    }

    public static final class menu {
        private menu() {}

        public static int navdrawer_menu = 2131623936;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ico = 2131689472;
        public static int logo = 2131689473;
    }

    public static final class navigation {
        private navigation() {}

        public static int navigation_data = 2131755008;
        public static int navigation_main = 2131755009;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131886108;
        public static int ble_user_forbid = 2131886110;
        public static int button_application = 2131886117;
        public static int button_apply = 2131886118;
        public static int button_button = 2131886119;
        public static int button_cancel = 2131886120;
        public static int button_close = 2131886121;
        public static int button_confirm = 2131886122;
        public static int button_delete = 2131886123;
        public static int button_device = 2131886124;
        public static int button_ok = 2131886125;
        public static int button_rewrite = 2131886126;
        public static int button_save = 2131886127;
        public static int button_startMission = 2131886128;
        public static int caption_version = 2131886136;
        public static int device_settings_incorrect_settings = 2131886143;
        public static int device_type_bereg = 2131886144;
        public static int device_type_compact = 2131886145;
        public static int device_type_obereg = 2131886146;
        public static int device_type_undefined = 2131886147;
        public static int device_type_unknown = 2131886148;
        public static int dialog_no_templates = 2131886149;
        public static int empty_template_name = 2131886150;
        public static int empty_template_not_found_error = 2131886151;
        public static int error_dateTimeFormat = 2131886153;
        public static int error_error = 2131886154;
        public static int error_exceeding_valueArg = 2131886155;
        public static int error_format = 2131886156;
        public static int error_integer = 2131886158;
        public static int error_isEmpty = 2131886159;
        public static int error_isPastTime = 2131886160;
        public static int error_max_args = 2131886161;
        public static int error_min_args = 2131886162;
        public static int error_mismatch = 2131886163;
        public static int error_noInput = 2131886164;
        public static int error_range_args = 2131886165;
        public static int error_tooLong = 2131886166;
        public static int hint_bad_value = 2131886172;
        public static int input_label_chanel_number = 2131886174;
        public static int input_label_channelSn_high = 2131886175;
        public static int input_label_channelSn_low = 2131886176;
        public static int input_label_channel_high = 2131886177;
        public static int input_label_channel_low = 2131886178;
        public static int input_label_default_timezone = 2131886179;
        public static int input_label_device_serial = 2131886180;
        public static int input_label_device_type = 2131886181;
        public static int input_label_error_flags = 2131886182;
        public static int input_label_first_journal_index = 2131886183;
        public static int input_label_journal_size = 2131886184;
        public static int input_label_journal_volume = 2131886185;
        public static int input_label_last_exceed_index = 2131886186;
        public static int input_label_last_invalid_index = 2131886187;
        public static int input_label_launch_time = 2131886188;
        public static int input_label_measure_period = 2131886189;
        public static int input_label_mission_state = 2131886190;
        public static int input_label_period = 2131886191;
        public static int input_label_power = 2131886192;
        public static int input_label_read_password_hash = 2131886193;
        public static int input_label_reset_count = 2131886194;
        public static int input_label_ring_mode = 2131886195;
        public static int input_label_sensors_channel_num = 2131886196;
        public static int input_label_sensors_current_value = 2131886197;
        public static int input_label_sensors_error_flags = 2131886198;
        public static int input_label_sensors_serial = 2131886199;
        public static int input_label_sensors_type = 2131886200;
        public static int input_label_start_time = 2131886201;
        public static int input_label_time = 2131886202;
        public static int input_label_uptime = 2131886203;
        public static int input_label_version = 2131886204;
        public static int input_label_volume = 2131886205;
        public static int input_label_write_password_hash = 2131886206;
        public static int input_sensor_high_alarm_threshold = 2131886207;
        public static int input_sensor_last_value = 2131886208;
        public static int input_sensor_low_alarm_threshold = 2131886209;
        public static int input_sensor_measure_range = 2131886210;
        public static int input_sensor_serial = 2131886211;
        public static int input_sensor_type = 2131886212;
        public static int journal_out_of = 2131886214;
        public static int label_autoAdvertisementDuration = 2131886215;
        public static int label_autoAdvertisementPeriod = 2131886216;
        public static int label_capacity = 2131886217;
        public static int label_capacityLimit = 2131886218;
        public static int label_capacityLimit_args = 2131886219;
        public static int label_channel_args = 2131886220;
        public static int label_deviceName = 2131886221;
        public static int label_disconnectAdvertisementDuration = 2131886222;
        public static int label_expert_mode = 2131886223;
        public static int label_generate_report = 2131886224;
        public static int label_interval = 2131886225;
        public static int label_label = 2131886226;
        public static int label_logMode = 2131886227;
        public static int label_logOverflow = 2131886228;
        public static int label_missionDuration = 2131886229;
        public static int label_missionEnd = 2131886230;
        public static int label_readPassword = 2131886231;
        public static int label_readPassword_repeat = 2131886232;
        public static int label_report_open = 2131886233;
        public static int label_report_save = 2131886234;
        public static int label_reports_share = 2131886235;
        public static int label_restart_mission = 2131886236;
        public static int label_search_for_registrator = 2131886237;
        public static int label_startDt = 2131886238;
        public static int label_startMode = 2131886239;
        public static int label_template = 2131886240;
        public static int label_text_comment = 2131886241;
        public static int label_text_company = 2131886242;
        public static int label_text_email = 2131886243;
        public static int label_text_partyNumber = 2131886244;
        public static int label_text_phone = 2131886245;
        public static int label_text_post = 2131886246;
        public static int label_text_product = 2131886247;
        public static int label_thresholdHigh = 2131886248;
        public static int label_thresholdLow = 2131886249;
        public static int label_userLabel = 2131886250;
        public static int label_writePassword = 2131886251;
        public static int label_writePassword_repeat = 2131886252;
        public static int mac_list = 2131886269;
        public static int menu_delete = 2131886292;
        public static int menu_enter_name = 2131886293;
        public static int menu_save = 2131886294;
        public static int menu_saveAs = 2131886295;
        public static int menu_select_delete_template = 2131886296;
        public static int menu_select_template_title = 2131886297;
        public static int message_accessDenied = 2131886298;
        public static int message_alreadyExist = 2131886299;
        public static int message_bleBusy = 2131886300;
        public static int message_configChannelsDiff = 2131886301;
        public static int message_error = 2131886302;
        public static int message_innerError = 2131886303;
        public static int message_linkLost = 2131886304;
        public static int message_loggerOfNewVersion = 2131886305;
        public static int message_loggerOfOldVersion = 2131886306;
        public static int message_lowVoltage = 2131886307;
        public static int message_maxStartDt = 2131886308;
        public static int message_missionChannelsDiff = 2131886309;
        public static int message_necessaryVersion = 2131886310;
        public static int message_noData = 2131886311;
        public static int message_noDataToStartMission = 2131886312;
        public static int message_reportDownloadError = 2131886313;
        public static int message_reportDownloaded = 2131886314;
        public static int message_reportDownloading = 2131886315;
        public static int message_reportUtc = 2131886316;
        public static int message_restartMissionDone = 2131886317;
        public static int message_restartingMission = 2131886318;
        public static int message_settingsDone = 2131886319;
        public static int message_thresholdsInvert = 2131886320;
        public static int mission_delayed_start = 2131886321;
        public static int mission_incomplete = 2131886322;
        public static int mission_start_error_clock_not_set = 2131886323;
        public static int mission_start_error_eeprom = 2131886324;
        public static int mission_start_error_journal_size_exceeded = 2131886325;
        public static int mission_start_error_launch_time_exceeded = 2131886326;
        public static int mission_start_error_no_sensors = 2131886327;
        public static int mission_start_error_sensor_has_mission = 2131886328;
        public static int mission_start_error_undefined = 2131886329;
        public static int mission_start_error_unknown_sensor = 2131886330;
        public static int mission_start_incorrect_value = 2131886331;
        public static int mission_template_error = 2131886332;
        public static int no = 2131886397;
        public static int no_ble_permission = 2131886398;
        public static int ok = 2131886400;
        public static int password_dialog_title = 2131886401;
        public static int password_hint = 2131886402;
        public static int password_incorrect_error = 2131886403;
        public static int password_restore_button_text = 2131886404;
        public static int password_restore_hint = 2131886405;
        public static int password_too_long_error = 2131886407;
        public static int password_too_short_error = 2131886408;
        public static int question_delete = 2131886414;
        public static int question_restartMission = 2131886415;
        public static int question_rewrite = 2131886416;
        public static int report = 2131886417;
        public static int reports_no_telegram = 2131886418;
        public static int ring_mode_false = 2131886419;
        public static int ring_mode_true = 2131886420;
        public static int telegram = 2131886429;
        public static int template_already_exist = 2131886430;
        public static int template_empty_delete_error = 2131886431;
        public static int template_not_found = 2131886432;
        public static int title_bleScan = 2131886433;
        public static int title_config = 2131886434;
        public static int title_error = 2131886435;
        public static int title_info = 2131886436;
        public static int title_main = 2131886437;
        public static int title_newMission = 2131886438;
        public static int title_reportUtc = 2131886439;
        public static int title_reports = 2131886440;
        public static int title_restartMission = 2131886441;
        public static int title_selectDate = 2131886442;
        public static int title_selectTime = 2131886443;
        public static int title_simpleMode = 2131886444;
        public static int title_state = 2131886445;
        public static int title_templateName = 2131886446;
        public static int title_version = 2131886447;
        public static int title_warning = 2131886448;
        public static int value_chType_co2 = 2131886451;
        public static int value_chType_discrete = 2131886452;
        public static int value_chType_dustiness1 = 2131886453;
        public static int value_chType_dustiness2 = 2131886454;
        public static int value_chType_humidity = 2131886455;
        public static int value_chType_none = 2131886456;
        public static int value_chType_pressure = 2131886457;
        public static int value_chType_temperature = 2131886458;
        public static int value_chType_unknown = 2131886459;
        public static int value_dtPattern = 2131886460;
        public static int value_logMode_ring = 2131886461;
        public static int value_logMode_single = 2131886462;
        public static int value_mission_clear = 2131886463;
        public static int value_mission_clockError = 2131886464;
        public static int value_mission_countdown = 2131886465;
        public static int value_mission_journalFull = 2131886466;
        public static int value_mission_memoryError = 2131886467;
        public static int value_mission_running = 2131886468;
        public static int value_mission_stoppedByUser = 2131886469;
        public static int value_mission_unknown = 2131886470;
        public static int value_mission_waiting = 2131886471;
        public static int value_mission_watchdog = 2131886472;
        public static int value_noData = 2131886473;
        public static int value_startMode_currentDt = 2131886474;
        public static int value_startMode_dateTime = 2131886475;
        public static int value_startMode_withoutDt = 2131886476;
        public static int value_template_custom = 2131886477;
        public static int value_template_device = 2131886478;
        public static int value_unit_co2 = 2131886479;
        public static int value_unit_day = 2131886480;
        public static int value_unit_discrete = 2131886481;
        public static int value_unit_dustiness1 = 2131886482;
        public static int value_unit_dustiness2 = 2131886483;
        public static int value_unit_hour = 2131886484;
        public static int value_unit_humidity = 2131886485;
        public static int value_unit_none = 2131886486;
        public static int value_unit_pressure = 2131886487;
        public static int value_unit_sec = 2131886488;
        public static int value_unit_temperature = 2131886489;
        public static int value_unit_unknown = 2131886490;
        public static int value_unit_volt = 2131886491;
        public static int value_value = 2131886492;
        public static int yes = 2131886493;
    }

    public static final class style {
        private style() {}

        public static int Theme_Auditor = 2131952205;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int fileprovider = 2132082690;
    }
}
