/*
 * Holds named int constants in a nested Attr class and has no logic. The value of none matches
 * CommonRes.IdRes.none.
 */
package garvilin.com.ads;

public final class AttrRes {

  public static final class Attr {

    public static final int adView = 2131689674;

    public static final int adViewParent = 2131689673;

    public static final int adjust_height = 2131689531;

    public static final int adjust_width = 2131689532;

    public static final int auto = 2131689510;

    public static final int dark = 2131689541;

    public static final int icon_only = 2131689538;

    public static final int light = 2131689542;

    public static final int none = 2131689493;

    public static final int standard = 2131689539;

    public static final int wide = 2131689540;
  }
}
