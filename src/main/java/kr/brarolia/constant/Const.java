/*
 * Collects string constants for request and response handling. They cover JSON keys for head, body
 * and result fields, HTTP-style result codes, user and service fields, and protocol field type
 * names. They also cover resource directory and file type names, component codes and license field
 * names. Unlike BaseConstants it has no private constructor, and some values repeat ones defined
 * there, such as DOT and the "ResourceController" bean id.
 */
package kr.brarolia.constant;

public class Const {
	public static final String DEFAULT_JSON_VIEW_NAME = "defaultJsonView";

	// 단말 OS 구분
	public static final String M_OS_ANDROID 					= "Android";
	/**
	 * The iOS value is the two-word string "iPhone OS", so comparing against "iOS" would not match
	 * it.
	 */
	public static final String M_OS_IOS 					= "iPhone OS"; 

	public static final String HEAD 								= "head";
	public static final String BODY 								= "body";
	public static final String HTTP_BODY 						= "http-body";

	/**
	 * Field names under which a result code and its message are written; the code values below are
	 * kept as strings, not ints.
	 */
	public static final String RESULT_CODE = "result_code";
	public static final String RESULT_MESSAGE = "result_msg";

	public static final String OK = "200";
	public static final String SUCCESS = "Success";
	public static final String INVALID_REQUEST = "400"; 		// 잘못된 Request 오류코드

	/**
	 * FAIL uses "999", a three-digit code set apart from the HTTP-style codes "200", "400" and
	 * "500" around it.
	 */
	public static final String FAIL = "999";

	public static final String EXCEPTION_ERROR = "500"; 					// 에러 발생 시 (웹애플리케이션 에러)

	// Json에서 데이터 추출 시 씀.
	public static final String PARAMETER_NAME 		= "in";

	public static final String USER_DATE_TYPE 			= "user_data_type"; 				// 회원/종업원 구분
	public static final String USER_COM_CODE 			= "user_com_code"; 					// 탑승자 회사 코드, ENT(기업용인 경우)용 code
	public static final String USER_DATA_ENCRYPT		= "user_data_enc";					// 요청 용

	public static final String USER_DATA_ENCRYPT_NAME		= "user_enc_name";					// 요청 용

	public static final String SERVICE_CODE = "service_code";
	public static final String USER_APP_ID = "user_app_id";
	public static final String SERVICE_CODE_DUMMY = "dummy";

	public static final String REST_URI_PATH_VAL = "rest_uri_path_att";

	/**
	 * These are the standard HTTP header names: a session cookie is sent out with Set-Cookie and
	 * comes back in Cookie.
	 */
	public static final String HTTP_RESPONSE_SESSION_HEADER_KEY 	= "Set-Cookie";
	public static final String HTTP_REQUEST_SESSION_HEADER_KEY  		= "Cookie";

	/**
	 * These are the names of field types in a protocol layout. The list and map end markers
	 * contain a space ("LIST END", "MAP END"), so they must be matched with that space.
	 */
	public static final String PROTOCOL_FIELD_TYPE_OBJECT 		= "OBJECT";
	public static final String PROTOCOL_FIELD_TYPE_ARRAY 		= "ARRAY";
	public static final String PROTOCOL_FIELD_TYPE_STRING 		= "STRING";
	public static final String PROTOCOL_FIELD_TYPE_INTEGER 	= "INTEGER";
	public static final String PROTOCOL_FIELD_TYPE_FLOAT 		= "FLOAT";
	public static final String PROTOCOL_FIELD_TYPE_LONG 			= "LONG";
	public static final String PROTOCOL_FIELD_TYPE_BYTE 			= "BYTE";
	public static final String PROTOCOL_FIELD_TYPE_DOUBLE 		= "DOUBLE";
	public static final String PROTOCOL_FIELD_TYPE_LIST 			= "LIST";
	public static final String PROTOCOL_FIELD_TYPE_LIST_END 	= "LIST END";
	public static final String PROTOCOL_FIELD_TYPE_MAP 		= "MAP";
	public static final String PROTOCOL_FIELD_TYPE_MAP_END 	= "MAP END";
	
