package com.solreza.activity;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int contents_text=0x7f050000;
        public static final int encode_view=0x7f050001;
        public static final int help_button_view=0x7f050002;
        public static final int help_view=0x7f050003;
        public static final int possible_result_points=0x7f050004;
        public static final int result_image_border=0x7f050005;
        public static final int result_minor_text=0x7f050006;
        public static final int result_points=0x7f050007;
        public static final int result_text=0x7f050008;
        public static final int result_view=0x7f050009;
        public static final int sbc_header_text=0x7f05000a;
        public static final int sbc_header_view=0x7f05000b;
        public static final int sbc_layout_view=0x7f05000d;
        public static final int sbc_list_item=0x7f05000c;
        public static final int sbc_page_number_text=0x7f05000e;
        public static final int sbc_snippet_text=0x7f05000f;
        public static final int share_text=0x7f050010;
        public static final int share_view=0x7f050011;
        public static final int status_text=0x7f050013;
        public static final int status_view=0x7f050012;
        public static final int transparent=0x7f050014;
        public static final int viewfinder_frame=0x7f050015;
        public static final int viewfinder_laser=0x7f050016;
        public static final int viewfinder_mask=0x7f050017;
        public static final int white=0x7f050018;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int bg=0x7f020000;
        public static final int dialog_icon=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int img1=0x7f020003;
        public static final int img2=0x7f020004;
        public static final int img3=0x7f020005;
        public static final int img4=0x7f020006;
        public static final int logo=0x7f020007;
    }
    public static final class id {
        public static final int RelativeLayout01=0x7f07000c;
        public static final int Text=0x7f07001f;
        public static final int Text1=0x7f070020;
        public static final int auto_focus=0x7f070000;
        public static final int button_scan=0x7f07001c;
        public static final int cancel=0x7f07002f;
        public static final int changePasswordBT=0x7f070012;
        public static final int cpuET=0x7f070027;
        public static final int decode=0x7f070001;
        public static final int decode_failed=0x7f070002;
        public static final int decode_succeeded=0x7f070003;
        public static final int disconnect=0x7f070032;
        public static final int eixt=0x7f070033;
        public static final int encode_failed=0x7f070004;
        public static final int encode_succeeded=0x7f070005;
        public static final int et=0x7f070025;
        public static final int ett=0x7f070026;
        public static final int launch_product_query=0x7f070006;
        public static final int linerlayout1=0x7f070023;
        public static final int list=0x7f070024;
        public static final int manual_open=0x7f07002e;
        public static final int new_devices=0x7f07001b;
        public static final int paired_devices=0x7f070019;
        public static final int payBT=0x7f070010;
        public static final int preview_view=0x7f07002b;
        public static final int queryBT=0x7f07000f;
        public static final int quit=0x7f070007;
        public static final int recode=0x7f070029;
        public static final int restart_preview=0x7f070008;
        public static final int return_scan_result=0x7f070009;
        public static final int s=0x7f070022;
        public static final int scan=0x7f070031;
        public static final int search_book_contents_failed=0x7f07000a;
        public static final int search_book_contents_succeeded=0x7f07000b;
        public static final int setBt=0x7f070013;
        public static final int spinner=0x7f07001e;
        public static final int spinner01=0x7f070021;
        public static final int spinnerText=0x7f07001d;
        public static final int title_left_text=0x7f070016;
        public static final int title_new_devices=0x7f07001a;
        public static final int title_paired_devices=0x7f070018;
        public static final int title_right_text=0x7f070017;
        public static final int txtResult=0x7f070030;
        public static final int update_progress=0x7f07002a;
        public static final int versionname=0x7f070015;
        public static final int viewfinder_view=0x7f07002c;
        public static final int widget0=0x7f07000d;
        public static final int widget31=0x7f070014;
        public static final int widget36=0x7f07000e;
        public static final int widget37=0x7f070011;
        public static final int widget39=0x7f070028;
        public static final int write=0x7f07002d;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int custom_title=0x7f030001;
        public static final int device_list=0x7f030002;
        public static final int device_name=0x7f030003;
        public static final int inputdialog=0x7f030004;
        public static final int lv=0x7f030005;
        public static final int number=0x7f030006;
        public static final int numbers=0x7f030007;
        public static final int odd=0x7f030008;
        public static final int regist=0x7f030009;
        public static final int softupdate_progress=0x7f03000a;
        public static final int zxing=0x7f03000b;
    }
    public static final class menu {
        public static final int main=0x7f0a0000;
    }
    public static final class raw {
        public static final int beep=0x7f040000;
    }
    public static final class string {
        public static final int action_settings=0x7f080002;
        public static final int app_name=0x7f080000;
        public static final int bt_not_enabled_leaving=0x7f080006;
        public static final int button_scan=0x7f08000d;
        public static final int can_not_find_version_name=0x7f080017;
        public static final int hello_world=0x7f080001;
        public static final int none_found=0x7f08000a;
        public static final int none_paired=0x7f080009;
        public static final int scanning=0x7f080007;
        public static final int select_device=0x7f080008;
        public static final int soft_update_cancel=0x7f080015;
        public static final int soft_update_info=0x7f080011;
        public static final int soft_update_later=0x7f080013;
        public static final int soft_update_no=0x7f08000f;
        public static final int soft_update_title=0x7f080010;
        public static final int soft_update_updatebtn=0x7f080012;
        public static final int soft_updating=0x7f080014;
        public static final int title_activity_query=0x7f08000e;
        public static final int title_connected_to=0x7f080004;
        public static final int title_connecting=0x7f080003;
        public static final int title_not_connected=0x7f080005;
        public static final int title_other_devices=0x7f08000c;
        public static final int title_paired_devices=0x7f08000b;
        public static final int version_name=0x7f080016;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090000;
        public static final int AppTheme=0x7f090001;
    }
}
