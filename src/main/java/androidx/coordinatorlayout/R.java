package androidx.coordinatorlayout;

public final class R {
    private R() {}

    public static final class attr {
        public static int coordinatorLayoutStyle = 0x7f03006b;
        public static int keylines = 0x7f0300aa;
        public static int layout_anchor = 0x7f0300ae;
        public static int layout_anchorGravity = 0x7f0300af;
        public static int layout_behavior = 0x7f0300b0;
        public static int layout_dodgeInsetEdges = 0x7f0300b1;
        public static int layout_insetEdge = 0x7f0300b2;
        public static int layout_keyline = 0x7f0300b3;
        public static int statusBarBackground = 0x7f030102;

        private attr() {}
    }

    public static final class id {
        public static int bottom = 0x7f080046;
        public static int end = 0x7f080064;
        public static int left = 0x7f080081;
        public static int none = 0x7f08008d;
        public static int right = 0x7f08009b;
        public static int start = 0x7f0800ba;
        public static int top = 0x7f0800d4;

        private id() {}
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 0x7f0f0171;

        private style() {}
    }

    public static final class styleable {
        public static int[] CoordinatorLayout = {0x7f0300aa, 0x7f030102};
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;

        public static int[] CoordinatorLayout_Layout = {
                android.R.attr.layout_gravity,
                0x7f0300ae, 0x7f0300af, 0x7f0300b0,
                0x7f0300b1, 0x7f0300b2, 0x7f0300b3
        };
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;

        private styleable() {}
    }
}
