/*
 * Picks one directory name out of a file path after stripping a leading prefix directory, counting
 * either from the top of the remaining path or back from the file. Both lookups split the path
 * into segments with splitDir and return "" when the requested level falls on or past the file
 * name.
 */
package com.rallavex.ame.common.util.utils;

import java.io.File;

/**
 * 文件路径解析工具
 **/
public class AmeFileUtils {

    /**
     * 获取文件中指定目录级别中的目录名称
     *
     * @param prefixDir 一般为workspace路径 如果是相对路径，可传空字符串
     * @param filePath  文件路径
     * @param position  文件所在文件夹层级
     */
    public static String getFileDirName(String prefixDir, String filePath, int position) {
        String[] childDirs = splitDir(prefixDir, filePath);
        if (childDirs.length - position < 1) {
            return "";
        }
        return childDirs[position - 1];
    }

    /**
     * 反转获取文件中指定目录级别中的目录名称
     *
     * @param prefixDir 一般为workspace路径
     * @param filePath  文件路径
     * @param reversePosition  文件所在文件夹层级
     */
    public static String getFileDirNameReverse(String prefixDir, String filePath, int reversePosition) {
        String[] childDirs = splitDir(prefixDir, filePath);
        if (childDirs.length - reversePosition < 1) {
            return "";
        }
        return childDirs[childDirs.length - reversePosition - 1];
    }

    private static String[] splitDir(String prefixDir, String filePath) {
        // replace removes every occurrence of the prefix, not just a leading one. An empty prefix
        // leaves the path unchanged.
        String relativePath = filePath.replace(prefixDir, "");
        // Dropping the leading separator keeps an empty first segment out of the split.
        if (relativePath.startsWith(File.separator)) {
            relativePath = relativePath.substring(1);
        }
        return relativePath.split(File.separator);
    }

    /**
     * Prints the lookups traced in the comments above for a sample path.
     */
    public static void main(String[] args) {
        System.out.println(getFileDirName( "/Users/demo-user","/Users/demo-user/workspace/code/target/checkstyle-checker.xml", 1));
        System.out.println(getFileDirName( "/Users/demo-user","/Users/demo-user/workspace/code/target/checkstyle-checker.xml", 2));
        System.out.println(getFileDirName("/Users/demo-user","/Users/demo-user/workspace/code/target/checkstyle-checker.xml", 3));
        System.out.println(getFileDirName("/Users/demo-user","/Users/demo-user/workspace/code/target/checkstyle-checker.xml", 4));
        System.out.println(getFileDirName("/Users/demo-user","/Users/demo-user/workspace/code/target/checkstyle-checker.xml", 5));

        System.out.println("=======");
        System.out.println(getFileDirNameReverse("/Users/demo-user", "/Users/demo-user/aaa/demo/checkstyle-checker.xml", 1));
        System.out.println(getFileDirNameReverse("/Users/demo-user", "/Users/demo-user/aaa/demo/checkstyle-checker.xml", 2));
        System.out.println(getFileDirNameReverse("/Users/demo-user", "/Users/demo-user/aaa/demo/checkstyle-checker.xml", 3));
        System.out.println(getFileDirNameReverse("/Users/demo-user", "/Users/demo-user/aaa/demo/checkstyle-checker.xml", 4));
    }
}
