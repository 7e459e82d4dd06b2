/*
 * Detects requests sent through XMLHttpRequest.
 */
package com.zenronix.bp.sso.client.utils;

import javax.servlet.http.HttpServletRequest;

public class CommonTool {

	// 是否为Ajax请求（请求头 X-Requested-With: XMLHttpRequest）
	public static boolean isAjax(HttpServletRequest request) {
		// Calling equals on the constant gives false, not an exception, when the header is absent.
		return "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
	}
}
