package com.weldarex.d2link;

public final class R {
    public static final class styleable {
        /** Attributes of TheMissingTabWidget.
            <p>Includes the following attributes:</p>
            <table><colgroup align="left" /><colgroup align="left" /><tr><th>Attribute</th></tr>
            <tr><td><code>{@link #TheMissingTabWidget_android_divider android:divider}</code></td></tr>
            <tr><td><code>{@link #TheMissingTabWidget_pictures_in_landscape_above com.weldarex.d2link:pictures_in_landscape_above}</code></td></tr>
            </table>
            @see #TheMissingTabWidget_android_divider
            @see #TheMissingTabWidget_pictures_in_landscape_above
         */
        public static final int[] TheMissingTabWidget = {
            0x01010129, 0x7f010000
        };
        /**
          <p>This symbol is the offset where the <code>android:divider</code>
          attribute's value can be found in the {@link #TheMissingTabWidget} array.
          
          @attr android:divider
        */
        public static final int TheMissingTabWidget_android_divider = 0;
        /**
          <p>This symbol is the offset where the <code>com.weldarex.d2link:pictures_in_landscape_above</code>
          attribute's value can be found in the {@link #TheMissingTabWidget} array.

          
          @attr com.weldarex.d2link:pictures_in_landscape_above
        */
        public static final int TheMissingTabWidget_pictures_in_landscape_above = 1;
    }
    public static final class xml {
        public static final int settings=0x7f040000;
        public static final int usb_device_filter=0x7f040001;
        public static final int widget_info=0x7f040002;
    }
    public static final class style {
        public static final int Theme_Transparent=0x7f070000;
    }
    public static final class string {
        public static final int AdminDisplayName=0x7f060004;
        public static final int AuthorizationURL=0x7f060014;
        public static final int BarcodeScanner=0x7f060013;
        public static final int CompanyName=0x7f06000b;
        public static final int Disclaimer=0x7f060008;
        public static final int FormsDisplayName=0x7f060003;
        public static final int HostURL=0x7f060010;
        public static final int HtmlTitle=0x7f060007;
        public static final int InboxDisplayName=0x7f060011;
        public static final int InfoDisplayName=0x7f060005;
        public static final int MutableStatus=0x7f060015;
        public static final int OnlineHelp=0x7f06000e;
        public static final int SchedulesDisplayName=0x7f060001;
        public static final int SequentialSchedules=0x7f06000d;
        public static final int StartMode=0x7f06000c;
        public static final int SupportContacts=0x7f06000f;
        public static final int UDHostURL=0x7f060006;
        public static final int UInboxDisplayName=0x7f060000;
        public static final int UOnlineHelp=0x7f06000a;
        public static final int USupportContacts=0x7f060009;
        public static final int UPHostURL=0x7f060012;
        public static final int UseWebTech=0x7f060016;
        public static final int appName=0x7f060002;
    }
    public static final class menu {
        public static final int menu1=0x7f080000;
        public static final int menu2=0x7f080001;
        public static final int menu3=0x7f080002;
    }
    public static final class layout {
        public static final int attachmentrow=0x7f030000;
        public static final int customtitle=0x7f030001;
        public static final int filechooser=0x7f030002;
        public static final int map=0x7f030003;
        public static final int messagerow=0x7f030004;
        public static final int rowlayout=0x7f030005;
        public static final int signature=0x7f030006;
        public static final int simplewidget=0x7f030007;
        public static final int tab_content=0x7f030008;
        public static final int tab_indicator=0x7f030009;
        public static final int tab_indicator_picture_in_landscape_above=0x7f03000a;
        public static final int webview=0x7f03000b;
        public static final int widget=0x7f03000c;
    }
    public static final class id {
        public static final int WidgetLinearLayout01=0x7f090018;
        public static final int WidgetLinearLayout02=0x7f090019;
        public static final int WidgetLinearLayout03=0x7f09001e;
        public static final int btnChooser=0x7f090008;
        public static final int comicon=0x7f090004;
        public static final int comstatus=0x7f090005;
        public static final int gpsicon=0x7f090006;
        public static final int gpsinfo=0x7f090007;
        public static final int ibRemove=0x7f090001;
        public static final int titlelogo=0x7f090002;
        public static final int titlename=0x7f090003;
        public static final int tvAttachment=0x7f090000;
        public static final int llChooser=0x7f09000a;
        public static final int mapView=0x7f09000b;
        public static final int messageStatusIcon=0x7f09000c;
        public static final int messageSubject=0x7f09000d;
        public static final int rowIcon=0x7f09000e;
        public static final int rowText=0x7f090010;
        public static final int rowTitle=0x7f09000f;
        public static final int lblSign=0x7f090011;
        public static final int ivSign=0x7f090012;
        public static final int simple_widget=0x7f090013;
        public static final int widget_message=0x7f090014;
        public static final int tabWrapper=0x7f090015;
        public static final int icon=0x7f090016;
        public static final int webViewMap=0x7f090017;
        public static final int svChooser=0x7f090009;
        public static final int widget_logo_ImageView=0x7f09001a;
        public static final int widget_logo_TextView=0x7f09001b;
        public static final int widget_com_ImageView=0x7f09001c;
        public static final int widget_com_TextView=0x7f09001d;
        public static final int widget_gps_ImageView=0x7f09001f;
        public static final int widget_gps_TextView=0x7f090020;
        public static final int inboxText=0x7f090021;
        public static final int inboxClear=0x7f090022;
        public static final int scheduleText=0x7f090023;
        public static final int scheduleMap=0x7f090024;
        public static final int scheduleClear=0x7f090025;
        public static final int itemAll=0x7f090026;
        public static final int itemEmpty=0x7f090027;
    }
    public static final class drawable {
        public static final int about=0x7f020000;
        public static final int admin=0x7f020001;
        public static final int arrow=0x7f020002;
        public static final int attach=0x7f020003;
        public static final int audio=0x7f020004;
        public static final int ball=0x7f020005;
        public static final int bluetooth=0x7f020006;
        public static final int box=0x7f020007;
        public static final int cancel=0x7f020008;
        public static final int checked=0x7f020009;
        public static final int complete=0x7f02000a;
        public static final int d2logo=0x7f02000b;
        public static final int d2logo24=0x7f02000c;
        public static final int d2logo32=0x7f02000d;
        public static final int dest=0x7f02000e;
        public static final int field=0x7f02000f;
        public static final int focus=0x7f020010;
        public static final int forms=0x7f020011;
        public static final int gps=0x7f020012;
        public static final int hosterr=0x7f020013;
        public static final int icon=0x7f020014;
        public static final int igoff=0x7f020015;
        public static final int inbox=0x7f020016;
        public static final int incomplete=0x7f020017;
        public static final int inconn=0x7f020018;
        public static final int info=0x7f020019;
        public static final int lgconn=0x7f02001a;
        public static final int logo=0x7f02001b;
        public static final int maps=0x7f02001c;
        public static final int menuall=0x7f02001d;
        public static final int menuclear=0x7f02001e;
        public static final int menudelete=0x7f02001f;
        public static final int menumap=0x7f020020;
        public static final int menuread=0x7f020021;
        public static final int menureply=0x7f020022;
        public static final int menutext=0x7f020023;
        public static final int noconn=0x7f020024;
        public static final int nohost=0x7f020025;
        public static final int pdf=0x7f020026;
        public static final int pressed=0x7f020027;
        public static final int read=0x7f020028;
        public static final int recverr=0x7f020029;
        public static final int redbox=0x7f02002a;
        public static final int replied=0x7f02002b;
        public static final int retry=0x7f02002c;
        public static final int sat=0x7f02002d;
        public static final int sat24=0x7f02002e;
        public static final int sat32=0x7f02002f;
        public static final int sat48=0x7f020030;
        public static final int schedules=0x7f020031;
        public static final int section=0x7f020032;
        public static final int selector=0x7f020033;
        public static final int senderr=0x7f020034;
        public static final int signbox=0x7f020035;
        public static final int signboxfocused=0x7f020036;
        public static final int star=0x7f020037;
        public static final int stops=0x7f020038;
        public static final int tab_bottom_left=0x7f020039;
        public static final int tab_bottom_left_v4=0x7f02003a;
        public static final int tab_bottom_right=0x7f02003b;
        public static final int tab_bottom_right_v4=0x7f02003c;
        public static final int tab_bottom_shadow=0x7f02003d;
        public static final int tab_focus=0x7f02003e;
        public static final int tab_focus_bar_left=0x7f02003f;
        public static final int tab_focus_bar_right=0x7f020040;
        public static final int tab_indicator=0x7f020041;
        public static final int tab_indicator_v4=0x7f020042;
        public static final int tab_press=0x7f020043;
        public static final int tab_press_bar_left=0x7f020044;
        public static final int tab_press_bar_right=0x7f020045;
        public static final int tab_selected=0x7f020046;
        public static final int tab_selected_bar_left=0x7f020047;
        public static final int tab_selected_bar_left_v4=0x7f020048;
        public static final int tab_selected_bar_right=0x7f020049;
        public static final int tab_selected_bar_right_v4=0x7f02004a;
        public static final int tab_selected_highlight=0x7f02004b;
        public static final int tab_selected_v4=0x7f02004c;
        public static final int tab_unselected=0x7f02004d;
        public static final int tab_unselected_land=0x7f02004e;
        public static final int tab_unselected_longpress=0x7f02004f;
        public static final int tab_unselected_pressed=0x7f020050;
        public static final int tab_unselected_selected=0x7f020051;
        public static final int tab_unselected_v4=0x7f020052;
        public static final int target=0x7f020053;
        public static final int truck=0x7f020054;
        public static final int truck36=0x7f020055;
        public static final int video=0x7f020056;
        public static final int widget=0x7f020057;
    }
    public static final class color {
        public static final int textcolor=0x7f050001;
        public static final int transparent=0x7f050000;
    }
    public static final class attr {
        /** 
          @attr com.weldarex.d2link:pictures_in_landscape_above
        */
        public static final int pictures_in_landscape_above=0x7f010000;
    }
}
