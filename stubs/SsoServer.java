/*
 * 替身SSOServer（stand-in，非真实的SSO服务端）：仅供本地试用示例应用与SSOAbstractFilter。
 * 启动（在项目根目录）：java stubs/SsoServer.java 8081
 *   GET/POST /bp-sso/index.jsp  登录表单（用户名），登录成功后写cookie bpsso_token（DES加密账号），带ticket(t)重定向回s
 *   POST /bp-sso/ticket         以一次性ticket换取authInfo JSON（userMap、userPrivilege、allPrivilege），未知ticket返回空
 * 用户及菜单权限见 stubs/users.properties。
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SsoServer {
	private static final String DES_KEY = "zrxbpsso"; // 与SSODesTool相同的DES密钥
	private static final Properties users = new Properties();
	private static final Map<String, String> tickets = new ConcurrentHashMap<String, String>();
	private static String allPrivilege; // 应用所有菜单：所有用户菜单的合集

	public static void main(String[] args) throws Exception {
		users.load(new InputStreamReader(new FileInputStream("stubs/users.properties"), StandardCharsets.UTF_8));
		Set<String> all = new LinkedHashSet<String>();
		for (String u : users.stringPropertyNames()) {
			for (String url : users.getProperty(u).split(",")) {
				all.add(url.trim());
			}
		}
		allPrivilege = urls(all.toArray(new String[0]));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/bp-sso/index.jsp", SsoServer::login);
		server.createContext("/bp-sso/ticket", SsoServer::ticket);
		server.start();
		System.out.println("替身SSOServer已启动 ---> http://localhost:" + args[0]);
	}

	private static void login(HttpExchange ex) throws java.io.IOException {
		Map<String, String> p = params(ex);
		String user = p.get("user");
		String s = p.getOrDefault("s", "");
		if (user != null && users.containsKey(user)) {
			String t = UUID.randomUUID().toString();
			tickets.put(t, user);
			ex.getResponseHeaders().add("Set-Cookie", "bpsso_token=" + enc(user) + "; Path=/");
			ex.getResponseHeaders().add("Location", s + (s.contains("?") ? "&" : "?") + "t=" + t);
			send(ex, 302, "");
			return;
		}
		String msg = user == null ? "" : user.isEmpty() ? "请输入用户名" : "用户不存在：" + esc(user);
		send(ex, 200, "<html><head><meta charset=\"UTF-8\"><title>SSO登录</title></head><body><p>" + msg + "</p>"
				+ "<form method=\"post\" action=\"/bp-sso/index.jsp\">用户名：<input name=\"user\" required>"
				+ "<input type=\"hidden\" name=\"s\" value=\"" + esc(s) + "\">"
				+ "<input type=\"hidden\" name=\"appid\" value=\"" + esc(p.getOrDefault("appid", "")) + "\">"
				+ "<button>登录</button></form></body></html>");
	}

	private static void ticket(HttpExchange ex) throws java.io.IOException {
		String t = params(ex).get("t");
		String user = t == null ? null : tickets.remove(t);
		if (user == null) {
			send(ex, 200, "");
			return;
		}
		send(ex, 200, "{\"userMap\":{\"EMPEE_ACCT\":\"" + user + "\"},\"userPrivilege\":"
				+ urls(users.getProperty(user).split(",")) + ",\"allPrivilege\":" + allPrivilege + "}");
	}

	private static String urls(String[] urls) {
		StringBuilder sb = new StringBuilder("[");
		for (String url : urls) {
			sb.append(sb.length() > 1 ? "," : "").append("{\"URL\":\"").append(url.trim()).append("\"}");
		}
		return sb.append("]").toString();
	}

	// 查询串与表单参数
	private static Map<String, String> params(HttpExchange ex) throws java.io.IOException {
		String q = ex.getRequestURI().getRawQuery() + "&" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> p = new HashMap<String, String>();
		for (String kv : q.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				p.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8).trim());
			}
		}
		return p;
	}

	private static String enc(String acct) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8), "DES"));
			StringBuilder hex = new StringBuilder();
			for (byte b : cipher.doFinal(acct.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	private static void send(HttpExchange ex, int status, String body) throws java.io.IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "text/html;charset=UTF-8");
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}
}
