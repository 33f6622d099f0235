package com.quameria.businessstarter;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_background = 0x7f060041;

        private color() {}
    }

    public static final class drawable {
        public static int bank_sv_abank = 0x7f080063;
        public static int bank_sv_agricola = 0x7f080064;
        public static int bank_sv_atlantida = 0x7f080065;
        public static int bank_sv_azul = 0x7f080066;
        public static int bank_sv_bac = 0x7f080067;
        public static int bank_sv_bancofit = 0x7f080068;
        public static int bank_sv_bancovi = 0x7f080069;
        public static int bank_sv_bfa = 0x7f08006a;
        public static int bank_sv_blink = 0x7f08006b;
        public static int bank_sv_bts = 0x7f08006c;
        public static int bank_sv_chivo = 0x7f08006d;
        public static int bank_sv_citi = 0x7f08006e;
        public static int bank_sv_comedica = 0x7f08006f;
        public static int bank_sv_cuscatlan = 0x7f080070;
        public static int bank_sv_daviplata = 0x7f080071;
        public static int bank_sv_davivienda = 0x7f080072;
        public static int bank_sv_ditobanx = 0x7f080073;
        public static int bank_sv_fedecredito = 0x7f080074;
        public static int bank_sv_hipotecario = 0x7f080075;
        public static int bank_sv_industrial = 0x7f080076;
        public static int bank_sv_integral = 0x7f080077;
        public static int bank_sv_kash = 0x7f080078;
        public static int bank_sv_mibanco = 0x7f080079;
        public static int bank_sv_n1co = 0x7f08007a;
        public static int bank_sv_niu = 0x7f08007b;
        public static int bank_sv_paypal = 0x7f08007c;
        public static int bank_sv_pbt = 0x7f08007d;
        public static int bank_sv_promerica = 0x7f08007e;
        public static int bank_sv_strike = 0x7f08007f;
        public static int bank_sv_tigomoney = 0x7f080080;
        public static int bank_sv_wompi = 0x7f080081;
        public static int google_g = 0x7f08009f;
        public static int ic_notification_ticket_large = 0x7f0800a8;
        public static int ic_quameria_mobile = 0x7f0800a9;
        public static int ic_stat_order = 0x7f0800aa;
        public static int ic_stat_quameria = 0x7f0800ab;
        public static int inventory_count_audit = 0x7f0800ac;
        public static int inventory_transfer_original = 0x7f0800ad;
        public static int login_metallic_background = 0x7f0800ae;
        public static int recipe_base_empty_hero = 0x7f0800bc;
        public static int recipe_empty_hero = 0x7f0800bd;
        public static int recipe_explore_hero = 0x7f0800be;
        public static int softly_automation_41 = 0x7f0800bf;
        public static int softly_bakery = 0x7f0800c0;
        public static int softly_cafe = 0x7f0800c1;
        public static int softly_cash = 0x7f0800c2;
        public static int softly_catalog = 0x7f0800c3;
        public static int softly_collect513 = 0x7f0800c4;
        public static int softly_collect5131 = 0x7f0800c5;
        public static int softly_connections = 0x7f0800c6;
        public static int softly_crown = 0x7f0800c7;
        public static int softly_due_soon47 = 0x7f0800c8;
        public static int softly_empty_assets513 = 0x7f0800c9;
        public static int softly_equipment513 = 0x7f0800ca;
        public static int softly_expenses = 0x7f0800cb;
        public static int softly_expiry = 0x7f0800cc;
        public static int softly_finance = 0x7f0800cd;
        public static int softly_help_41 = 0x7f0800ce;
        public static int softly_home = 0x7f0800cf;
        public static int softly_info = 0x7f0800d0;
        public static int softly_inventory_shelf = 0x7f0800d1;
        public static int softly_kitchen_41 = 0x7f0800d2;
        public static int softly_mascot_assets5132 = 0x7f0800d3;
        public static int softly_menu = 0x7f0800d4;
        public static int softly_money = 0x7f0800d5;
        public static int softly_movements47 = 0x7f0800d6;
        public static int softly_notifications_41 = 0x7f0800d7;
        public static int softly_paused47 = 0x7f0800d8;
        public static int softly_pay513 = 0x7f0800d9;
        public static int softly_pay5131 = 0x7f0800da;
        public static int softly_people = 0x7f0800db;
        public static int softly_pos = 0x7f0800dc;
        public static int softly_pos47 = 0x7f0800dd;
        public static int softly_pos_41 = 0x7f0800de;
        public static int softly_profile = 0x7f0800df;
        public static int softly_property5132 = 0x7f0800e0;
        public static int softly_purchases = 0x7f0800e1;
        public static int softly_purchases481 = 0x7f0800e2;
        public static int softly_quote47 = 0x7f0800e3;
        public static int softly_quotes_41 = 0x7f0800e4;
        public static int softly_register27 = 0x7f0800e5;
        public static int softly_reports = 0x7f0800e6;
        public static int softly_restaurant = 0x7f0800e7;
        public static int softly_results5131 = 0x7f0800e8;
        public static int softly_retaseos481 = 0x7f0800e9;
        public static int softly_rotation = 0x7f0800ea;
        public static int softly_sales = 0x7f0800eb;
        public static int softly_settings = 0x7f0800ec;
        public static int softly_store = 0x7f0800ed;
        public static int softly_suppliers = 0x7f0800ee;
        public static int softly_suppliers481 = 0x7f0800ef;
        public static int softly_team_41 = 0x7f0800f0;
        public static int softly_transfer_41 = 0x7f0800f1;
        public static int quameria_bootstrap_cloud = 0x7f0800f2;
        public static int quameria_bootstrap_success = 0x7f0800f3;
        public static int quameria_emblem = 0x7f0800f4;
        public static int quameria_splash = 0x7f0800f5;
        public static int quameria_wordmark = 0x7f0800f6;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f0020;
        public static int gcm_defaultSenderId = 0x7f0f0049;
        public static int google_api_key = 0x7f0f004d;
        public static int google_app_id = 0x7f0f004e;
        public static int google_crash_reporting_api_key = 0x7f0f004f;
        public static int google_storage_bucket = 0x7f0f0050;
        public static int project_id = 0x7f0f0097;

        private string() {}
    }

    public static final class style {
        public static int Theme_BusinessStarter = 0x7f10010e;

        private style() {}
    }

    public static final class xml {
        public static int device_file_paths = 0x7f120000;

        private xml() {}
    }
}
