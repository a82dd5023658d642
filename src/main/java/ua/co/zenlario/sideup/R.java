package ua.co.zenlario.sideup;

public final class R {
    public static final class attr {
    }
    public static final class bool {
        public static final int ga_autoActivityTracking=0x7f070000;
        public static final int ga_reportUncaughtExceptions=0x7f070001;
    }
    public static final class drawable {
        public static final int bg1=0x7f020000;
        public static final int bg2=0x7f020001;
        public static final int bg3=0x7f020002;
        public static final int bg_cities=0x7f020003;
        public static final int bg_menu=0x7f020004;
        public static final int box1=0x7f020005;
        public static final int box2=0x7f020006;
        public static final int box3=0x7f020007;
        public static final int box4=0x7f020008;
        public static final int box5=0x7f020009;
        public static final int box6=0x7f02000a;
        public static final int cake=0x7f02000b;
        public static final int candy=0x7f02000c;
        public static final int cloud=0x7f02000d;
        public static final int cloud01=0x7f02000e;
        public static final int cloud02=0x7f02000f;
        public static final int cloud03=0x7f020010;
        public static final int cloud04=0x7f020011;
        public static final int cloud05=0x7f020012;
        public static final int cloud06=0x7f020013;
        public static final int cloud07=0x7f020014;
        public static final int cloud08=0x7f020015;
        public static final int cloud09=0x7f020016;
        public static final int cloud10=0x7f020017;
        public static final int context_effects_off=0x7f020018;
        public static final int context_effects_on=0x7f020019;
        public static final int context_help=0x7f02001a;
        public static final int context_menu=0x7f02001b;
        public static final int context_music_off=0x7f02001c;
        public static final int context_music_on=0x7f02001d;
        public static final int context_quit=0x7f02001e;
        public static final int context_reset=0x7f02001f;
        public static final int context_undo=0x7f020020;
        public static final int cup_gold=0x7f020021;
        public static final int cup_silver=0x7f020022;
        public static final int failed0=0x7f020023;
        public static final int failed1=0x7f020024;
        public static final int failed_button=0x7f020025;
        public static final int green_button=0x7f020026;
        public static final int green_button0=0x7f020027;
        public static final int green_button1=0x7f020028;
        public static final int help1=0x7f020029;
        public static final int help2=0x7f02002a;
        public static final int help3=0x7f02002b;
        public static final int hint0=0x7f02002c;
        public static final int hint1=0x7f02002d;
        public static final int hint_button=0x7f02002e;
        public static final int hint_lamp=0x7f02002f;
        public static final int hint_ring=0x7f020030;
        public static final int icon=0x7f020031;
        public static final int icon_ios_57=0x7f020032;
        public static final int left=0x7f020033;
        public static final int left0=0x7f020034;
        public static final int left1=0x7f020035;
        public static final int level0=0x7f020036;
        public static final int level1=0x7f020037;
        public static final int level_button=0x7f020038;
        public static final int level_button_red=0x7f020039;
        public static final int level_button_yellow=0x7f02003a;
        public static final int level_red_0=0x7f02003b;
        public static final int level_red_1=0x7f02003c;
        public static final int level_yellow_0=0x7f02003d;
        public static final int level_yellow_1=0x7f02003e;
        public static final int lock0=0x7f02003f;
        public static final int lock1=0x7f020040;
        public static final int lock_button=0x7f020041;
        public static final int london=0x7f020042;
        public static final int luggage1=0x7f020043;
        public static final int luggage2=0x7f020044;
        public static final int mute0=0x7f020045;
        public static final int mute1=0x7f020046;
        public static final int mute_button=0x7f020047;
        public static final int next0=0x7f020048;
        public static final int next1=0x7f020049;
        public static final int next_button=0x7f02004a;
        public static final int next_button_small=0x7f02004b;
        public static final int next_small0=0x7f02004c;
        public static final int next_small1=0x7f02004d;
        public static final int northpole=0x7f02004e;
        public static final int ok0=0x7f02004f;
        public static final int ok1=0x7f020050;
        public static final int ok_button=0x7f020051;
        public static final int paris=0x7f020052;
        public static final int presents1=0x7f020053;
        public static final int presents2=0x7f020054;
        public static final int presents3=0x7f020055;
        public static final int presents4=0x7f020056;
        public static final int presents5=0x7f020057;
        public static final int presents6=0x7f020058;
        public static final int red_button=0x7f020059;
        public static final int red_button0=0x7f02005a;
        public static final int red_button1=0x7f02005b;
        public static final int reset0=0x7f02005c;
        public static final int reset1=0x7f02005d;
        public static final int reset_button=0x7f02005e;
        public static final int right=0x7f02005f;
        public static final int right0=0x7f020060;
        public static final int right1=0x7f020061;
        public static final int rotterdam=0x7f020062;
        public static final int set_boston=0x7f020063;
        public static final int set_hamburg=0x7f020064;
        public static final int set_london=0x7f020065;
        public static final int set_northpole=0x7f020066;
        public static final int set_osaka=0x7f020067;
        public static final int set_paris=0x7f020068;
        public static final int set_rotterdam=0x7f020069;
        public static final int set_shanghai=0x7f02006a;
        public static final int shanghai=0x7f02006b;
        public static final int sound_button=0x7f02006c;
        public static final int sound_off=0x7f02006d;
        public static final int sound_on=0x7f02006e;
        public static final int sydney=0x7f02006f;
        public static final int undo0=0x7f020070;
        public static final int undo1=0x7f020071;
        public static final int undo_button=0x7f020072;
    }
    public static final class id {
        public static final int banner_adview=0x7f0a0028;
        public static final int buy_button_15=0x7f0a000e;
        public static final int buy_button_30=0x7f0a0011;
        public static final int buy_button_5=0x7f0a000b;
        public static final int city_background=0x7f0a0000;
        public static final int city_done_num=0x7f0a0002;
        public static final int city_level_name=0x7f0a0001;
        public static final int city_list=0x7f0a0005;
        public static final int city_medal=0x7f0a0004;
        public static final int city_menu_effects=0x7f0a0030;
        public static final int city_menu_music=0x7f0a002f;
        public static final int city_menu_quit=0x7f0a0032;
        public static final int city_menu_reset=0x7f0a0031;
        public static final int city_static=0x7f0a0003;
        public static final int game=0x7f0a001e;
        public static final int gopro_button=0x7f0a0017;
        public static final int gopro_text=0x7f0a0016;
        public static final int help_dialog_ok=0x7f0a0007;
        public static final int help_dialog_view=0x7f0a0006;
        public static final int hint=0x7f0a0021;
        public static final int hint_lamp=0x7f0a002a;
        public static final int hint_remove=0x7f0a0014;
        public static final int home_back=0x7f0a0015;
        public static final int home_menu_effects=0x7f0a0034;
        public static final int home_menu_music=0x7f0a0033;
        public static final int home_menu_quit=0x7f0a0035;
        public static final int left_button=0x7f0a001b;
        public static final int level_button=0x7f0a0029;
        public static final int level_hints=0x7f0a0012;
        public static final int level_name=0x7f0a0023;
        public static final int levels=0x7f0a0018;
        public static final int main_text=0x7f0a002e;
        public static final int mainmenu_gopro=0x7f0a002d;
        public static final int mainmenu_levels=0x7f0a002c;
        public static final int mainmenu_sound=0x7f0a002b;
        public static final int menu_back=0x7f0a0038;
        public static final int menu_effects=0x7f0a0037;
        public static final int menu_help=0x7f0a003b;
        public static final int menu_menu_back=0x7f0a003e;
        public static final int menu_menu_effects=0x7f0a003d;
        public static final int menu_menu_music=0x7f0a003c;
        public static final int menu_music=0x7f0a0036;
        public static final int menu_reset=0x7f0a003a;
        public static final int menu_undo=0x7f0a0039;
        public static final int next=0x7f0a0024;
        public static final int next_small=0x7f0a0026;
        public static final int num_turns=0x7f0a0027;
        public static final int pro_text=0x7f0a0019;
        public static final int relativeLayout1=0x7f0a001a;
        public static final int reset=0x7f0a001f;
        public static final int retry=0x7f0a0025;
        public static final int right_button=0x7f0a001d;
        public static final int row_15=0x7f0a000c;
        public static final int row_30=0x7f0a000f;
        public static final int row_5=0x7f0a0009;
        public static final int set_name=0x7f0a001c;
        public static final int sound=0x7f0a0022;
        public static final int text_15=0x7f0a000d;
        public static final int text_30=0x7f0a0010;
        public static final int text_5=0x7f0a000a;
        public static final int total_hints=0x7f0a0008;
        public static final int undo=0x7f0a0020;
        public static final int use_button=0x7f0a0013;
    }
    public static final class layout {
        public static final int city_item=0x7f030000;
        public static final int city_layout=0x7f030001;
        public static final int help_dialog=0x7f030002;
        public static final int hint_dialog=0x7f030003;
        public static final int home_layout=0x7f030004;
        public static final int level_layout=0x7f030005;
        public static final int list_item=0x7f030006;
        public static final int menu_layout=0x7f030007;
        public static final int promo_layout=0x7f030008;
    }
    public static final class menu {
        public static final int cities=0x7f090000;
        public static final int home=0x7f090001;
        public static final int level=0x7f090002;
        public static final int menu=0x7f090003;
    }
    public static final class raw {
        public static final int ambient=0x7f050000;
        public static final int box_disappear=0x7f050001;
        public static final int box_moved=0x7f050002;
    }
    public static final class string {
        public static final int app_name=0x7f060005;
        public static final int ga_trackingId=0x7f060000;
        public static final int pro_text=0x7f060006;
        public static final int promo_text=0x7f060007;
        public static final int ua_co_zenlario_sideup_CitiesActivity=0x7f060001;
        public static final int ua_co_zenlario_sideup_HomeActivity=0x7f060002;
        public static final int ua_co_zenlario_sideup_LevelActivity=0x7f060003;
        public static final int ua_co_zenlario_sideup_MenuActivity=0x7f060004;
    }
    public static final class style {
        public static final int SideUpText=0x7f080000;
    }
    public static final class xml {
        public static final int hamburg=0x7f040000;
        public static final int levels=0x7f040001;
        public static final int levels2=0x7f040002;
        public static final int london=0x7f040003;
        public static final int northpole=0x7f040004;
        public static final int paris=0x7f040005;
        public static final int rotterdam=0x7f040006;
        public static final int shanghai=0x7f040007;
    }
}
