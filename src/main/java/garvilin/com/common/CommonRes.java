/*
 * Groups named int constants into IdRes and StringRes. RateDialog passes the StringRes values to
 * Android calls that take string resource ids.
 */
package garvilin.com.common;

public final class CommonRes {

  /**
   * Plain int constants. Nothing in this class checks or maps them.
   */
  public static final class IdRes {

    public static final int action0 = 2131689652;

    public static final int action_bar = 2131689580;

    public static final int action_bar_activity_content = 2131689472;

    public static final int action_bar_container = 2131689579;

    public static final int action_bar_root = 2131689575;

    public static final int action_bar_spinner = 2131689473;

    public static final int action_bar_subtitle = 2131689546;

    public static final int action_bar_title = 2131689545;

    public static final int action_container = 2131689649;

    public static final int action_context_bar = 2131689581;

    public static final int action_divider = 2131689656;

    public static final int action_image = 2131689650;

    public static final int action_menu_divider = 2131689474;

    public static final int action_menu_presenter = 2131689475;

    public static final int action_mode_bar = 2131689577;

    public static final int action_mode_bar_stub = 2131689576;

    public static final int action_mode_close_button = 2131689547;

    public static final int action_text = 2131689651;

    public static final int actions = 2131689665;

    public static final int activity_chooser_view_content = 2131689548;

    public static final int add = 2131689503;

    public static final int alertTitle = 2131689568;

    public static final int always = 2131689533;

    public static final int beginning = 2131689529;

    public static final int bottom = 2131689511;

    public static final int buttonPanel = 2131689555;

    public static final int cancel_action = 2131689653;

    public static final int checkbox = 2131689571;

    public static final int chronometer = 2131689661;

    public static final int collapseActionView = 2131689534;

    public static final int common_toolbar = 2131689595;

    public static final int contentPanel = 2131689558;

    public static final int custom = 2131689565;

    public static final int customPanel = 2131689564;

    public static final int decor_content_parent = 2131689578;

    public static final int default_activity_button = 2131689551;

    public static final int disableHome = 2131689491;

    public static final int edit_query = 2131689582;

    public static final int end = 2131689515;

    public static final int end_padder = 2131689671;

    public static final int expand_activities_button = 2131689549;

    public static final int expanded_menu = 2131689570;

    public static final int home = 2131689476;

    public static final int homeAsUp = 2131689492;

    public static final int icon = 2131689553;

    public static final int icon_group = 2131689666;

    public static final int ifRoom = 2131689535;

    public static final int image = 2131689550;

    public static final int info = 2131689662;

    public static final int line1 = 2131689667;

    public static final int line3 = 2131689669;

    public static final int listMode = 2131689488;

    public static final int list_item = 2131689552;

    public static final int media_actions = 2131689655;

    public static final int middle = 2131689530;

    public static final int multiply = 2131689504;

    public static final int never = 2131689536;

    public static final int none = 2131689493;

    public static final int normal = 2131689489;

    public static final int notification_background = 2131689664;

    public static final int notification_main_column = 2131689658;

    public static final int notification_main_column_container = 2131689657;

    public static final int parentPanel = 2131689557;

    public static final int progress_circular = 2131689479;

    public static final int progress_horizontal = 2131689480;

    public static final int radio = 2131689573;

    public static final int right_icon = 2131689663;

    public static final int right_side = 2131689659;

    public static final int screen = 2131689505;

    public static final int scrollIndicatorDown = 2131689563;

    public static final int scrollIndicatorUp = 2131689559;

    public static final int scrollView = 2131689560;

    public static final int search_badge = 2131689584;

    public static final int search_bar = 2131689583;

    public static final int search_button = 2131689585;

    public static final int search_close_btn = 2131689590;

    public static final int search_edit_frame = 2131689586;

    public static final int search_go_btn = 2131689592;

    public static final int search_mag_icon = 2131689587;

    public static final int search_plate = 2131689588;

    public static final int search_src_text = 2131689589;

