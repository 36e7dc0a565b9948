package com.b2b.dchyy;

public final class R {

    public static final class attr {
    }

    public static final class drawable {
        public static final int button_shape_no = 2130837504;
        public static final int button_shape_yes = 2130837505;
        public static final int dialog_info = 2130837506;
        public static final int dialog_privacy_shape = 2130837507;
        public static final int qr_scan_line = 2130837508;
        public static final int screen = 2130837509;
    }

    public static final class id {
        public static final int btn_agree = 2131165189;
        public static final int btn_disagree = 2131165190;
        public static final int ll_btn_bottom = 2131165186;
        public static final int surfaceview = 2131165184;
        public static final int tv_content = 2131165191;
        public static final int tv_content1 = 2131165188;
        public static final int tv_title = 2131165187;
        public static final int viewfinderview = 2131165185;
    }

    public static final class layout {
        public static final int activity_capture = 2130968576;
        public static final int activity_yinsi = 2130968577;
        public static final int dialog_privacy_show = 2130968578;
    }

    public static final class mipmap {
        public static final int icon = 2130903040;
    }

    public static final class string {
        public static final int activity_name = 2131099648;
        public static final int app_name = 2131099649;
        public static final int launcher_name = 2131099650;
    }

    public static final class xml {
        public static final int config = 2131034112;
        public static final int file_paths = 2131034113;
    }
}
