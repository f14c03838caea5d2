/*
 * On startup, when the ingest switch property equals "open" (case ignored), reads a key=value file
 * from a configured path and replaces all task variables of the configured platform in the
 * database with its entries. getVariableMap parses the file into a map, and refreshDb deletes the
 * platform's rows, then inserts one row per map entry. When the map comes back empty (blank path,
 * missing file, unreadable file or no valid lines), the database is left untouched.
 */
package com.rallavex.ame.core.connector.file.variable;

import com.alibaba.fastjson.JSON;
import com.rallavex.ame.common.dao.dataobject.TaskVariableDO;
import com.rallavex.ame.common.dao.dataobject.TaskVariableDOExample;
import com.rallavex.ame.common.dao.mapper.TaskVariableDOMapper;
import com.rallavex.ame.common.util.logger.LoggerUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class VariableIngestion {

    private static final Logger LOGGER = LoggerFactory.getLogger(VariableIngestion.class);

    @Value("${connector.file.globalVariableFilePath:/data/global_variable.conf}")
    private String variableFilePath;

    @Value("${connector.file.globalVariablePlatform:default}")
    private String variablePlatform;

    @Value("${connector.file.globalVariableIngestSwitch:close}")
    private String variableSwitch;

    @Resource
    private TaskVariableDOMapper taskVariableDOMapper;

    /**
     * Runs once after injection, so the refresh happens only at bean startup; with the default
     * "close" value nothing is read or written.
     */
    @PostConstruct
    public void ingest() {
        LoggerUtil.info(LOGGER, "VariableIngestion ingest start!");
        //如果开关开启，全量替换db中该平台的变量
        if ("open".equalsIgnoreCase(variableSwitch)) {
            LoggerUtil.info(LOGGER, "VariableIngestion ingest open!");
            Map<String, String> globalVars = getVariableMap();
            refreshDb(globalVars);
        }
    }

    private void refreshDb(Map<String, String> globalVars) {
        // Deleting only when there are entries keeps the platform's existing rows if the file
        // yields nothing.
        if (Objects.isNull(globalVars) || globalVars.size() == 0) {
            LoggerUtil.info(LOGGER, "VariableIngestion globalVars is null!");
        } else {
            //删除db中该平台的所有变量
            TaskVariableDOExample deleteExample = new TaskVariableDOExample();
            TaskVariableDOExample.Criteria deleteCriteria = deleteExample.createCriteria();
            deleteCriteria.andTaskPlatformEqualTo(variablePlatform);
            // The delete must come before the inserts, otherwise the rows just inserted for the
            // same platform would be removed too.
            taskVariableDOMapper.deleteByExample(deleteExample);
            //新增文件中的变量
            for (Map.Entry<String, String> entry : globalVars.entrySet()) {
                TaskVariableDO taskVariableDO = new TaskVariableDO();
                taskVariableDO.setTaskPlatform(variablePlatform);
                taskVariableDO.setVarKey(entry.getKey());
                taskVariableDO.setVarValue(entry.getValue());
                taskVariableDOMapper.insertSelective(taskVariableDO);
            }
        }
    }
    
    /**
     * Returns a new HashMap on each call, empty when the path is blank or the file is missing; on
     * a read error the exception is logged and whatever entries were gathered so far are returned.
     */
    public Map<String, String> getVariableMap() {
        Map<String, String> variable = new HashMap<>();
        if (StringUtils.isBlank(variableFilePath)) {
            LoggerUtil.warn(LOGGER, "VariableIngestion refresh filePath null");
            return variable;
        }
        File file = new File(variableFilePath);
        if (!file.exists()) {
            LoggerUtil.warn(LOGGER, "VariableIngestion refresh file not exist");
            return variable;
        }
        try {
            List<String> readLines = FileUtils.readLines(file, "UTF-8");
            for (String line : readLines) {
                //去掉首尾空格
                line = line.trim();
                //跳过空行
                if (StringUtils.isBlank(line)) {
                    continue;
                }
                //跳过不含 key=value 的行，值中的=号会重新拼接
                String[] kv = line.split("=", -1);
                // A line with no '=' splits into a single element and is skipped.
                if (kv.length < 2) {
                    continue;
                }
                StringBuilder value = new StringBuilder();
                // Rejoins the pieces after the first '=', e.g. "url=x=1" splits into
                // ["url","x","1"] and stores key "url" with value "x=1".
                for (int i = 1; i < kv.length; i++) {
                    value.append(kv[i]);
                    if (i != kv.length - 1) {
                        value.append("=");
                    }
                }
                // Key and value are not trimmed around '=', so "a = b" gives key "a " and value "
                // b"; a later line with the same key overwrites the earlier one.
                variable.put(kv[0], value.toString());
            }
            LoggerUtil.info(LOGGER, "VariableIngestion refresh variable:{}", JSON.toJSONString(variable));
        } catch (Exception e) {
            LoggerUtil.error(LOGGER, e, "VariableIngestion refresh error, filePath:{}", variableFilePath);
        }
        return variable;
    }
}