	public static final String HTTP_SESSION_KEY = "ctx";
	
	public static final String RESOURCE_ROOT 				= "res";
	public static final String RESOURCE_WEB_DIR 			= "www";
	public static final String RESOURCE_NATIVE			= "native";
	public static final String RESOURCE_LANG_DIR 			= "locales";	

	public static final String RESOURCE_HTML 				= "html";
	public static final String RESOURCE_CSS 				= "css";
	public static final String RESOURCE_JS 				= "js";
	public static final String RESOURCE_IMAGE 				= "img";

	/**
	 * Path names reuse the directory names above, so changing RESOURCE_HTML also changes
	 * RESOURCE_PATH_HTML; only the JS library path "mplibs" has its own value.
	 */
	public static final String RESOURCE_PATH_HTML 		= RESOURCE_HTML;
	public static final String RESOURCE_PATH_CSS 			= RESOURCE_CSS;
	public static final String RESOURCE_PATH_JS 			= RESOURCE_JS;
	public static final String RESOURCE_PATH_JS_LIBS 	= "mplibs";
	public static final String RESOURCE_PATH_IMAGE 		= RESOURCE_IMAGE;
	/**
	 * There are four fixed subfolder names under the JS path.
	 */
	public static final String[] RESOURCE_PATH_JS_CHILD_DIR 					= {"mobile", "pc", "shc", "tablet"};	


	/**
	 * Type names differ from directory names for images: the type is "image" while the directory
	 * is "img", so the two sets cannot be swapped for each other.
	 */
	public static final String RESOURCE_HTML_TYPE 			= "html";
	public static final String RESOURCE_CSS_TYPE 				= "css";
	public static final String RESOURCE_JS_TYPE 			= "js";
	public static final String RESOURCE_IMAGE_TYPE 		= "image";

	public static final String RESOURCE_IMAGE_PNG 			= "png";
	public static final String RESOURCE_IMAGE_JPG 			= "jpg";
	public static final String RESOURCE_IMAGE_BMP 			= "bmp";
	public static final String RESOURCE_IMAGE_GIF 			= "gif";

	/**
	 * Each component code starts with "rsc.", the same text as CONTROLLER_RESOURCE_PREFIX,
	 * followed by an operation name.
	 */
	public static final String COMP_CODE_SESSION 			= "rsc.put_session";
	public static final String COMP_CODE_AUTO_UPDATE 		= "rsc.auto_update";
	public static final String COMP_CODE_CRYPTO_KEY 		= "rsc.crypto_key";
	public static final String COMP_CODE_DUMMY 				= "rsc.dummy";
	public static final String COMP_CODE_FILE_UPLOAD		= "rsc.file_upload";

	public static final String REQUEST_BODY 								= "request_body";

	public static final String CONTROLLER_RESOURCE_PREFIX 		= "rsc";
	/**
	 * This holds the same value as BaseConstants.RESOURCE_CONTROLLER; both are
	 * "ResourceController".
	 */
	public static final String CONTROLLER_RESOURCE_BEAN_ID 	= "ResourceController";

	/**
	 * A single "$" character kept as a String, not a char.
	 */
	public static final String FILE_DUPLICATION_CHAR 					= "$";

	public static final String DOT 												= ".";

	//License
	public static final String LICENSE_APP_ID 							= "application_id";
	/**
	 * Field names for license data; LICENSE_FILE_SERVER is a dotted property-style key rather than
	 * a plain field name.
	 */
	public static final String LICENSE_IP_ADDRESS 						= "ip_address";
	public static final String LICENSE_EXPIRATION_DATE 				= "expiration_date";
	public static final String LICENSE_MPSN 							= "mpsn";
	public static final String LICENSE_SN 									= "sn";
	public static final String LICENSE_KEY_INDEX 						= "index";
	public static final String LICENSE_FILE_SERVER						= "license.key.server";
	
	/**
	 * A fully qualified package name given as a plain string, not derived from any class.
	 */
	public static final String COMP_PACKAGE_NAME = "com.popera.server.framework.component";
	
}
