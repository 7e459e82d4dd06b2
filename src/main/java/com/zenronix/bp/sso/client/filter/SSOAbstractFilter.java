/*
 * A servlet filter base that lets a request through only if it is whitelisted, comes from a
 * session marked with username csss, is an allowed Ajax call, or has a session holding a user map,
 * optionally cross-checked against an encrypted account cookie. Otherwise ssoLogin clears the
 * session and takes one of two paths. Without a ticket it redirects to the SSO server's login page
 * with the encoded current URL. With a ticket parameter it POSTs the ticket to the server's ticket
 * endpoint and stores the returned user data in a fresh session. Subclasses supply initClient, run
 * first in init, and loadAuthInfo, run after each ticket exchange that returns data. A menu check
 * compares the request URL with the application's full menu list, held in one field for all
 * requests, and with the user's own menu list in the session.
 */
package com.zenronix.bp.sso.client.filter;

import com.alibaba.fastjson.JSON;
import com.zenronix.bp.sso.client.config.SSOConfigKey;
import com.zenronix.bp.sso.client.utils.CommonTool;
import com.zenronix.bp.sso.client.utils.SSODesTool;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

/**
 * @ClassName: SSOAbstractFilter
 * @Description: SSO单点登录抽象类(适用于个性化pattern开发)
 */
public abstract class SSOAbstractFilter implements Filter {
    private static Logger log = Logger.getLogger(SSOAbstractFilter.class);

	private boolean ajaxPass = false; // Ajax请求直接放行
	private boolean validateCookie = false; // Cookie校验
	private boolean menuUltraVires = true; // 验证菜单横向越权
	private String ssoServerAddr = ""; // SSOServer地址
	private String appid = ""; // 客户端appid
	/**
	 * Trimmed path prefixes from the whiteList init parameter; an entry of * passes every request.
	 */
	private List<String> whiteList = new ArrayList<String>(); // 排除列表
	private String contextPath = ""; // 应用上下文路径
	/**
	 * Replaced by each ticket exchange and empty until the first one, so before then no URL counts
	 * as a menu path.
	 */
	private List<Map<String, String>> allPrivilege = new ArrayList<Map<String, String>>(); // 应用所有菜单权限集合

	/**
	 * Calls initClient before reading any parameter; a missing ssoServerAddr or appid throws, so
	 * the filter does not start.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		/** begin：客户端实现业务代码 **/
		this.initClient(filterConfig);
		/** end：客户端实现业务代码 **/

		log.info("初始化SSOClient验证过滤器");

		// 白名单路径列表（以','号分割）
		String whiteListString = filterConfig.getInitParameter(SSOConfigKey.WHITE_LIST);
		log.info("SSOClient验证过滤器，白名单 ---> "
				+ (whiteListString == null ? null : whiteListString.replaceAll("\n", "").trim()));

		// Cookie验证标识（true, false）
		validateCookie = Boolean.parseBoolean(filterConfig.getInitParameter(SSOConfigKey.VALIDATE_COOKIE));
		log.info("SSOClient验证过滤器，cookie验证标识 ---> " + validateCookie);

		// Ajax请求是否直接放行（true, false）
		ajaxPass = Boolean.parseBoolean(filterConfig.getInitParameter(SSOConfigKey.AJAX_PASS));
		log.info("SSOClient验证过滤器，Ajax请求是否直接放行 ---> " + ajaxPass);

		// 菜单横向越权标识（true, false），未配置时默认true
		String menuUltraViresString = filterConfig.getInitParameter(SSOConfigKey.MENU_ULTRA_VIRES);
		// Unlike the flags above, a missing value means true; only an explicit value other than
		// true turns the check off.
		menuUltraVires = menuUltraViresString == null || Boolean.parseBoolean(menuUltraViresString);
		log.info("SSOClient验证过滤器，是否验证菜单横向越权 ---> " + menuUltraVires);

		// SSOServer 地址
		ssoServerAddr = filterConfig.getInitParameter(SSOConfigKey.SSO_SERAVER_ADDR);
		log.info("SSOClient验证过滤器，SSOServer 地址 ---> " + ssoServerAddr);
		if (ssoServerAddr == null || ssoServerAddr.equals("")) {
			throw new ServletException("SSOServer地址为空，请在web.xml配置文件中配置[ssoServerAddr]，如：http://ip:port");
		}

		// 客户端应用ID
		appid = filterConfig.getInitParameter("appid");
		log.info("SSOClient验证过滤器，客户端appid ---> " + appid);
		if (appid == null || appid.equals("")) {
			throw new ServletException("ssoClient Appid为空，请在web.xml配置文件中配置[appid]，如：8080");
		}