    public static final int search_voice_btn = 2131689593;

    public static final int select_dialog_listview = 2131689594;

    public static final int shortcut = 2131689572;

    public static final int showCustom = 2131689494;

    public static final int showHome = 2131689495;

    public static final int showTitle = 2131689496;

    public static final int spacer = 2131689556;

    public static final int split_action_bar = 2131689481;

    public static final int src_atop = 2131689506;

    public static final int src_in = 2131689507;

    public static final int src_over = 2131689508;

    public static final int status_bar_latest_event_content = 2131689654;

    public static final int submenuarrow = 2131689574;

    public static final int submit_area = 2131689591;

    public static final int tabMode = 2131689490;

    public static final int text = 2131689670;

    public static final int text2 = 2131689668;

    public static final int textSpacerNoButtons = 2131689562;

    public static final int textSpacerNoTitle = 2131689561;

    public static final int time = 2131689660;

    public static final int title = 2131689554;

    public static final int titleDividerNoCustom = 2131689569;

    public static final int title_template = 2131689567;

    public static final int top = 2131689520;

    public static final int topPanel = 2131689566;

    public static final int up = 2131689486;

    public static final int useLogo = 2131689497;

    public static final int withText = 2131689537;

    public static final int wrap_content = 2131689509;
  }

  /**
   * Each value used through getString, setMessage or setNegativeButton must resolve to a string
   * resource in the running app, or the lookup fails.
   */
  public static final class StringRes {

    public static final int abc_action_bar_home_description = 2131230720;

    public static final int abc_action_bar_home_description_format = 2131230721;

    public static final int abc_action_bar_home_subtitle_description_format = 2131230722;

    public static final int abc_action_bar_up_description = 2131230723;

    public static final int abc_action_menu_overflow_description = 2131230724;

    public static final int abc_action_mode_done = 2131230725;

    public static final int abc_activity_chooser_view_see_all = 2131230726;

    public static final int abc_activitychooserview_choose_application = 2131230727;

    public static final int abc_capital_off = 2131230728;

    public static final int abc_capital_on = 2131230729;

    public static final int abc_font_family_body_1_material = 2131230838;

    public static final int abc_font_family_body_2_material = 2131230839;

    public static final int abc_font_family_button_material = 2131230840;

    public static final int abc_font_family_caption_material = 2131230841;

    public static final int abc_font_family_display_1_material = 2131230842;

    public static final int abc_font_family_display_2_material = 2131230843;

    public static final int abc_font_family_display_3_material = 2131230844;

    public static final int abc_font_family_display_4_material = 2131230845;

    public static final int abc_font_family_headline_material = 2131230846;

    public static final int abc_font_family_menu_material = 2131230847;

    public static final int abc_font_family_subhead_material = 2131230848;

    public static final int abc_font_family_title_material = 2131230849;

    public static final int abc_search_hint = 2131230730;

    public static final int abc_searchview_description_clear = 2131230731;

    public static final int abc_searchview_description_query = 2131230732;

    public static final int abc_searchview_description_search = 2131230733;

    public static final int abc_searchview_description_submit = 2131230734;

    public static final int abc_searchview_description_voice = 2131230735;

    public static final int abc_shareactionprovider_share_with = 2131230736;

    public static final int abc_shareactionprovider_share_with_application = 2131230737;

    public static final int abc_toolbar_collapse_description = 2131230738;

    public static final int buy_utils_dlg_msg = 2131230769;

    public static final int buy_utils_dlg_title = 2131230770;

    /**
     * Used as the label of the dismiss-only button in the rate prompt.
     */
    public static final int later = 2131230792;

    public static final int no_thanks = 2131230801;

    /**
     * RateDialog passes this string to String.format with the app name as the single argument.
     */
    public static final int rate_dialog_title = 2131230811;

    public static final int rate_message = 2131230813;

    public static final int rate_now = 2131230814;

    public static final int search_menu_title = 2131230764;

    public static final int status_bar_notification_info_overflow = 2131230765;
  }
}
