/*
 * Polls task-script directories and sends every file it finds straight to the parser sink instead
 * of saving it as a row. Settings come from connector.file.scriptParserDirectoryMonitoring
 * properties. Once Spring has injected them, start initialises the base class for
 * SinkTypeEnum.PARSER. The overridden getters report the directories, poll interval, cache key and
 * script type TASK.
 */
package com.rallavex.ame.core.connector.file.monitor;

import com.rallavex.ame.core.service.model.script.ScriptTypeEnum;
import com.rallavex.ame.core.service.model.script.SinkTypeEnum;

import java.io.File;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 用于监听数仓的脚本目录，进行解析
 **/
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 102)
public class ScriptParserDirectoryMonitoring extends DirectoryMonitoringV1 {

    /**
     * Semicolon-separated; StringUtils.split drops empty parts, so "a;;b" gives two directories
     * and an empty value gives none.
     */
    @Value("${connector.file.scriptParserDirectoryMonitoring.inputDirectories}")
    private String inputDirectoriesStr;

    /**
     * Defaults to 500 when the property is missing, unlike the other monitors here, whose interval
     * property has no default.
     */
    @Value("${connector.file.scriptParserDirectoryMonitoring.pollInterval:500}")
    private Integer pollInterval;

    @Value("${connector.file.scriptParserDirectoryMonitoring.lastAccessTimeCacheKey}")
    private String lastAccessTimeCacheKey;

    @PostConstruct
    private void start() throws Exception {
        super.init(SinkTypeEnum.PARSER);
    }

    @Override
    protected String[] getInputDirectories() {
        return StringUtils.split(inputDirectoriesStr, ";");
    }

    @Override
    protected Integer getPollInterval() {
        return pollInterval;
    }

    @Override
    protected String getLastAccessTimeCacheKey() {
        return lastAccessTimeCacheKey;
    }

    @Override
    protected ScriptTypeEnum getScriptTypeEnum() {
        return ScriptTypeEnum.TASK;
    }

    @Override
    protected void processScript(ScriptBaseInfo scriptBaseInfo, File file) {
        // Hands the file to directIngest with the PARSER sink, so this class writes no script row
        // of its own.
        super.directIngest(scriptBaseInfo, file, SinkTypeEnum.PARSER);
    }

}
