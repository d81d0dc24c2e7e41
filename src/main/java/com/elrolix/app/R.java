package com.elrolix.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background=0x7f05001f;
        public static int ic_launcher_foreground=0x7f050020;
        public static int ic_launcher_monochrome=0x7f050021;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher=0x7f090000;
        public static int ic_launcher_round=0x7f090001;
        private mipmap() {}
    }
    public static final class plurals {
        public static int n_dl_files=0x7f0a0000;
        public static int n_tokens=0x7f0a0001;
        private plurals() {}
    }
    public static final class string {
        public static int app_name=0x7f0b0001;
        public static int n_cancel=0x7f0b0020;
        public static int n_ch_dl=0x7f0b0021;
        public static int n_ch_done=0x7f0b0022;
        public static int n_ch_prep=0x7f0b0023;
        public static int n_ch_run=0x7f0b0024;
        public static int n_dl_failed=0x7f0b0025;
        public static int n_dl_paused=0x7f0b0026;
        public static int n_dl_progress=0x7f0b0027;
        public static int n_dl_ready=0x7f0b0028;
        public static int n_dl_text=0x7f0b0029;
        public static int n_dl_title=0x7f0b002a;
        public static int n_dl_wait=0x7f0b002b;
        public static int n_done_title=0x7f0b002c;
        public static int n_job_chat=0x7f0b002d;
        public static int n_job_convert=0x7f0b002e;
        public static int n_job_generic=0x7f0b002f;
        public static int n_job_image=0x7f0b0030;
        public static int n_job_stopped=0x7f0b0031;
        public static int n_min=0x7f0b0032;
        public static int n_pause=0x7f0b0033;
        public static int n_perm_no=0x7f0b0034;
        public static int n_perm_text=0x7f0b0035;
        public static int n_perm_title=0x7f0b0036;
        public static int n_perm_yes=0x7f0b0037;
        public static int n_resume=0x7f0b0038;
        public static int n_sec=0x7f0b0039;
        public static int p_off_both=0x7f0b0048;
        public static int p_off_cam=0x7f0b0049;
        public static int p_off_mic=0x7f0b004a;
        public static int p_off_notif=0x7f0b004b;
        public static int p_off_notif_text=0x7f0b004c;
        public static int p_off_text=0x7f0b004d;
        public static int p_settings=0x7f0b004e;
        public static int r_cancel=0x7f0b004f;
        public static int r_dangerous=0x7f0b0050;
        public static int r_false=0x7f0b0051;
        public static int r_nomail=0x7f0b0052;
        public static int r_offensive=0x7f0b0053;
        public static int r_other=0x7f0b0054;
        public static int r_send=0x7f0b0055;
        public static int r_sexual=0x7f0b0056;
        public static int r_thanks=0x7f0b0057;
        public static int r_title=0x7f0b0058;
        public static int upd_get=0x7f0b0061;
        public static int upd_text=0x7f0b0062;
        public static int upd_title=0x7f0b0063;
        private string() {}
    }
    public static final class xml {
        public static int file_paths=0x7f0e0000;
        public static int network_security_config=0x7f0e0002;
        private xml() {}
    }
}
