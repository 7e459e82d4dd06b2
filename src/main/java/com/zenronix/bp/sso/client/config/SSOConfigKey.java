/*
 * Shared names for the SSO client: request parameters, the token cookie, session attribute keys,
 * paths on the SSO server, filter init-parameter names and the no-permission message.
 */
package com.zenronix.bp.sso.client.config;

public class SSOConfigKey {
	/**
	 * Short query parameter names: t carries the ticket, and s carries the encoded return URL on
	 * the login redirect.
	 */
	public static final String TICKET = "t";
	public static final String SERVICE = "s";
	public static final String APP_ID = "appid";
	public static final String BPSSO_COOKIE = "bpsso_token";


	/**
	 * Keys read from the server's JSON reply; the first two also serve as session attribute names.
	 */
	public static final String USER_MAP = "userMap";
	public static final String USER_PRIVILEGE = "userPrivilege";
	public static final String ALL_APP_PRIVILEGE = "allPrivilege";

	public static final String COOKIE_EMPEE_ACCT = "EMPEE_ACCT";

	/**
	 * Appended directly to the configured server address.
	 */
	public static final String SSO_SERVICE_LOGIN_URL = "/bp-sso/index.jsp";
	public static final String SSO_SERVICE_TICKET_URL = "/bp-sso/ticket";

	/**
	 * Names of the filter init parameters read in init.
	 */
	public static final String WHITE_LIST = "whiteList";
	public static final String AJAX_PASS = "ajaxPass";
	public static final String MENU_ULTRA_VIRES = "menuUltraVires";
	public static final String VALIDATE_COOKIE = "validateCookie";
	public static final String SSO_SERAVER_ADDR = "ssoServerAddr";
	
	public static final String MENU_NO_PERMISSION = "当前菜单您无访问权限，请联系管理员！";
}
