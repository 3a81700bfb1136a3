package com.eltenor.app;

/** Minimal resource IDs referenced from Java */
public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static int web = 0x7f0801cb;
    public static int nav = 0x7f080110;
    public static int progress = 0x7f080141;
    public static int swipe = 0x7f080188;
    public static int offline = 0x7f080120;
    public static int retry = 0x7f080148;

    // Bottom navigation tabs
    public static int tab_ai = 0x7f08018a;
    public static int tab_map = 0x7f08018c;
    public static int tab_profile = 0x7f08018d;
    public static int tab_trips = 0x7f08018e;
    public static int tab_home = 0x7f08018b;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
  }

  public static final class string {
    private string() {}

    public static int offline_title = 0x7f10009c;
    public static int offline_body = 0x7f10009b;
    public static int retry = 0x7f1000a2;
    public static int app_name = 0x7f10001c;

    // Bottom navigation labels
    public static int tab_ai = 0x7f1000aa;
    public static int tab_map = 0x7f1000ac;
    public static int tab_profile = 0x7f1000ad;
    public static int tab_trips = 0x7f1000ae;
    public static int tab_home = 0x7f1000ab;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_home = 0x7f070091;

    public static int ic_map = 0x7f070098;

    public static int ic_spark = 0x7f07009e;

    public static int ic_ticket = 0x7f07009f;

    public static int ic_user = 0x7f0700a0;

    public static int ic_launcher_foreground = 0x7f070093;

    public static int ic_logo = 0x7f070094;

    public static int splash_icon = 0x7f0700eb;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
  }

  public static final class menu {
    private menu() {}

    // Bottom navigation menu
    public static int bottom_nav = 0x7f0d0000;
  }

  public static final class style {
    private style() {}

    public static int IG_NavIndicator = 0x7f110129;

    public static int Theme_IranGard = 0x7f11022f;
    public static int Theme_IranGard_Splash = 0x7f110230;
  }

  public static final class color {
    private color() {}

    public static int lapis = 0x7f050067;
    public static int gold = 0x7f050060;
    public static int gold_l = 0x7f050061;
    public static int firuzeh = 0x7f05005b;
    public static int firuzeh_d = 0x7f05005c;
    public static int firuzeh_l = 0x7f05005d;
    public static int ink = 0x7f050064;
    public static int ink3 = 0x7f050065;
    public static int ivory = 0x7f050066;
    public static int paper = 0x7f0502f9;
    public static int nav_item = 0x7f0502f6;
  }
}