		// 客户端白名单路径列表（路径前缀，可含或不含应用上下文路径）
		contextPath = filterConfig.getServletContext().getContextPath();
		if (whiteListString != null && !whiteListString.equals("")) {
			// Example: " /static, /login " gives [/static, /login]; an empty piece between two
			// commas gives an empty prefix, which every path starts with.
			for (String u : whiteListString.split(",")) {
				whiteList.add(u.trim());
			}
		}
		
		log.info("SSOClient验证过滤器初始化完成");

	}

	/**
	 * Checks run in a fixed order and the first one that decides returns: whitelist, csss session,
	 * Ajax pass, cookie, session user map, then the menu check.
	 */
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		// Set before any branch, so the no-permission text written below goes out as UTF-8.
		response.setContentType("text/html;charset=UTF-8");
		String requestUrl = request.getRequestURI();
		// 白名单放行
		if (checkWhiteList(getRequestPath(request))) {
			filterChain.doFilter(servletRequest, servletResponse);
			return;
		}
		// ======大渠道sso直接放行，非本系统退出标记
		HttpSession session = request.getSession(false);
		// A session whose username attribute is csss skips every later check, including login and
		// the menu check.
		if (session!=null&&"csss".equals(session.getAttribute("username"))) {
			// 放行
			log.debug("--------------------------------------大渠道跳转requestUrl="+requestUrl);
 			filterChain.doFilter(servletRequest, servletResponse);
			return;
 		}
		// Ajax请求直接放行
		if (ajaxPass) {
			boolean isAjaxReq = CommonTool.isAjax(request);
			if (isAjaxReq) {
				log.debug("SSOClient验证过滤器，Ajax请求直接放行...");
				filterChain.doFilter(request, response);
				return;
			}
		}

		// 校验cookie里的EMPEE_ACCT
		String cookieUserAcct = "";
		if (validateCookie) {
			cookieUserAcct = getEmpeeAcctByCookies(request);
			// The cookie holds the account in encrypted form; an absent or empty cookie is not
			// decrypted and leads straight to login.
			cookieUserAcct = cookieUserAcct.equals("") ? "" : SSODesTool.dec(cookieUserAcct);
			
			log.debug("SSOClient验证过滤器，cookie empee acct ---> " + cookieUserAcct);
			if (cookieUserAcct == null || cookieUserAcct.equals("")) {
				ssoLogin(request, response, filterChain);
				return;
			}
		}

		// session用户信息为空（用户信息为空介入SSO）、session用户信息与cookie客户端的EMPEE_ACCT不一致（介入SSO 验证）
		session = request.getSession(false);
		if (session != null) {
			Map<String, Object> rsMap = (Map<String, Object>) session
					.getAttribute(SSOConfigKey.USER_MAP);
			System.out.print("ssoabstract SESSIONID==========" + request.getSession().getId());
			if (rsMap == null) {
				log.debug("SSOClient验证过滤器，用户session失效[用户信息为空]，跳转SSOServer登录页面，开始SSO登录！");
				ssoLogin(request, response, filterChain);
				return;
			} 
			else {
				// With cookie checking on, the EMPEE_ACCT value in the session's user map must
				// equal the decrypted cookie account, so a cookie that now belongs to another user
				// forces a new login.
				if(validateCookie&&!rsMap.get(SSOConfigKey.COOKIE_EMPEE_ACCT).equals(cookieUserAcct)) {
					log.debug("SSOClient验证过滤器，用户session与Cookie客户端不一致，跳转SSOServer登录页面，开始SSO登录！");
					ssoLogin(request, response, filterChain);
					return;
				}
			}

			// 用户信息存在
			/**
			 * ================================Other service handle ---> begin =====================================
			 */
			// 越权
			if (menuUltraVires && !CommonTool.isAjax(request) && !validateUserPrivilege(request, response)) {
				log.debug(" ----sso doFilter fail--- ");
				response.getWriter().print(SSOConfigKey.MENU_NO_PERMISSION);
				return;
			}
			/**
			 * =================================Other service handle --->end ========================================
			 */
			log.debug(" ----sso doFilter success--- ");
			filterChain.doFilter(servletRequest, servletResponse);
			return;
		} else {
			// 验证失败
			log.debug("SSOClient验证过滤器，用户session失效，跳转登录页面，跳转SSOServer登录页面，开始SSO登录！");
			ssoLogin(request, response, filterChain);
			return;
		}

	}

	public void destroy() {
	}

	private String getRequestPath(HttpServletRequest request) {
		// Example: context /app, servlet path /svc and path info /a/b give /app/svc/a/b.
		String path = request.getContextPath() + request.getServletPath();
		String pathInfo = request.getPathInfo();
		return pathInfo == null ? path : path + pathInfo;
	}

	private boolean checkWhiteList(String requestUrl) {
		if (whiteList != null && whiteList.size() > 0) {
			if (whiteList.contains("*")) {
				return true;
			} else {
				for (String u : whiteList) {
					// Each prefix is tried both as written and after the context path, so with
					// context /app both /static and /app/static match /app/static/x.js.
					if (requestUrl.startsWith(u) || requestUrl.startsWith(contextPath + u)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	// sso单点登录
	private void ssoLogin(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws IOException, ServletException {

		// getSession() creates a session if none exists and then invalidates it, so no earlier
		// user data carries into the new login.
		request.getSession().invalidate();
		/**
		 * 清空SESSION信息
		 */
		log.info("SSOClient验证过滤器，SSO认证前，先清空原始的session数据");
		String ssoAuthInfo = "";
        // 查询ticket信息
		String ticket = request.getParameter(SSOConfigKey.TICKET);
		log.info("SSOClient验证过滤器，Client请求的ticket ---> " + ticket);
		// 设置登录成功后的跳转页面
		String requestUrl = request.getRequestURL().toString();
		String queryStr = request.getQueryString();
		if (queryStr != null && !queryStr.equals("")) {
			requestUrl += "?" + queryStr;
		}
		// The full URL with its query string is encoded so it fits into the single s parameter of
		// the login redirect.
		String clientUrl = URLEncoder.encode(requestUrl, "UTF-8");
		log.debug("clientUrl ---> " + clientUrl);
		log.info("SSOClient验证过滤器，Client请求的Url ---> " + clientUrl);
		// Without a ticket the request is redirected to the login page with the return URL and
		// appid; a later request that carries t takes the branch below.
		if (ticket == null || "".equals(ticket)) { // ticket 为空，重定向到SSO服务
			String authUrl = ssoServerAddr + SSOConfigKey.SSO_SERVICE_LOGIN_URL + "?" + SSOConfigKey.SERVICE + "="
					+ clientUrl + "&" + SSOConfigKey.APP_ID + "=" + appid;
			log.info("SSOClient验证过滤器，向SSOServer请求，请求URL为 ---> " + authUrl);
			response.sendRedirect(authUrl);
		} else { // 向SSOServer 发送 HttpClient 认证（ticket）
			// POST 请求响应 userMap
			PostMethod postMethod = new PostMethod(ssoServerAddr + SSOConfigKey.SSO_SERVICE_TICKET_URL);
			postMethod.addParameter(SSOConfigKey.TICKET, ticket);
			HttpClient httpClient = new HttpClient();
			try {
				httpClient.executeMethod(postMethod);
				ssoAuthInfo = new String(postMethod.getResponseBody(), "UTF-8");
			} catch (Exception e) {
				// Any failure while calling or reading is treated like an empty reply.
				ssoAuthInfo = "";
				log.error("SSOClient验证过滤器，根据ticket获取用户信息失败 ---> ", e);
			} finally {
				postMethod.releaseConnection();
			}

			// 判断响应状态
			if (ssoAuthInfo == null || "".equals(ssoAuthInfo)) {
				log.error("SSOClient验证过滤器，认证失败");
				// Sends the user to the bare login page, without the return URL or appid.
				response.sendRedirect(ssoServerAddr + SSOConfigKey.SSO_SERVICE_LOGIN_URL);
				return;
			}
			log.info("SSOClient验证过滤器，登录成功 ---> " + ssoAuthInfo);
			
            Map<String, Object> authMap = JSON.parseObject(ssoAuthInfo);

			/**
			 * =======================Server端返回的 authInfo 信息 json格式============================== 
			 * 1.用户菜单（userPrivilege) 
			 * 2.应用菜单 (allPrivilege） 
             * 3.用户信息（userMap）
			 */
			HttpSession session = request.getSession(); // 重新生成会话
			session.setAttribute(SSOConfigKey.USER_MAP, authMap.get(SSOConfigKey.USER_MAP));
			session.setAttribute(SSOConfigKey.USER_PRIVILEGE, authMap.get(SSOConfigKey.USER_PRIVILEGE));
			// Kept on the filter instance, not in the session, so the latest ticket exchange sets
			// the menu list that every later request is checked against.
			allPrivilege = (List<Map<String, String>>) authMap.get(SSOConfigKey.ALL_APP_PRIVILEGE);

			// 业务客户端必须实现的方法
			this.loadAuthInfo(request, response, authMap);

			// loadAuthInfo has already run here, so the subclass sees the auth data even when the
			// menu check then refuses the request.
			if (menuUltraVires && !CommonTool.isAjax(request) && !validateUserPrivilege(request, response)) {
				response.getWriter().print(SSOConfigKey.MENU_NO_PERMISSION);
			    return;
			}

            // The request that carried the ticket goes on down the chain as it is; it is not
            // redirected to drop t from the URL.
            filterChain.doFilter(request, response);
			
	    }

	}


	/**
	 * @MethodName: getEmpeeAcctByCookies
	 * @Description: 从cookie(bpsso_token)中获取加密的用户账号
	 */
	private String getEmpeeAcctByCookies(HttpServletRequest request) {
		// Returns the value of the first bpsso_token cookie, or an empty string when there are no
		// cookies or none has that name.
		Cookie[] cookies = request.getCookies();
		String empeeAcct = "";
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (SSOConfigKey.BPSSO_COOKIE.equals(cookie.getName())) {
					empeeAcct = cookie.getValue();
					break;
				}
			}
		}
		return empeeAcct;
	}

	/**
	 * @MethodName: validateUserPrivilege
	 * @Description: 纵向越权验证，如果该访问路径为菜单路径，判断用户是否拥有该菜单权限
	 */
	private boolean validateUserPrivilege(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		log.debug("纵向越权开始验证...");
		// A session with no user menu list fails the check, even for paths that are not menus.
		if (request.getSession().getAttribute(SSOConfigKey.USER_PRIVILEGE) == null) {
			log.info("用户权限菜单为空，不具备当前访问权限...");
			return false;
		} else {
			List<Map<String, String>> userPrivilege = (List<Map<String, String>>) request.getSession().getAttribute(
					SSOConfigKey.USER_PRIVILEGE);
			log.debug("当前访问路径 before :" + request.getRequestURL().toString());
			log.debug("request.getQueryString()======" + request.getQueryString());
			// 获取requestURL路径
			String menuPath = request.getRequestURL().toString();
			if (request.getQueryString() != null && !request.getQueryString().equals("")) {
				menuPath += "?" + request.getQueryString();
			}
			log.debug("当前访问路径 after:" + menuPath);

			// 判断该路径是否属于应用菜单路径，默认false（不属于菜单路径）
			boolean isAllPrivilege = false;
			// A path counts as a menu only if some non-blank URL in allPrivilege occurs in it; a
			// path that is not a menu is allowed.
			for (int i = 0; i < allPrivilege.size(); i++) {
				Map<String, String> singlePrivilege = allPrivilege.get(i);
				String singleUrl = singlePrivilege.get("URL");
				if (singleUrl != null && !singleUrl.trim().equals("") && menuPath.indexOf(singleUrl) != -1) {
					isAllPrivilege = true;
					break;
				}
			}

			boolean isUserPrivilege = false;
			if (isAllPrivilege) { // 判断当前访问路径为菜单路径
				if (userPrivilege == null || userPrivilege.size() == 0) {
					log.info("纵向越权验证，用户不具备此访问路径[" + menuPath + "]的权限，用户权限为空...");
					return false; // 因为该请求路径是菜单路径，若用户权限菜单为空，返回没有权限
				}
				// Same substring test against the user's own entries; one match is enough to allow
				// access.
				for (int i = 0; i < userPrivilege.size(); i++) {
					Map<String, String> userSingleMap = userPrivilege.get(i);
					String userSingleUrl = userSingleMap.get("URL");
					if (userSingleUrl != null && !userSingleUrl.trim().equals("")
							&& menuPath.indexOf(userSingleUrl) != -1) {
						isUserPrivilege = true;
						break;
					}
				}

				if (!isUserPrivilege) {
					log.info("纵向越权验证，用户不具备此方位路径[" + menuPath + "]的权限");
					return false;
				} else {
					return true;
				}
			} else {
				log.info("纵向越权验证，此访问路径[" + menuPath + "]不为菜单路径...");
				return true;
			}
		}
	}

	/** abstract method start **/

	protected abstract void initClient(FilterConfig filterConfig);

	/**
	 * Called with the parsed server reply after the session attributes are set, so the subclass
	 * can keep more of that reply.
	 */
	protected abstract void loadAuthInfo(HttpServletRequest request, HttpServletResponse response,
			Map<String, Object> authMap);

	/** abstract method end **/

}
