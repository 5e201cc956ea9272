package com.evsania.push;

public final class R {
  public static final class attr {
    public static final int circleCrop = 0x7f0100ad;
    public static final int imageAspectRatio = 0x7f0100ac;
    public static final int imageAspectRatioAdjust = 0x7f0100ab;
  }
  public static final class drawable {
    public static final int ic_launcher = 0x7f020079;
  }
  public static final class id {
    public static final int adjust_height = 0x7f0a001d;
    public static final int adjust_width = 0x7f0a001e;
    public static final int none = 0x7f0a000e;
  }
  public static final class integer {
    public static final int google_play_services_version = 0x7f0b0003;
  }
  public static final class layout {
    public static final int main = 0x7f03001f;
  }
  public static final class string {
    public static final int app_name = 0x7f050058;
    public static final int common_google_play_services_unknown_issue = 0x7f05001b;
    public static final int hello = 0x7f0500a5;
  }
  public static final class styleable {
    public static final int[] LoadingImageView = { 0x7f0100ab, 0x7f0100ac, 0x7f0100ad };
    public static final int LoadingImageView_circleCrop = 2;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 0;
  }
}
