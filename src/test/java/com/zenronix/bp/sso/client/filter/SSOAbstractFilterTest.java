/*
 * Tests SSOAbstractFilter against an HTTP server that answers the ticket endpoint; the server
 * listens on a free localhost port and is built once per class. Each test builds a filter from
 * init parameters and sends Spring mock requests through doFilter. It then judges the outcome by
 * whether the mock chain got the request, together with the redirect URL or the response body. The
 * fields loadedAuthMap and response are shared between the helpers and the tests, and response is
 * replaced on every passes call.
 */
package com.zenronix.bp.sso.client.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.zenronix.bp.sso.client.config.SSOConfigKey;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class SSOAbstractFilterTest {
	// SSOServer以DES密钥加密写入cookie(bpsso_token)的账号
	private static final String TOKEN_ZHANGSAN = "23ff7f915bdc427c21a080ebcd6616e2";
	private static final String TOKEN_LISI = "94b3e67a51fd47dc";
	/**
	 * The user has only /menu/a, while the application's menus are /menu/a and /menu/b, so a menu
	 * check must block /menu/b.
	 */
	private static final String AUTH_INFO = "{\"userMap\":{\"EMPEE_ACCT\":\"zhangsan\"},\"userPrivilege\":[{\"URL\":\"/menu/a\"}],"
			+ "\"allPrivilege\":[{\"URL\":\"/menu/a\"},{\"URL\":\"/menu/b\"}]}";

	/**
	 * The ticket handler returns AUTH_INFO only for a POST whose body is exactly "t=t"; any other
	 * ticket gets an empty body.
	 */
	private static HttpServer ssoServer; // SSOServer的ticket接口：ticket "t" 换取 AUTH_INFO，其余为空
	private static String addr;
	/**
	 * Set by the anonymous filter's loadAuthInfo; a test resets it to null to detect that the hook
	 * was not called.
	 */
	private Map<String, Object> loadedAuthMap;
	/**
	 * Replaced on each passes call, so read it only after the passes call it belongs to.
	 */
	private MockHttpServletResponse response;

	@BeforeClass
	public static void startSsoServer() throws Exception {
		// Port 0 lets the system choose a free port, which is read back to build addr.
		ssoServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		ssoServer.createContext(SSOConfigKey.SSO_SERVICE_TICKET_URL, ex -> {
			// The \A delimiter makes Scanner return the whole body as one token.
			String body = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			byte[] answer = ("POST".equals(ex.getRequestMethod()) && "t=t".equals(body) ? AUTH_INFO : "").getBytes("UTF-8");
			// A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked
			// body.
			ex.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(answer);
			}
		});
		ssoServer.start();
		addr = "http://127.0.0.1:" + ssoServer.getAddress().getPort();
	}

	@AfterClass
	public static void stopSsoServer() {
		ssoServer.stop(0);
	}

	/**
	 * Arguments are name/value pairs taken two at a time; an odd count throws
	 * ArrayIndexOutOfBoundsException at params[i + 1].
	 */
	private SSOAbstractFilter filter(String... params) throws ServletException {
		MockFilterConfig config = new MockFilterConfig();
		for (int i = 0; i < params.length; i += 2) {
			config.addInitParameter(params[i], params[i + 1]);
		}
		// The subclass records the auth map it is handed, so tests can check what the base class
		// passed and whether it called the hook.
		SSOAbstractFilter filter = new SSOAbstractFilter() {
			protected void initClient(FilterConfig filterConfig) {
			}

			protected void loadAuthInfo(HttpServletRequest request, HttpServletResponse response, Map<String, Object> authMap) {
				loadedAuthMap = authMap;
			}
		};
		filter.init(config);
		return filter;
	}

	/**
	 * Supplies the two parameters that init requires, plus one option under test.
	 */
	private SSOAbstractFilter filter(String name, String value) throws ServletException {
		return filter("ssoServerAddr", addr, "appid", "app", name, value);
	}

	private static MockHttpServletRequest request(String path, MockHttpSession session) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
		// The Spring mock does not derive the servlet path from the URI, so the path is set to the
		// same value here.
		request.setServletPath(path);
		request.setSession(session);
		return request;
	}

	private static MockHttpSession session(String acct) {
		MockHttpSession session = new MockHttpSession();
		// Mimics a logged-in user whose privilege list is empty.
		session.setAttribute(SSOConfigKey.USER_MAP, Collections.singletonMap(SSOConfigKey.COOKIE_EMPEE_ACCT, acct));
		session.setAttribute(SSOConfigKey.USER_PRIVILEGE, Collections.emptyList());
		return session;
	}

	// 返回请求是否到达后续过滤链
	private boolean passes(SSOAbstractFilter filter, MockHttpServletRequest request) throws Exception {
		response = new MockHttpServletResponse();
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(request, response, chain);
		// MockFilterChain keeps the request only when the filter calls chain.doFilter, so a
		// non-null request means it passed.
		return chain.getRequest() != null;
	}

	private String loginUrl(String service) throws Exception {
		return addr + "/bp-sso/index.jsp?s=" + URLEncoder.encode(service, "UTF-8") + "&appid=app";
	}

	@Test
	public void initRefusesWithoutServerAddrOrAppid() throws Exception {
		// Each array supplies only one of the two required parameters, and init must throw
		// ServletException in both cases.
		for (String[] params : new String[][] { { "appid", "app" }, { "ssoServerAddr", addr } }) {
			try {
				filter(params);
				// An AssertionError is not a ServletException, so it escapes the catch and fails
				// the test.
				throw new AssertionError("init without " + params[0] + " must fail");
			} catch (ServletException expected) {
			}
		}
	}

	@Test
	public void whiteListPassesWithoutSession() throws Exception {
		SSOAbstractFilter filter = filter("whiteList", "/login, /public");
		assertEquals(true, passes(filter, request("/public/a.html", null)));
		assertEquals(false, passes(filter, request("/home", null)));
		assertEquals(false, passes(filter, request("/menu/public/a.html", null)));
		assertEquals(true, passes(filter("whiteList", "*"), request("/home", null)));
	}

	@Test
	public void noSessionRedirectsToSsoLogin() throws Exception {
		MockHttpServletRequest request = request("/home", null);
		request.setQueryString("a=1&b=2");
		assertEquals(false, passes(filter("ajaxPass", "false"), request));
		assertEquals(loginUrl("http://localhost/home?a=1&b=2"), response.getRedirectedUrl());
	}

	@Test
	public void ticketLoginFillsSessionAndCallsLoadAuthInfo() throws Exception {
		SSOAbstractFilter filter = filter("menuUltraVires", "true");
		MockHttpServletRequest request = request("/home", null);
		request.addParameter("t", "t");
		assertEquals(true, passes(filter, request));
		assertEquals("zhangsan", ((Map<?, ?>) request.getSession().getAttribute(SSOConfigKey.USER_MAP)).get("EMPEE_ACCT"));
		assertNotNull(request.getSession().getAttribute(SSOConfigKey.USER_PRIVILEGE));
		assertEquals(request.getSession().getAttribute(SSOConfigKey.USER_MAP), loadedAuthMap.get(SSOConfigKey.USER_MAP));

		loadedAuthMap = null;
		request = request("/home", null);
		request.addParameter("t", "unknown");
		// The unknown ticket gets an empty answer, so the filter redirects to the bare login page
		// without s or appid, and loadAuthInfo is never called.
		assertEquals(false, passes(filter, request));
		assertEquals(addr + "/bp-sso/index.jsp", response.getRedirectedUrl());
		assertNull(loadedAuthMap);
	}

	@Test
	public void sessionPassesAndMenuPrivilegeIsChecked() throws Exception {
		// With the check off, /menu/b passes even though the session's privilege list is empty.
		assertEquals(true, passes(filter("menuUltraVires", "false"), request("/menu/b", session("zhangsan"))));

		SSOAbstractFilter filter = filter("ajaxPass", "false"); // 未配置menuUltraVires时默认校验
		MockHttpServletRequest login = request("/home", null);
		login.addParameter("t", "t");
		passes(filter, login);
		MockHttpSession session = (MockHttpSession) login.getSession();
		// /menu/b is among all menus but not the user's, so it is blocked with MENU_NO_PERMISSION.
		// /menu/a is in both and passes. /home is in neither and also passes.
		assertEquals(false, passes(filter, request("/menu/b", session)));
		assertEquals(SSOConfigKey.MENU_NO_PERMISSION, response.getContentAsString());
		assertEquals(true, passes(filter, request("/menu/a", session)));
		assertEquals(true, passes(filter, request("/home", session)));
	}

	@Test
	public void ajaxPassLetsXmlHttpRequestThrough() throws Exception {
		MockHttpServletRequest request = request("/data", null);
		request.addHeader("X-Requested-With", "XMLHttpRequest");
		// The request has no session, so with ajaxPass false it is stopped.
		assertEquals(true, passes(filter("ajaxPass", "true"), request));
		assertEquals(false, passes(filter("ajaxPass", "false"), request));
	}

	@Test
	public void validateCookieComparesAccountWithSession() throws Exception {
		SSOAbstractFilter filter = filter("validateCookie", "true");
		// The cases are the matching token, another account's token, no cookie, and text that
		// cannot be decrypted.
		for (String token : new String[] { TOKEN_ZHANGSAN, TOKEN_LISI, null, "not-des" }) {
			MockHttpServletRequest request = request("/home", session("zhangsan"));
			if (token != null) {
				request.setCookies(new Cookie(SSOConfigKey.BPSSO_COOKIE, token));
			}
			// The == test compares references and holds only for the constant itself; only that
			// token is expected to pass, and every other case should redirect to login.
			assertEquals(token, token == TOKEN_ZHANGSAN, passes(filter, request));
			assertEquals(token, token == TOKEN_ZHANGSAN ? null : loginUrl("http://localhost/home"), response.getRedirectedUrl());
		}
	}

	@Test
	public void channelSessionPasses() throws Exception {
		// This session has no USER_MAP, only a username attribute, yet it is expected to pass with
		// validateCookie on and no cookie.
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("username", "csss");
		assertEquals(true, passes(filter("validateCookie", "true"), request("/home", session)));
	}
}
