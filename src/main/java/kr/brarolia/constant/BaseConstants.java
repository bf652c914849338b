/*
 * Holds shared string constants: JSON field names for the user id, password, response code and
 * message, bean and controller names, two response codes, and message keys for localized texts
 * that all start with "PMS.".
 */
package kr.brarolia.constant;

public class BaseConstants {

	public static final String DOT = ".";
	
	public static final String N_LOWER = "n";
	
	public static final String JSON_TBZAUSER_ID = "TBZAUSER_ID";	
	
	public static final String JSON_TBZAUSER_PASSWD = "TBZAUSER_PASSWD";
	
	public static final String MESSAGE_SOURCE = "messageSource";
	
	public static final String MSP_CONTROLLER_WEBT_FDL = "webt-fdl";
	
	public static final String MSP_CONTROLLER_DATABASE = "db";
	
	public static final String MSP_CONTROLLER_HTTP = "http";
	
	public static final String MSP_CONTROLLER_PMS = "pms";
	
	public static final String MSP_CONTROLLER_SOCKET = "socket";
	
	public static final String MSP_CONTROLLER_RESOURCE = "rsc";
	
	public static final String MSP_MAGIC_SE2 = "MagicSE2";
	
	public static final String MSP_NFILTER = "nFilter";
	
	public static final String MSP_XECURE_SMART = "XecureSmart";
	
	public static final String MSP_SE = "UracleSE";
	
	/**
	 * Key names are built by adding a suffix to a component name, so MAGICSE2_SESSION_KEY is
	 * "MagicSE2_SessionKey" and NFILTER_PRIVATE_KEY is "nFilter_PrivateKey". Renaming a component
	 * constant changes every key built from it.
	 */
	public static final String MAGICSE2_SESSION_KEY = MSP_MAGIC_SE2 + "_SessionKey";
	
	public static final String MAGICSE2_PUBLIC_KEY = MSP_MAGIC_SE2 + "_PublicKey";
	
	public static final String NFILTER_PUBLIC_KEY = MSP_NFILTER + "_PublicKey";
	
	public static final String NFILTER_PRIVATE_KEY = MSP_NFILTER + "_PrivateKey";
	
	public static final String MSP_SESSION_KEY = MSP_SE + "_SessionKey";
	
	public static final String IBATIS_SQLMAPID = "sqlmapid";
	
	public static final String JSON_RESPONSECODE = "rescode";	

	public static final String JSON_RESPONSEMESSAGE = "resmessage";	
	
	public static final String DATABASE_CONTROLLER = "DatabaseController";
	
	public static final String RESOURCE_CONTROLLER = "ResourceController";
	
	/**
	 * The response codes are stored as strings, so "00" keeps its leading zero; "99" is the
	 * failure counterpart.
	 */
	public static final String SUCCESS_CODE = "00";

	public static final String FAIL_CODE = "99";
	
	/**
	 * These are keys to look up in a message source, not the texts themselves.
	 */
	public static final String I18N_SUCCESS_MESSAGE = "PMS.I18N_SUCCESS_MESSAGE";

	public static final String I18N_FAIL_MESSAGE = "PMS.I18N_FAIL_MESSAGE";
	
	public static final String I18N_INCORRECT_HEADER_MESSAGE = "PMS.I18N_INCORRECT_HEADER_MESSAGE";
	
	public static final String I18N_INVALID_HANDLE_SQL_MESSAGE = "PMS.I18N_INVALID_HANDLE_SQL_MESSAGE";
	
	public static final String I18N_INVALID_HEADER_MESSAGE = "PMS.I18N_INVALID_HEADER_MESSAGE";
	
	public static final String I18N_INVALID_JSON_MESSAGE = "PMS.I18N_INVALID_JSON_MESSAGE";
	
	/**
	 * The private constructor stops instantiation, so the class is used only through its static
	 * fields.
	 */
	private BaseConstants() {}

}
