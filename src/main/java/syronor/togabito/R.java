package syronor.togabito;

public final class R {
    private R() {}

    public static final class array {
        public static int kb_item_code=0x7f030000;
        public static int kb_item_detail=0x7f030001;
        public static int kb_item_icon=0x7f030002;
        public static int kb_item_name=0x7f030003;
        public static int kb_item_point=0x7f030004;
        public static int kb_item_price=0x7f030005;
        private array() {}
    }

    public static final class bool {
        public static int kb_monthly_limit=0x7f050002;
        private bool() {}
    }

    public static final class drawable {
        public static int ausp_icon=0x7f08004f;
        public static int ic_launcher=0x7f080059;
        public static int icd_app_sugo_s=0x7f08005a;
        public static int product_icon=0x7f080075;
        private drawable() {}
    }

    public static final class layout {
        public static int main=0x7f0c0027;
        private layout() {}
    }

    public static final class mipmap {
        public static int bg=0x7f0d0000;
        public static int fg=0x7f0d0001;
        public static int ic_launcher=0x7f0d0002;
        private mipmap() {}
    }

    public static final class raw {
        public static int se_01=0x7f0e0000;
        public static int se_02=0x7f0e0001;
        private raw() {}
    }

    public static final class string {
        public static int app_name=0x7f0f001c;
        public static int check_dialog=0x7f0f001d;
        public static int gplay_dialog=0x7f0f0026;
        public static int hello=0x7f0f0027;
        public static int kb_point_unit=0x7f0f0066;
        public static int kb_point_unit_front=0x7f0f0067;
        public static int teikoku_dialog=0x7f0f0097;
        private string() {}
    }

    public static final class xml {
        public static int network_security_config=0x7f120000;
        private xml() {}
    }
}
