/*
 * Hooks the example application into SSOAbstractFilter with two callbacks that only log. One logs
 * the filter name when the filter is initialised. The other logs the user map from the auth map
 * that the base class passes in; the tests show this happens after a ticket login succeeds.
 */
package com.zenronix.bp.sso.example;

import com.zenronix.bp.sso.client.config.SSOConfigKey;
import com.zenronix.bp.sso.client.filter.SSOAbstractFilter;

import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * @ClassName: ExampleSSOFilter
 * @Description: 示例应用的SSO过滤器
 */
public class ExampleSSOFilter extends SSOAbstractFilter {
	private static Logger log = Logger.getLogger(ExampleSSOFilter.class);

	protected void initClient(FilterConfig filterConfig) {
		log.info("示例应用初始化SSO过滤器 ---> " + filterConfig.getFilterName());
	}

	protected void loadAuthInfo(HttpServletRequest request, HttpServletResponse response, Map<String, Object> authMap) {
		// If the map has no USER_MAP entry, string concatenation logs the text "null" rather than
		// failing.
		log.info("示例应用加载用户认证信息 ---> " + authMap.get(SSOConfigKey.USER_MAP));
	}
}
