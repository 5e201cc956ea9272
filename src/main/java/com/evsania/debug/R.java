package com.evsania.debug;

public final class R {
    public static final class attr {
        public static final int circleCrop=2130772141;
        public static final int imageAspectRatio=2130772140;
        public static final int imageAspectRatioAdjust=2130772139;
    }
    public static final class drawable {
        public static final int ic_launcher=2130837625;
    }
    public static final class id {
        public static final int adjust_height=2131361821;
        public static final int adjust_width=2131361822;
        public static final int none=2131361806;
    }
    public static final class integer {
        public static final int google_play_services_version=2131427331;
    }
    public static final class layout {
        public static final int main=2130903071;
    }
    public static final class string {
        public static final int app_name=2131034200;
        public static final int common_google_play_services_unknown_issue=2131034139;
        public static final int hello=2131034277;
    }
    public static final class styleable {
        public static final int[] LoadingImageView={2130772139, 2130772140, 2130772141};
        public static final int LoadingImageView_circleCrop=2;
        public static final int LoadingImageView_imageAspectRatio=1;
        public static final int LoadingImageView_imageAspectRatioAdjust=0;
    }
}
