package kr.co.dordanor.onairvrapp.ovr;

public final class R {
  private R() {}

  public static final class style {
    private style() {}

    public static final int BaseUnityTheme = 0x7f050000;
    /**  Base app theme Controls window mode (fullscreen/translucent), enabling or
         disabling the splash screen based on its parent theme, added in
         UnityThemeSelector Derived from: BaseUnityTheme
             Parent: BaseUnityTheme
     */
    public static final int UnityThemeSelector = 0x7f050001;
    /**  Same as UnityThemeSelector
    Derived from: BaseUnityTheme
         Parent: BaseUnityTheme
     */
    public static final int UnityThemeSelector_Translucent = 0x7f050002;
  }

  public static final class color {
    private color() {}

    public static final int staticSplashScreenBackgroundColor = 0x7f010000;
  }

  public static final class id {
    private id() {}

    public static final int unitySurfaceView = 0x7f020000;
  }

  public static final class xml {
    private xml() {}

    public static final int network_sec_config = 0x7f060000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int app_icon = 0x7f030000;
    public static final int app_icon_round = 0x7f030001;
  }

  public static final class string {
    private string() {}

    /**  Text for landscape freeform window orientation option in the Android developer options menu
     */
    public static final int FreeformWindowOrientation_landscape = 0x7f040000;
    /**  Text for portrait freeform window orientation option in the Android developer options menu
     */
    public static final int FreeformWindowOrientation_portrait = 0x7f040001;
    /**  Text for maximize freeform window size option in the Android developer options menu
     */
    public static final int FreeformWindowSize_maximize = 0x7f040002;
    /**  Text for phone-sized freeform window size option in the Android developer options menu
     */
    public static final int FreeformWindowSize_phone = 0x7f040003;
    /**  Text for tablet-sized freeform window size option in the Android developer options menu
     */
    public static final int FreeformWindowSize_tablet = 0x7f040004;
    public static final int app_name = 0x7f040005;
    public static final int game_view_content_description = 0x7f040006;
  }
}
