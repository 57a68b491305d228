package kr.co.dordanor.onairvrapp.ovr;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kr.co.dordanor.onairvrapp.ovr";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 202409241;
  public static final String VERSION_NAME = "3.1.3";
}
