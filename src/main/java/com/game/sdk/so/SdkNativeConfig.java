/*
 * Holds static settings: the platform code, the pieces of a server address, the host app package
 * name, a set of key names, and an embedded RSA public key. Every field is public, static and
 * non-final, so any code can reassign these values at run time.
 */
package com.game.sdk.so;

public class SdkNativeConfig {

	/**
	 * 主程序配置的接入的平台号
	 */
	public static String config_project_code = "440";
	public static String config_ip = "192.168.31.44";
	public static String config_use_url_type = "1";
	public static String config_pre_url="api.";
	public static String config_url="sdkhost.example";
	
	
	public static String config_suffix_url="/";
	/**
	 * The scheme already ends in "://", so a host can follow it directly.
	 */
	public static String schema="http://";
	
	

	
	
	// ------------------下面的勿改--------------------------
	public static String appPackageName = "com.daiyi440.hdyyapp";// 主程序包名

	/**
	 * From here through HDYY_CLIENTID, each string holds its own field name as its value.
	 */
	public static String RSA_PUBLIC_KEY = "RSA_PUBLIC_KEY";
	public static String PROJECT_CODE = "PROJECT_CODE";
	public static String USE_URL_TYPE = "USE_URL_TYPE";
	public static String HS_AGENT = "HS_AGENT";
	public static String HS_APPKEY = "HS_APPKEY";

	public static String BASE_SUFFIX_URL = "BASE_SUFFIX_URL";
	public static String BASE_URL = "BASE_URL";
	public static String BASE_IP = "BASE_IP";
 
	public static String APP_PACKAGENAME = "APP_PACKAGENAME";
	public static String HDYY_APPID = "HDYY_APPID";
	public static String HDYY_CLIENTKEY = "HDYY_CLIENTKEY";
	public static String HDYY_CLIENTID = "HDYY_CLIENTID";
	
	/**
	 * A fixed public key kept as a literal, separate from the RSA_PUBLIC_KEY name above.
	 */
	public static String RSA_CUSTOM_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC4sc92FqziELq+Kd6guq3OVR/2JmSkKX6HhM5LbGgA+9BgvkQzk+fFgNFh+i2tAco8bFdlyKGmD7P5MViTT1DqJICYgW4z+hVdjaR008IKo+eQ6pXQn912y7IagjhvxoD/0uuYBn1/FucE+5BLnR13BZ6nZHl6WW4CuWj9OAZ/SwIDAQAB";
	
}
