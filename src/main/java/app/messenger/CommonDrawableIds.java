/*
 * Declares named int id constants as static final fields of one final class, so other code can
 * refer to each id by name instead of by its number.
 */
package app.messenger;

public final class CommonDrawableIds {
  /**
   * This field has no initializer and is assigned in the static block below, so unlike the others
   * it is not a compile-time constant: callers read it at run time instead of having the number
   * copied into their own class files.
   */
  public static final int common_full_open_on_phone;
  public static final int common_google_signin_btn_icon_dark = 2131231007;
  public static final int common_google_signin_btn_icon_dark_focused = 2131231008;
  public static final int common_google_signin_btn_icon_dark_normal = 2131231009;
  public static final int common_google_signin_btn_icon_dark_normal_background = 2131231010;
  public static final int common_google_signin_btn_icon_disabled = 2131231011;
  public static final int common_google_signin_btn_icon_light = 2131231012;
  public static final int common_google_signin_btn_icon_light_focused = 2131231013;
  public static final int common_google_signin_btn_icon_light_normal = 2131231014;
  public static final int common_google_signin_btn_icon_light_normal_background = 2131231015;
  public static final int common_google_signin_btn_text_dark = 2131231016;
  public static final int common_google_signin_btn_text_dark_focused = 2131231017;
  public static final int common_google_signin_btn_text_dark_normal = 2131231018;
  public static final int common_google_signin_btn_text_dark_normal_background = 2131231019;
  public static final int common_google_signin_btn_text_disabled = 2131231020;
  public static final int common_google_signin_btn_text_light = 2131231021;
  public static final int common_google_signin_btn_text_light_focused = 2131231022;
  public static final int common_google_signin_btn_text_light_normal = 2131231023;
  public static final int common_google_signin_btn_text_light_normal_background = 2131231024;
  public static final int googleg_disabled_color_18 = 2131231183;
  public static final int googleg_standard_color_18 = 2131231184;

  static {
    common_full_open_on_phone = 2131231006;
  }
}
