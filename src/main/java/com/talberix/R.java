package com.talberix;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int brand_background = 0x7f050021;
    public static int ic_launcher_background = 0x7f050038;
    public static int splash_background = 0x7f050055;
  }

  public static final class drawable {
    private drawable() {}

    public static int rn_edit_text_material = 0x7f070071;
    public static int splash_logo = 0x7f070072;
    public static int splash_screen = 0x7f070073;
    public static int src_assets_apps_amazon = 0x7f070074;
    public static int src_assets_apps_chatgpt = 0x7f070075;
    public static int src_assets_apps_facebook = 0x7f070076;
    public static int src_assets_apps_google = 0x7f070077;
    public static int src_assets_apps_instagram = 0x7f070078;
    public static int src_assets_apps_playstore = 0x7f070079;
    public static int src_assets_apps_reddit = 0x7f07007a;
    public static int src_assets_apps_telegram = 0x7f07007b;
    public static int src_assets_apps_tiktok = 0x7f07007c;
    public static int src_assets_apps_whatsapp = 0x7f07007d;
    public static int src_assets_apps_x = 0x7f07007e;
    public static int src_assets_apps_youtube = 0x7f07007f;
    public static int src_assets_faysovpnlogomaster = 0x7f070080;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f090004;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_foreground = 0x7f0c0001;
    public static int ic_launcher_round = 0x7f0c0002;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 0x7f0d0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001d;
    public static int notification_channel_messages = 0x7f0e0052;
    public static int react_native_dev_server_ip = 0x7f0e0055;
    public static int share_chooser_title = 0x7f0e0059;
    public static int share_message = 0x7f0e005a;
    public static int share_subject = 0x7f0e005b;
    public static int vpn_error_config_load_failed = 0x7f0e0069;
    public static int vpn_error_config_missing = 0x7f0e006a;
    public static int vpn_error_device_not_authorized = 0x7f0e006b;
    public static int vpn_error_dns_failed = 0x7f0e006c;
    public static int vpn_error_no_network = 0x7f0e006d;
    public static int vpn_error_server_timed_out = 0x7f0e006e;
    public static int vpn_error_server_unreachable = 0x7f0e006f;
    public static int vpn_error_start_failed = 0x7f0e0070;
    public static int vpn_error_tls_failed = 0x7f0e0071;
    public static int vpn_permission_open_app = 0x7f0e0072;
    public static int vpn_permission_required = 0x7f0e0073;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0f0007;
    public static int SplashTheme = 0x7f0f00c6;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f110000;
  }
}
