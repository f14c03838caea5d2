/*
 * A URLClassLoader that starts with no URLs and delegates to the given parent.
 * addJarsFromDirectory appends each .jar found directly in one directory, without recursing into
 * subfolders.
 */
package com.rallavex.ame.custom.classloader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * 加载插件目录下的jar，供ServiceLoader发现FileServerLoader插件
 */
public class CustomClassLoader extends URLClassLoader {

	public CustomClassLoader(ClassLoader parent) {
		super(new URL[0], parent);
	}

	public void addJarsFromDirectory(String directory) {
		File[] jars = new File(directory).listFiles((dir, name) -> name.endsWith(".jar"));
		// listFiles gives null for a missing path or a non-directory, so such a call adds nothing.
		if (jars == null) {
			return;
		}
		for (File jar : jars) {
			try {
				addURL(jar.toURI().toURL());
			} catch (MalformedURLException e) {
				throw new IllegalArgumentException("invalid jar path: " + jar, e);
			}
		}
	}
}
