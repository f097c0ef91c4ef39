package com.android.volley;

public final class R {
  private R() { }

  public static final class string {
      private string() { }

    public static final int generic_error = 2131689562;
    public static final int generic_server_down = 2131689563;
    public static final int generic_server_timeout = 2131689564;
    public static final int parsing_failed = 2131689589;
    public static final int no_network_connection = 2131689587;
    public static final int no_internet = 2131689586;
    public static final int auth_failed = 2131689506;
  }

  public static final class dimen {
      private dimen() { }

    public static final int photo_crop_stroke_width = 2131165394;
    public static final int photo_crop_width = 2131165395;
    public static final int photo_preview_size = 2131165396;
  }

  public static final class color {
      private color() { }

    public static final int photo_crop_dim_color = 2131099773;
    public static final int photo_crop_highlight_color = 2131099774;
    public static final int solid_black = 2131099790;
  }
}
