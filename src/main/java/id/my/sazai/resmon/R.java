package id.my.sazai.resmon;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int bg = 0x7f010000;
  }
  public static final class drawable {
    private drawable() {}
    public static int ic_stat_resmon = 0x7f020000;
  }
  public static final class id {
    private id() {}
    public static int nv_line1 = 0x7f030000;
    public static int nv_line2 = 0x7f030001;
  }
  public static final class layout {
    private layout() {}
    public static int notification_live = 0x7f040000;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f050000;
  }
  public static final class string {
    private string() {}

    public static int app_name = 0x7f060000;
  }
  public static final class style {
    private style() {}

    public static int Theme_ResMon = 0x7f070000;
  }
}
