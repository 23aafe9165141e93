package ai.galvelin.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f060048;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f08007a;

    public static int ic_launcher_foreground = 0x7f08007b;

    public static int splash = 0x7f08008a;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0c001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_background = 0x7f0d0001;

    public static int ic_launcher_foreground = 0x7f0d0002;

    public static int ic_launcher_round = 0x7f0d0003;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001e;

    public static int custom_url_scheme = 0x7f0e003a;

    public static int package_name = 0x7f0e004a;

    public static int title_activity_main = 0x7f0e004d;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0f0005;

    public static int AppTheme_NoActionBar = 0x7f0f0006;

    public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f110000;

    public static int config = 0x7f110001;

    public static int data_extraction_rules = 0x7f110002;

    public static int file_paths = 0x7f110003;

    public static int network_security_config = 0x7f110005;
  }
}
