/*
 * Starts the Spring Boot application after making a custom class loader the main thread's context
 * class loader, so jars in a libs directory under the classpath root can be loaded.
 */
package com.rallavex.ame;

import com.rallavex.ame.custom.classloader.CustomClassLoader;

import de.codecentric.boot.admin.server.config.EnableAdminServer;

import java.net.URL;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@MapperScan("com.rallavex.ame.common.dao.mapper")
@EnableAdminServer
@EnableScheduling
public class AmeApplication {

	public static void main(String[] args) {
		CustomClassLoader customClassLoader = createCustomClassLoader();
		// Set before run so the loader is already in place when startup begins.
		Thread.currentThread().setContextClassLoader(customClassLoader);
		SpringApplication.run(AmeApplication.class, args);
	}

	private static CustomClassLoader createCustomClassLoader() {
		// 创建 CustomClassLoader 并指定父加载器
		CustomClassLoader customClassLoader = new CustomClassLoader(ClassLoader.getSystemClassLoader());

		// 从类路径根目录下的 libs 目录加载 Jar
		URL resource = ClassLoader.getSystemClassLoader().getResource("");
		// If the classpath root yields no resource, the loader is returned without any added jars.
		if (resource != null) {
			// A directory URL path ends with a slash, so "libs" is appended directly.
			customClassLoader.addJarsFromDirectory(resource.getPath() + "libs");
		}

		return customClassLoader;
	}
}
