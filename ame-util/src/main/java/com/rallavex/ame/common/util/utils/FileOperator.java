/*
 * UTF-8 file read, write and move helpers that log IOExceptions instead of throwing them. A
 * failure is therefore visible to a caller only as an empty result, or not at all for writes and
 * moves.
 */
package com.rallavex.ame.common.util.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileOperator {
    private static final Logger LOG = LoggerFactory.getLogger(FileOperator.class);
    public static final String ENCODING_UTF_8 = "UTF-8";
    /**
     * The byte order mark character, which the UTF-8 reader keeps as the first character of the
     * first line.
     */
    private static final String BOM = "\ufeff";

    /**
     * read file string
     *
     * @param file
     * @return string
     */
    public static String readFileString(File file) {
        // A missing file or a read error yields "", not null.
        String result = "";
        if (file.exists()) {
            try {
                List<String> readLines = FileUtils.readLines(file, ENCODING_UTF_8);
                // Each line is checked for a leading BOM, not just the first. Lines are rejoined
                // with "\n", so CRLF endings become LF and a trailing newline is dropped.
                result = readLines.stream().map(s -> {
                    if (s.startsWith(BOM)) {
                        s = s.substring(1);
                    }
                    return s;
                }).collect(Collectors.joining("\n"));
            } catch (IOException e) {
                LOG.error("readFileString {} occur error , error message is {} , exception is {} ", file.getName(), e.getMessage(), e);
            }
        }
        //去掉字符串中的ascii为0的非法字符
        if (StringUtils.isNotBlank(result)) {
            // Removes every NUL character from the text.
            result = result.replaceAll("\0", "");
        }
        return result;
    }

    /**
     * read file strings
     *
     * @param file
     */
    public static List<String> readFileStrings(File file) {
        // Unlike readFileString, the lines keep any BOM and NUL characters. A missing file or a
        // read error gives an empty list.
        List<String> result = new ArrayList<>();
        if (file.exists()) {
            try {
                result = FileUtils.readLines(file, ENCODING_UTF_8);
                // The whole file content is written to the log at INFO level.
                LOG.info("readFileStrings file {} , the content is {} ", file.getAbsolutePath(), result);
            } catch (IOException e) {
                LOG.error("readFileStrings {} occur error , error message is {} , exception is {} ", file.getName(), e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * write file
     *
     * @param append
     * @param fileName
     * @param content
     */
    public static void writeFile(boolean append, String fileName, String content) {
        try {
            File file = new File(fileName);
            // With append false the file is overwritten. A failure is only logged.
            FileUtils.write(file, content, ENCODING_UTF_8, append);
        } catch (IOException e) {
            LOG.error("writeFile {} occur error , error message is {} , exception is {} ", fileName, e.getMessage(), e);
        }
    }

    /**
     * 文件改名或者移动位置
     *
     * @param sourceFileName
     * @param destFileName
     */
    public static void renameFile(String sourceFileName, String destFileName) {
        try {
            File file = new File(sourceFileName);
            // A missing source returns silently without logging.
            if (!file.exists()) {
                return;
            }
            // moveFile throws when the destination already exists, and that case is caught and
            // logged like any other IOException.
            FileUtils.moveFile(file, new File(destFileName));
        } catch (IOException e) {
            LOG.error("renameFile sourceFileName is {} destFileName is {}  occur error , error message is {} , exception is {} ", sourceFileName, destFileName, e.getMessage(), e);
        }
    }
}
