/*
 * App-wide constants: the packet size limit and default DNS port, the preference file name and its
 * keys, the DNS and DoH host prefixes and custom DoH path, and the integer codes for the PIN
 * screen modes and the filter run modes.
 */
package com.fennetix.androidapp.utils;

public class Const {


    public final static int MAX_PACKET_SIZE = 32767;  //max short value
    public final static int DNS_SERVER_DEFAULT_PORT = 53;  //default dns port
    /**
     * Also serves as the name of the private SharedPreferences file, as BootUpReceiver uses it.
     */
    public static final String APP_PACKAGE_NAME = "com.fennetix.androidapp";

    public static final String PROFILE_CODE_PREFIX = "Paid account, filter name : ";


    public final static String PREF_RUN_MODE="filter_run_mode";
    public final static String PREF_SERVER_PREFIX="server_dns_prefix";
    public final static String PREF_PINCODE="pinCode";
    /**
     * Stored as an int, and BootUpReceiver treats a missing value as 1, meaning enabled.
     */
    public final static String PREF_AUTO_START="autoload";
    public final static String PREF_FIRST_RUNNING="app_first_running";
    public final static String PREF_PROFILE_CODE="custom_profile_code";
    public final static String PREF_DEV_NAME="dev_name";
    public final static String PREF_DEV_TYPE="device_type";
    public final static String PREF_DOH_PATH="customDohPath";


    public static final String SERVER_SUB_PREFIX_DNS="dns.";
    public static final String SERVER_SUB_PREFIX_DOH="doh.";
    public static final String CUSTOM_DOH_HOST = "fennetix.org/doh/custom-filter/";
    public static final String CUSTOM_DOH_PATH = "/doh/custom-filter/";



    public final static int PIN_MODE_SET = 0;
    public final static int PIN_MODE_CONFIRM = 1;
    public final static int PIN_MODE_ENTER = 2;
    public final static int PIN_MODE_REMOVE = 3;


    public final static int RUN_MODE_NONE = 0;
    public final static int RUN_MODE_CUSTOM = 1;
    public final static int RUN_MODE_FAMILY = 2;
    public final static int RUN_MODE_ADULT = 3;
    public final static int RUN_MODE_SECURITY = 4;


}
