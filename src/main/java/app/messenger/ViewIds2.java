/*
 * Holds named int constants in a final class that cannot be subclassed. The fields are listed in
 * ASCII order of their names, and their values rise strictly in the same order, so no two fields
 * share a value. Most are compile-time constants set where declared; nine are blank finals that
 * the static block at the end assigns. Nothing here computes or changes them after class
 * initialization.
 */
package app.messenger;

public final class ViewIds2
{
    /**
     * A field with a constant initializer is a compile-time constant, so the compiler copies its
     * number into every class that uses it. After a value here changes, each user must be
     * recompiled or it keeps the old number. Such fields may also serve as switch case labels.
     */
    public static final int action_bar = 2131296321;
    public static final int action_bar_activity_content = 2131296322;
    /**
     * Values are not contiguous: 2131296323 is skipped between action_bar_activity_content
     * (2131296322) and this field. A neighbour's value can't be found by adding 1 to another
     * field.
     */
    public static final int action_bar_container = 2131296324;
    public static final int action_bar_root = 2131296325;
    public static final int action_bar_spinner = 2131296326;
    public static final int action_bar_subtitle = 2131296327;
    public static final int action_bar_title = 2131296328;
    public static final int action_container = 2131296329;
    public static final int action_context_bar = 2131296330;
    public static final int action_divider = 2131296331;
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
    public static final int auto = 2131296351;
    public static final int blocking = 2131296355;
    public static final int bottom = 2131296358;
    public static final int buttonPanel = 2131296426;
    public static final int center = 2131296431;
    public static final int checkbox = 2131296449;
    public static final int chronometer = 2131296452;
    public static final int container = 2131296467;
    public static final int content = 2131296468;
    public static final int contentPanel = 2131296469;
    public static final int coordinator = 2131296470;
    public static final int custom = 2131296478;
    public static final int customPanel = 2131296479;
    public static final int decor_content_parent = 2131296481;
    public static final int default_activity_button = 2131296482;
    public static final int design_bottom_sheet = 2131296491;
    public static final int design_menu_item_action_area = 2131296492;
    /**
     * Unlike its neighbours, this field has no initializer. It is a blank final assigned by the
     * static block, so it is not a compile-time constant. Users read it at run time instead of
     * having the number copied in, and it cannot be a switch case label. The compiler requires
     * exactly one assignment in the static block.
     */
    public static final int design_menu_item_action_area_stub;
    /**
     * Same blank-final form as the field above. The static block sets it to 2131296494, just below
     * design_navigation_view (2131296495).
     */
    public static final int design_menu_item_text;
    public static final int design_navigation_view = 2131296495;
    public static final int edit_query = 2131296525;
    public static final int end = 2131296548;
    public static final int expand_activities_button = 2131296555;
    public static final int expanded_menu = 2131296556;
    public static final int fill = 2131296565;
    public static final int filled = 2131296568;
    public static final int fixed = 2131296570;
    public static final int forever = 2131296591;
    public static final int ghost_view = 2131296634;
    public static final int group_divider = 2131296648;
    public static final int home = 2131296655;
    public static final int icon = 2131296667;
    public static final int icon_group = 2131296669;
    public static final int image = 2131296696;
    public static final int info = 2131296797;
    public static final int italic = 2131296800;
    public static final int item_touch_helper_previous_elevation = 2131296806;
    public static final int labeled = 2131296853;
    public static final int largeLabel = 2131296854;
    public static final int left = 2131296856;
    public static final int line1 = 2131296860;
    public static final int line3 = 2131296862;
    public static final int listMode = 2131296864;
    public static final int list_item = 2131296869;
    public static final int masked = 2131296908;
    public static final int message = 2131296966;
    public static final int mini = 2131296968;
    /**
     * Another blank-final pair. The static block gives them 2131297004 and 2131297005, which fall
     * between mini (2131296968) and multiply (2131297007) and keep the strictly rising order.
     */
    public static final int mtrl_child_content_container;
    public static final int mtrl_internal_children_alpha_tag;
    public static final int multiply = 2131297007;
    public static final int navigation_header_container = 2131297011;
    public static final int none = 2131297015;
    public static final int normal = 2131297016;
    public static final int notification_background = 2131297017;
    public static final int notification_main_column = 2131297018;
    public static final int notification_main_column_container = 2131297019;
    public static final int outline = 2131297028;
    public static final int parallax = 2131297034;
    public static final int parentPanel = 2131297036;
    /**
     * parentPanel sorts before parent_matrix because uppercase 'P' precedes '_' in ASCII, and
     * their values follow suit (2131297036 then 2131297037).
     */
    public static final int parent_matrix = 2131297037;
    public static final int pin = 2131297043;
    public static final int progress_circular = 2131297053;
    public static final int progress_horizontal = 2131297056;
    public static final int radio = 2131297082;
    public static final int right = 2131297121;
    public static final int right_icon = 2131297122;
    public static final int right_side = 2131297123;
    public static final int save_image_matrix = 2131297146;
    public static final int save_non_transition_alpha = 2131297147;
    public static final int save_scale_type = 2131297148;
    public static final int screen = 2131297149;
    public static final int scrollIndicatorDown = 2131297151;
    public static final int scrollIndicatorUp = 2131297152;
    public static final int scrollView = 2131297153;
    public static final int scrollable = 2131297155;
    public static final int search_badge = 2131297157;
    public static final int search_bar = 2131297158;
    public static final int search_button = 2131297159;
    public static final int search_close_btn = 2131297160;
    public static final int search_edit_frame = 2131297161;
    public static final int search_go_btn = 2131297162;
    public static final int search_mag_icon = 2131297163;
    public static final int search_plate = 2131297164;
    public static final int search_src_text = 2131297178;
    public static final int search_voice_btn = 2131297180;
    public static final int select_dialog_listview = 2131297185;
    public static final int selected = 2131297186;
    public static final int shortcut = 2131297192;
    public static final int smallLabel = 2131297200;
    /**
     * Blank finals again, assigned 2131297201 and 2131297202 just after smallLabel (2131297200)
     * and before spacer (2131297216). Like the others, they cannot serve as case labels.
     */
    public static final int snackbar_action;
    public static final int snackbar_text;
    public static final int spacer = 2131297216;
    public static final int split_action_bar = 2131297219;
    public static final int src_atop = 2131297224;
    public static final int src_in = 2131297225;
    public static final int src_over = 2131297226;
    public static final int start = 2131297228;
    public static final int stretch = 2131297229;
    public static final int submenuarrow = 2131297230;
    public static final int submit_area = 2131297231;
    public static final int tabMode = 2131297240;
    public static final int tag_transition_group = 2131297257;
    public static final int tag_unhandled_key_event_manager = 2131297258;
    public static final int tag_unhandled_key_listeners = 2131297259;
    public static final int text = 2131297314;
    public static final int text2 = 2131297315;
    public static final int textSpacerNoButtons = 2131297316;
    public static final int textSpacerNoTitle = 2131297317;
    public static final int text_input_password_toggle = 2131297322;
    /**
     * The last three blank finals take 2131297323 to 2131297325 from the static block. They fill
     * the run between text_input_password_toggle (2131297322) and time (2131297327).
     */
    public static final int textinput_counter;
    public static final int textinput_error;
    public static final int textinput_helper_text;
    public static final int time = 2131297327;
    public static final int title = 2131297329;
    public static final int titleDividerNoCustom = 2131297330;
    public static final int title_template = 2131297332;
    public static final int top = 2131297342;
    public static final int topPanel = 2131297343;
    public static final int touch_outside = 2131297345;
    public static final int transition_current_scene = 2131297346;
    public static final int transition_layout_save = 2131297347;
    public static final int transition_position = 2131297348;
    public static final int transition_scene_layoutid_cache = 2131297349;
    public static final int transition_transform = 2131297350;
    public static final int uniform = 2131297524;
    public static final int unlabeled = 2131297525;
    public static final int up = 2131297526;
    public static final int view_offset_helper = 2131297688;
    public static final int visible = 2131297691;
    /**
     * The largest value, 2131297738, is still below Integer.MAX_VALUE (2147483647), so every value
     * here is a positive int.
     */
    public static final int wrap_content = 2131297738;

    /**
     * Runs once, when the class is initialized, and must assign every blank final exactly once; a
     * missing or repeated assignment is a compile error.
     */
    static
    {
        // The order of these assignments does not affect the results, since no value here reads
        // another field. It follows the declaration order above.
        design_menu_item_action_area_stub = 2131296493;
        design_menu_item_text = 2131296494;
        mtrl_child_content_container = 2131297004;
        mtrl_internal_children_alpha_tag = 2131297005;
        snackbar_action = 2131297201;
        snackbar_text = 2131297202;
        textinput_counter = 2131297323;
        textinput_error = 2131297324;
        textinput_helper_text = 2131297325;
    }
}
