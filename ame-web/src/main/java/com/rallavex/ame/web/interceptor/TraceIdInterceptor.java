/*
 * Puts a fresh random UUID under the MDC key traceId before each handler runs and removes it when
 * the request completes. MDC is thread-local, so the removal stops the id from staying on a pooled
 * thread for its next request.
 */
package com.rallavex.ame.web.interceptor;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 为每个请求生成traceId，放入日志MDC
 */
public class TraceIdInterceptor implements HandlerInterceptor {

	private static final String TRACE_ID = "traceId";

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
		MDC.put(TRACE_ID, UUID.randomUUID().toString());
		return true;
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler,
			Exception ex) {
		MDC.remove(TRACE_ID);
	}
}
