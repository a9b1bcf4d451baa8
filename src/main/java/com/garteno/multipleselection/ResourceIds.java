/*
 * Holds integer identifiers as static final fields set from literals. Java copies each value into
 * any class reading it at compile time, so a changed value reaches only callers that are
 * recompiled. Names run in ASCII character order and values rise strictly along that order, so no
 * two fields share a value. The class declares no instance members and serves only to group these
 * constants.
 */
package com.garteno.multipleselection;

public final class ResourceIds {

    /**
     * This first field holds the lowest value, and each field below is larger than the one above
     * it.
     */
    public static final int accessibility_action_clickable_span = 2131296288;
    /**
     * The numbered custom-action ids form one unbroken run of 32 values, from 2131296289 for _0 to
     * 2131296320, one apart per line.
     */
    public static final int accessibility_custom_action_0 = 2131296289;
    public static final int accessibility_custom_action_1 = 2131296290;
    public static final int accessibility_custom_action_10 = 2131296291;
    public static final int accessibility_custom_action_11 = 2131296292;
    public static final int accessibility_custom_action_12 = 2131296293;
    public static final int accessibility_custom_action_13 = 2131296294;
    public static final int accessibility_custom_action_14 = 2131296295;
    public static final int accessibility_custom_action_15 = 2131296296;
    public static final int accessibility_custom_action_16 = 2131296297;
    public static final int accessibility_custom_action_17 = 2131296298;
    public static final int accessibility_custom_action_18 = 2131296299;
    public static final int accessibility_custom_action_19 = 2131296300;
    /**
     * _2 comes after _19 because names sort by character, not by number. Its value 2131296301 is
     * twelve above _0, since _1 and _10 through _19 sit between them.
     */
    public static final int accessibility_custom_action_2 = 2131296301;
    public static final int accessibility_custom_action_20 = 2131296302;
    public static final int accessibility_custom_action_21 = 2131296303;
    public static final int accessibility_custom_action_22 = 2131296304;
    public static final int accessibility_custom_action_23 = 2131296305;
    public static final int accessibility_custom_action_24 = 2131296306;
    public static final int accessibility_custom_action_25 = 2131296307;
    public static final int accessibility_custom_action_26 = 2131296308;
    public static final int accessibility_custom_action_27 = 2131296309;
    public static final int accessibility_custom_action_28 = 2131296310;
    public static final int accessibility_custom_action_29 = 2131296311;
    /**
     * In the same way, _3, _30 and _31 all come before _4, which is 2131296315.
     */
    public static final int accessibility_custom_action_3 = 2131296312;
    public static final int accessibility_custom_action_30 = 2131296313;
    public static final int accessibility_custom_action_31 = 2131296314;
    public static final int accessibility_custom_action_4 = 2131296315;
    public static final int accessibility_custom_action_5 = 2131296316;
    public static final int accessibility_custom_action_6 = 2131296317;
    public static final int accessibility_custom_action_7 = 2131296318;
    public static final int accessibility_custom_action_8 = 2131296319;
    public static final int accessibility_custom_action_9 = 2131296320;
    /**
     * The run continues one higher after the custom actions: action_bar is 2131296321, directly
     * after _9 at 2131296320.
     */
    public static final int action_bar = 2131296321;
    public static final int action_bar_activity_content = 2131296322;
    public static final int action_bar_cancel = 2131296323;
    public static final int action_bar_container = 2131296324;
    public static final int action_bar_root = 2131296325;
    public static final int action_bar_spinner = 2131296326;
    public static final int action_bar_subtitle = 2131296327;
    public static final int action_bar_title = 2131296328;
    public static final int action_container = 2131296329;
    public static final int action_context_bar = 2131296330;
    public static final int action_divider = 2131296331;
    /**
     * Steps are not always one: action_divider is 2131296331 and action_image is 2131296333. An id
     * therefore cannot be worked out by counting lines from another.
     */
    public static final int action_image = 2131296333;
    public static final int action_menu_divider = 2131296334;
    public static final int action_menu_presenter = 2131296335;
    public static final int action_mode_bar = 2131296336;
    public static final int action_mode_bar_stub = 2131296337;
    public static final int action_mode_close_button = 2131296338;
    public static final int action_text = 2131296340;
    public static final int actions = 2131296341;
    public static final int activity_chooser_view_content = 2131296342;
    public static final int add = 2131296343;
    public static final int alertTitle = 2131296347;
    public static final int async = 2131296350;
    public static final int blocking = 2131296355;
    public static final int bottom = 2131296358;
    /**
     * bottom is 2131296358 and buttonPanel is 2131296426, a gap of 68, so neighbouring names can
     * be far apart in value.
     */
    public static final int buttonPanel = 2131296426;
    public static final int check = 2131296446;
    public static final int checkbox = 2131296449;
    public static final int checked = 2131296450;
    public static final int chronometer = 2131296452;
    public static final int content = 2131296468;
    public static final int contentPanel = 2131296469;
    public static final int custom = 2131296478;
    public static final int customPanel = 2131296479;
    public static final int decor_content_parent = 2131296481;
    public static final int default_activity_button = 2131296482;
    public static final int dialog_button = 2131296497;
    public static final int edit_clear_view = 2131296524;
    public static final int edit_query = 2131296525;
    public static final int end = 2131296548;
    public static final int expand_activities_button = 2131296555;
    public static final int expanded_menu = 2131296556;
    public static final int explorer_fragment = 2131296557;
    public static final int file_explorer_path = 2131296560;
    public static final int file_icon = 2131296561;
    public static final int file_name = 2131296562;
    public static final int file_size = 2131296563;
    public static final int file_time = 2131296564;
    public static final int forever = 2131296591;
    public static final int glide_custom_view_target_tag = 2131296635;
    public static final int group_divider = 2131296648;
    public static final int home = 2131296655;
    public static final int icon = 2131296667;
    public static final int icon_group = 2131296669;
    public static final int image = 2131296696;
    public static final int imv_search = 2131296772;
    public static final int info = 2131296797;
    public static final int italic = 2131296800;
    public static final int left = 2131296856;
    public static final int line1 = 2131296860;
    public static final int line3 = 2131296862;
    /**
     * listMode comes before list_item because an uppercase M sorts ahead of the underscore in
     * ASCII.
     */
    public static final int listMode = 2131296864;
    public static final int list_item = 2131296869;
    public static final int menuSave = 2131296910;
    public static final int menuSearch = 2131296911;
    public static final int menuSort = 2131296912;
    public static final int message = 2131296966;
    /**
     * message is 2131296966 and multiple_selection_toolbar is 2131297006, forty higher.
     */
    public static final int multiple_selection_toolbar = 2131297006;
    public static final int multiply = 2131297007;
    public static final int none = 2131297015;
    public static final int normal = 2131297016;
    public static final int notification_background = 2131297017;
    public static final int notification_main_column = 2131297018;
    public static final int notification_main_column_container = 2131297019;
    public static final int off = 2131297021;
    public static final int on = 2131297022;
    public static final int parentPanel = 2131297036;
    public static final int progress_circular = 2131297053;
    public static final int progress_horizontal = 2131297056;
    public static final int radio = 2131297082;
    public static final int right = 2131297121;
    public static final int right_icon = 2131297122;
    public static final int right_side = 2131297123;
    public static final int screen = 2131297149;
    public static final int scrollIndicatorDown = 2131297151;
    public static final int scrollIndicatorUp = 2131297152;
    public static final int scrollView = 2131297153;
    public static final int search_badge = 2131297157;
    public static final int search_bar = 2131297158;
    public static final int search_button = 2131297159;
    public static final int search_close_btn = 2131297160;
    public static final int search_edit_frame = 2131297161;
    public static final int search_go_btn = 2131297162;
    public static final int search_mag_icon = 2131297163;
    public static final int search_plate = 2131297164;
    /**
     * The search_ ids run one apart up to search_plate at 2131297164, then jump by 14 to
     * search_src_text.
     */
    public static final int search_src_text = 2131297178;
    public static final int search_voice_btn = 2131297180;
    public static final int select_dialog_listview = 2131297185;
    public static final int shortcut = 2131297192;
    public static final int spacer = 2131297216;
    public static final int split_action_bar = 2131297219;
    public static final int src_atop = 2131297224;
    public static final int src_in = 2131297225;
    public static final int src_over = 2131297226;
    public static final int start = 2131297228;
    public static final int submenuarrow = 2131297230;
    public static final int submit_area = 2131297231;
    public static final int tabMode = 2131297240;
    public static final int tag_accessibility_actions = 2131297251;
    public static final int tag_accessibility_clickable_spans = 2131297252;
    public static final int tag_accessibility_heading = 2131297253;
    public static final int tag_accessibility_pane_title = 2131297254;
    /**
     * 2131297255 is skipped between tag_accessibility_pane_title and tag_screen_reader_focusable.
     */
    public static final int tag_screen_reader_focusable = 2131297256;
    public static final int tag_transition_group = 2131297257;
    public static final int tag_unhandled_key_event_manager = 2131297258;
    public static final int tag_unhandled_key_listeners = 2131297259;
    /**
     * text2 follows text because the shorter name sorts first, and it comes before
     * textSpacerNoButtons because the digit 2 sorts ahead of uppercase S.
     */
    public static final int text = 2131297314;
    public static final int text2 = 2131297315;
    public static final int textSpacerNoButtons = 2131297316;
    public static final int textSpacerNoTitle = 2131297317;
    public static final int time = 2131297327;
    public static final int title = 2131297329;
    /**
     * titleDividerNoCustom comes before title_template because uppercase letters sort ahead of the
     * underscore.
     */
    public static final int titleDividerNoCustom = 2131297330;
    public static final int title_template = 2131297332;
    public static final int top = 2131297342;
    public static final int topPanel = 2131297343;
    public static final int tv_cancel = 2131297375;
    public static final int tv_ok = 2131297445;
    public static final int tv_permission_content = 2131297468;
    public static final int tv_permission_title = 2131297471;
    /**
     * unchecked is 2131297523, 52 above tv_permission_title at 2131297471.
     */
    public static final int unchecked = 2131297523;
    public static final int uniform = 2131297524;
    public static final int up = 2131297526;
    public static final int vg_search_active = 2131297651;
    /**
     * This last field holds the highest value. It is 1450 above the first, far more than the 168
     * fields here, because values are skipped throughout.
     */
    public static final int wrap_content = 2131297738;
}
