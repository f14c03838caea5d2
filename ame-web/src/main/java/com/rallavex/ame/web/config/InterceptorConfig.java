package com.rallavex.ame.web.config;

import com.rallavex.ame.web.interceptor.TraceIdInterceptor;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class InterceptorConfig implements WebMvcConfigurer {

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		// The interceptor is created with new rather than injected, so Spring does not manage it
		// as a bean.
		registry.addInterceptor(new TraceIdInterceptor()).addPathPatterns("/**");
	}
}
