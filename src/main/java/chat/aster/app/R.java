package chat.aster.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int aster_accent = 0x7f06001d;
    public static int ic_launcher_background = 0x7f06003a;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f080061;
    public static int ic_launcher_monochrome = 0x7f080062;
    public static int ic_stat_aster = 0x7f080063;
    public static int splash = 0x7f080072;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0c001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001c;
    public static int custom_url_scheme = 0x7f0e0025;
    public static int package_name = 0x7f0e003c;
    public static int site_close = 0x7f0e003e;
    public static int site_err_engine = 0x7f0e003f;
    public static int site_err_engine_t = 0x7f0e0040;
    public static int site_err_method = 0x7f0e0041;
    public static int site_err_method_t = 0x7f0e0042;
    public static int site_err_offline = 0x7f0e0043;
    public static int site_err_offline_t = 0x7f0e0044;
    public static int site_err_redirect = 0x7f0e0045;
    public static int site_err_redirect_t = 0x7f0e0046;
    public static int site_err_sandbox = 0x7f0e0047;
    public static int site_err_sandbox_t = 0x7f0e0048;
    public static int site_err_ticket = 0x7f0e0049;
    public static int site_err_ticket_t = 0x7f0e004a;
    public static int site_err_upstream = 0x7f0e004b;
    public static int site_err_upstream_t = 0x7f0e004c;
    public static int site_err_webview = 0x7f0e004d;
    public static int site_err_webview_t = 0x7f0e004e;
    public static int site_forget = 0x7f0e004f;
    public static int site_new_owner = 0x7f0e0050;
    public static int site_opening = 0x7f0e0051;
    public static int site_remember = 0x7f0e0052;
    public static int site_testnet = 0x7f0e0053;
    public static int title_activity_main = 0x7f0e0055;
    public static int ygg_shortcut_long = 0x7f0e0056;
    public static int ygg_shortcut_short = 0x7f0e0057;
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
    public static int network_security_config = 0x7f110004;
  }
}
