/*
 * Watches a set of input directories and feeds each created or changed file into one of two paths.
 * Files named global_variable.conf or date_variable.conf are parsed into name/value maps and
 * stored in the Redis cache. Any other file with a known extension becomes a script, which is
 * either ingested directly through TaskScriptProcessHandler or handed to the subclass's
 * processScript, depending on ingestion.type. After a file is handled, its processing time is
 * cached under a per-host, per-path key. At startup, a CompensateTask per directory compares those
 * cached times with file modification times and replays files changed while the service was down.
 */
package com.rallavex.ame.core.connector.file.monitor;

import com.rallavex.ame.common.util.utils.FileOperator;
import com.rallavex.ame.core.connector.file.customization.CustomizationNameEnum;
import com.rallavex.ame.core.connector.file.customization.CustomizationServiceFactory;
import com.rallavex.ame.core.service.cache.CacheRedisManager;
import com.rallavex.ame.core.service.model.message.FileExtensionEnum;
import com.rallavex.ame.core.service.model.script.ScriptContext;
import com.rallavex.ame.core.service.model.script.ScriptTypeEnum;
import com.rallavex.ame.core.service.model.script.SinkTypeEnum;
import com.rallavex.ame.core.service.model.script.SqlGrammarTypeEnum;
import com.rallavex.ame.core.service.model.script.SqlScript;
import com.rallavex.ame.core.service.model.script.TaskScript;
import com.rallavex.ame.core.service.model.script.TaskScriptStatusEnum;
import com.rallavex.ame.core.service.script.handler.TaskScriptProcessHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public abstract class DirectoryMonitoringV1 {
    private static final Logger LOG = LoggerFactory.getLogger(DirectoryMonitoringV1.class);
    private static final Logger MESSAGE_PUBLISH_DETAIL = LoggerFactory
            .getLogger("AME-SERVICE-MESSAGE-PUBLISH-DETAIL");
    /**
     * Created in init and read by destroy; it stays null if init returned early because no
     * directories were configured.
     */
    private FileAlterationMonitor monitor;
    @Resource
    protected CacheRedisManager cacheRedisManager;
    @Resource
    protected ThreadPoolTaskExecutor threadPoolTaskExecutor;
    /**
     * Filled lazily by getHostAddress and reused in every file sync cache key.
     */
    protected String localHostAddress = null;
    @Value("${sql.variable.databases.position:1}")
    protected Integer databaseNamePosition;

    @Value("${ingestion.sqlGrammarType:HIVE}")
    protected String sqlGrammarType;

    /**
     * The value "direct" (the default, compared ignoring case) sends scripts to directIngest; any
     * other value sends them to the subclass's processScript.
     */
    @Value("${ingestion.type:direct}")
    protected String ingestionType;

    @Resource
    protected TaskScriptProcessHandler taskScriptProcessHandler;

    @Resource
    private CustomizationServiceFactory customizationServiceFactory;

    /**
     * Subclass hooks: the directories to watch, the poll interval in milliseconds handed to
     * FileAlterationMonitor, the prefix of the last access cache keys, the script type for direct
     * ingestion, and the non-direct script handler.
     */
    protected abstract String[] getInputDirectories();

    protected abstract Integer getPollInterval();

    protected abstract String getLastAccessTimeCacheKey();

    protected abstract ScriptTypeEnum getScriptTypeEnum();

    protected abstract void processScript(ScriptBaseInfo scriptBaseInfo, File file);

    /**
     * Must run before any events are delivered: it builds one observer per existing directory,
     * starts a compensation scan for each, and only then starts polling.
     */
    protected void init(SinkTypeEnum sinkTypeEnum) throws Exception {
        String[] inputDirectories = this.getInputDirectories();
        if (inputDirectories == null || inputDirectories.length == 0) {
            LOG.error("DirectoryMonitoring init failed ，inputDirectory is null");
            return;
        }
        LOG.info("inputDirectory:{}", inputDirectories);

        this.monitor = new FileAlterationMonitor(getPollInterval());
        for (String directory : inputDirectories) {
            File file = new File(directory);
            // Missing paths or plain files are only logged, so the monitor still starts for the
            // remaining directories, even if none are left.
            if ((!file.exists()) || (!file.isDirectory())) {
                LOG.warn("DirectoryMonitoring init , directory {} is not existed , ignore it ...",
                        directory);

            } else {
                FileAlterationObserver observer = new FileAlterationObserver(directory);
                FileAlterationListener listener = new FileAlterationListenerAdaptor() {
                    @Override
                    public void onFileCreate(File file) {
                        execute(directory, file, sinkTypeEnum);
                    }

                    // Both creation and modification route to execute, so rewriting a file
                    // reprocesses it in full.
                    public void onFileChange(File file) {
                        execute(directory, file, sinkTypeEnum);
                    }
                };
                observer.addListener(listener);
                this.monitor.addObserver(observer);
                // Queued before monitor.start, so the compensation scan and live events may both
                // reach execute for the same file.
                createCompensateTask(directory, sinkTypeEnum);
            }
        }
        monitor.start();
        LOG.info("DirectoryMonitoring init successful ，inputDirectory is {} ",
                inputDirectories);
    }

    /**
     * Runs the scan on the thread pool, so init does not block for the scan or its startup delay.
     * The extension filter is taken from every FileExtensionEnum value.
     */
    protected void createCompensateTask(String directory, SinkTypeEnum sinkTypeEnum) {

        List<String> extensionList = Arrays.stream(FileExtensionEnum.values()).map(x -> x.getExtension())
                .collect(Collectors.toList());
        String[] extensions = extensionList.toArray(new String[extensionList.size()]);

        CompensateTask compensateTask = new CompensateTask().setDirectory(directory).setExtensions(extensions)
                .setSinkTypeEnum(sinkTypeEnum);
        threadPoolTaskExecutor.execute(compensateTask);
        LOG.info("DirectoryMonitoring init , directory {} init successful", directory);
    }

    /**
     * Shared entry point for live events and CompensateTask replays. Any Throwable is logged and
     * swallowed so one bad file does not stop monitoring. recordLastAccessTime is skipped on
     * failure, so a failed file keeps an old or missing access time and qualifies for replay on
     * the next startup.
     */
    public void execute(String directory, File file, SinkTypeEnum sinkTypeEnum) {
        try {
            LOG.info("onFileChange  file:{} ", file.getName());
            if (this.isGlobalVariable(file)) {
                LOG.info("updateGlobalVariable  file:{} ", file.getName());
                this.updateGlobalVariable(file, "db_global_variable");
            } else if (this.isDateVariable(file)) {
                LOG.info("updateGlobalVariable  file:{} ", file.getName());
                this.updateGlobalVariable(file, "db_date_variable");
            } else {
                // Throws for unknown extensions, which skips the rest of the block and the access
                // time record through the catch below.
                this.checkFileExtension(file);
                ScriptBaseInfo scriptBaseInfo = this.customizationServiceFactory
                        .getCustomizationService(CustomizationNameEnum.DEFAULT)
                                .getScriptBaseInfo(directory, file);
                if ("direct".equalsIgnoreCase(ingestionType)) {
                    this.directIngest(scriptBaseInfo, file, sinkTypeEnum);
                } else {
                    this.processScript(scriptBaseInfo, file);
                }
            }
            this.recordLastAccessTime(file.getPath());
        } catch (Throwable e) {
            LOG.error("onFileChange;  file :{}", file.getPath(), e);
        }

    }

    /**
     * Wraps the whole file content as a single SqlScript in the dialect configured by
     * ingestion.sqlGrammarType. The task is created with status NEW, and the datasource, database
     * and schema come from the ScriptBaseInfo.
     */
    protected void directIngest(ScriptBaseInfo scriptBaseInfo, File file, SinkTypeEnum sinkTypeEnum) {
        String content = FileOperator.readFileString(file);
        TaskScript taskScript = new TaskScript();
        taskScript.setTaskId(scriptBaseInfo.getTaskId());
        taskScript.setTaskName(file.getName());
        taskScript.setTaskStatus(TaskScriptStatusEnum.NEW);
        taskScript.setContextDb(scriptBaseInfo.getDatabaseName());
        SqlGrammarTypeEnum sqlGrammarTypeEnum = SqlGrammarTypeEnum.getByName(this.sqlGrammarType);
        // This check only runs when the JVM has assertions enabled.
        assert sqlGrammarTypeEnum != null;
        SqlScript sqlScript = SqlScript.builder().sqlDialect(sqlGrammarTypeEnum.getSqlDialect()).script(content)
                .build();
        taskScript.setScriptContent(Collections.singletonList(sqlScript));
        ScriptTypeEnum scriptTypeEnum = this.getScriptTypeEnum();
        ScriptContext scriptContext = new ScriptContext();
        scriptContext.setTaskScript(taskScript);
        scriptContext.setScriptType(scriptTypeEnum);
        scriptContext.setDatasourceName(scriptBaseInfo.getDatasourceName());
        scriptContext.setContextDb(scriptBaseInfo.getDatabaseName());
        scriptContext.setDatabaseSchema(scriptBaseInfo.getSchemaName());
        scriptContext.setScriptPath(file.getPath());
        this.taskScriptProcessHandler.process(scriptContext, sinkTypeEnum);
    }

    /**
     * Called by the container at shutdown: each observer is destroyed first, then the polling
     * thread is stopped.
     */
    @PreDestroy
    private void destroy() {
        try {
            LOG.info("DirectoryMonitoring stopping ");
            if (this.monitor == null) {
                LOG.info("DirectoryMonitoring monitor is null ");
            } else {
                Iterable<FileAlterationObserver> observers = this.monitor.getObservers();
                Iterator<FileAlterationObserver> observerIterator = observers.iterator();

                while (observerIterator.hasNext()) {
                    FileAlterationObserver observer = observerIterator.next();
                    observer.destroy();
                    LOG.info("DirectoryMonitoring observer {} destroying ", observer);
                }

                monitor.stop();
                LOG.info("DirectoryMonitoring stopped ");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOG.error("DirectoryMonitoring stopping occur error ", e);
        }

    }

    /**
     * Returns the first subdirectory under prefixDir, or null when the file sits directly in it.
     * For example, prefix /data/in with path /data/in/ds1/a.sql gives "/ds1/a.sql", then
     * "ds1/a.sql", which splits into [ds1, a.sql] and returns "ds1"; /data/in/a.sql splits into
     * [a.sql] and returns null.
     */
    protected String getDirDatasourceName(String prefixDir, String filePath) {
        String tmp = filePath.replace(prefixDir, "");
        if (tmp.startsWith(File.separator)) {
            tmp = tmp.substring(1);
        }

        // The separator is quoted because on Windows it is a backslash, which the split regex
        // would otherwise treat as an escape character.
        String[] childDirs = tmp.split(Pattern.quote(File.separator));
        return childDirs.length > 1 ? childDirs[0] : null;
    }

    /**
     * Maps DDL and VIEW extensions to their own script types and HQL, SQL and GSQL to TASK.
     */
    private ScriptTypeEnum getScriptTypeEnum(String fileName) {
        FileExtensionEnum fileExtensionEnum = this.getFileExtension(fileName);
        switch (fileExtensionEnum) {
            case DDL:
                return ScriptTypeEnum.DDL;
            case VIEW:
                return ScriptTypeEnum.VIEW;
            case HQL:
            case SQL:
            case GSQL:
                return ScriptTypeEnum.TASK;
            default:
                return null;
        }
    }

    /**
     * The extension is lower-cased with Locale.ROOT, so "A.SQL" and "a.sql" resolve to the same
     * enum. A null return means the file should be ignored.
     */
    private FileExtensionEnum getFileExtension(String fileName) {
        String extension = FilenameUtils.getExtension(fileName).toLowerCase(Locale.ROOT);
        FileExtensionEnum fileExtensionEnum = FileExtensionEnum.getByExtension(extension);
        if (fileExtensionEnum == null) {
            LOG.info(
                    "FileAlterationListener file2FileMessage processing ,  file is {} , extension is {} , ignore the file ",
                    fileName, extension);
            return null;
        } else {
            return fileExtensionEnum;
        }
    }

    /**
     * Turns an unrecognised extension into a checked exception so execute abandons the file.
     */
    private void checkFileExtension(File file) throws Exception {
        FileExtensionEnum fileExtension = this.getFileExtension(file.getName());
        if (fileExtension == null) {
            LOG.warn("file2FileMessage checkFileExtension faild ,  file is {} , ignore the file ",
                    file.getAbsolutePath());
            throw new Exception("file2FileMessage checkFileExtension faild ,  file is " + file.getAbsolutePath()
                    + " , ignore the file ");
        }
    }

    public boolean isGlobalVariable(File file) {
        String fileName = file.getName();
        return "global_variable.conf".equalsIgnoreCase(fileName);
    }

    public boolean isDateVariable(File file) {
        String fileName = file.getName();
        return "date_variable.conf".equalsIgnoreCase(fileName);
    }

    /**
     * Does nothing when the file is empty, so the previously cached map is left in place.
     * Otherwise a newly built map is stored under key. A parsing or cache failure is rethrown
     * unchecked and logged by execute.
     */
    public void updateGlobalVariable(File file, String key) {
        String content = FileOperator.readFileString(file);
        if (!StringUtils.isEmpty(content)) {
            try {
                HashMap<String, String> dbConfig = new HashMap();
                if (dbConfig == null) {
                    dbConfig = new HashMap();
                }

                BufferedReader br = new BufferedReader(
                        new InputStreamReader(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)),
                                StandardCharsets.UTF_8));

                // each non-empty "name=value" line becomes a "${name}" -> value entry
                String linestr;
                while ((linestr = br.readLine()) != null) {
                    if (!StringUtils.isEmpty(linestr)) {
                        // With a limit of 2, only the first "=" splits, so "a=b=c" stores "${a}"
                        // -> "b=c"; "env=prod" stores "${env}" -> "prod". Lines with no "=" give
                        // one element and are skipped.
                        String[] values = linestr.split("=", 2);
                        if (values.length == 2) {
                            dbConfig.put("${" + values[0] + "}", values[1]);
                        }
                    }
                }

                this.cacheRedisManager.set(key, dbConfig);
            } catch (Exception e) {
                throw new RuntimeException("update variables of " + file.getPath() + " failed", e);
            }
        }

    }

    /**
     * The wall-clock time of processing, not the file's own timestamp, is what CompensateTask
     * later compares modification times against.
     */
    private void recordLastAccessTime(String filePath) {
        long lastAccessTime = System.currentTimeMillis();
        this.cacheRedisManager.set(this.getFileSyncCacheKey(filePath), lastAccessTime);
    }

    private String getFileSyncCacheKey(String filePath) {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getLastAccessTimeCacheKey()).append(":").append(this.getHostAddress()).append(":")
                .append(filePath);
        return sb.toString();
    }

    /**
     * On failure the empty string is cached, so StringUtils.isEmpty stays true and the lookup is
     * retried on the next call.
     */
    private String getHostAddress() {
        if (StringUtils.isEmpty(this.localHostAddress)) {
            try {
                this.localHostAddress = Inet4Address.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
                LOG.warn("DirectoryMonitoring failed to get local host address", e);
                this.localHostAddress = "";
            }
        }

        return this.localHostAddress;
    }

    /**
     * Inner (non-static) class so run can reach the enclosing monitor's cache and execute method.
     */
    @Data
    @Accessors(chain = true)
    @AllArgsConstructor
    @NoArgsConstructor
    public class CompensateTask implements Runnable {
        private String directory;
        private String[] extensions;
        /**
         * Fixed when the task is built during init; files modified after this moment are left to
         * the live monitor rather than replayed here.
         */
        private long currentTimestamp = System.currentTimeMillis();
        private SinkTypeEnum sinkTypeEnum;

        public void run() {
            File directoryFile = new File(this.directory);
            // The scan is recursive, so files in subdirectories are replayed as well.
            Collection<File> fileCollection = FileUtils.listFiles(directoryFile, this.extensions, true);
            if (CollectionUtils.isEmpty(fileCollection)) {
                LOG.info(
                        "CompensateTask compensate finished , directory is {} , extension is {} ,  currentTimestamp is {} , fileCollection is empty , ignore it ",
                        new Object[]{this.directory, this.extensions, this.currentTimestamp});
            } else {
                LOG.info(
                        "CompensateTask compensate begin , directory is {} , extension is {} ,  currentTimestamp is {} , fileCollection size is {} ",
                        new Object[]{this.directory, this.extensions, this.currentTimestamp, fileCollection.size()});
                List<File> compensateList = new ArrayList();
                List<File> allList = new ArrayList();
                Iterator<File> fileIterator = fileCollection.iterator();

                while (fileIterator.hasNext()) {
                    File extensionFile = fileIterator.next();
                    long lastModifiedTime = 0L;

                    try {
                        BasicFileAttributes attrs = Files.readAttributes(extensionFile.toPath(),
                                BasicFileAttributes.class);
                        // If the attributes cannot be read, this stays 0 and the file then
                        // qualifies only when it has no cached access time.
                        lastModifiedTime = attrs.lastModifiedTime().to(TimeUnit.MILLISECONDS);
                    } catch (Exception e) {
                        LOG.warn(
                                "CompensateTask get lastModifiedTime occur error , directory is {} , extension is {} ,   currentTimestamp is {} , exception is ",
                                new Object[]{this.directory, this.extensions, this.currentTimestamp, e});
                    }

                    Long lastAccessTime = DirectoryMonitoringV1.this.cacheRedisManager
                            .get(DirectoryMonitoringV1.this.getFileSyncCacheKey(extensionFile.getPath()), Long.class);
                    // A file never processed on this host counts as last accessed at 0, so any
                    // modification time up to currentTimestamp selects it.
                    if (lastAccessTime == null) {
                        lastAccessTime = 0L;
                    }

                    // variable files are always reloaded; other files only if modified since last processed
                    if (extensionFile.getName().trim().toLowerCase().contains("variable.conf")) {
                        allList.add(extensionFile);
                    } else if (lastModifiedTime >= lastAccessTime && lastModifiedTime <= this.currentTimestamp) {
                        compensateList.add(extensionFile);
                    }
                }

                // Variable files sit at the front of allList, so the variable maps are refreshed
                // before scripts that may reference them are replayed.
                allList.addAll(compensateList);
                if (CollectionUtils.isEmpty(allList)) {
                    LOG.info(
                            "CompensateTask compensate finished , directory is {} , extension is {}   , currentTimestamp is {} , fileCollection size is {} , compensateList is empty , ignore it ",
                            new Object[]{this.directory, this.extensions, this.currentTimestamp,
                                    fileCollection.size()});
                } else {
                    // wait for the application to finish starting before compensating
                    long sleepTime = 20000L;
                    LOG.info(
                            "CompensateTask wait the app started , so sleep {} ms , sleep begin , directory is {} , extension is {} ",
                            new Object[]{sleepTime, this.directory, this.extensions});

                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        LOG.info(
                                "CompensateTask wait the app started , so sleep {} ms , directory is {} , extension is {} ,sleeping interrupted , stop it ",
                                new Object[]{sleepTime, this.directory, this.extensions});
                        // Restores the interrupt flag and abandons the whole replay without
                        // processing any file.
                        Thread.currentThread().interrupt();
                        return;
                    }

                    LOG.info(
                            "CompensateTask wait the app finished , so sleep {} ms , sleep begin , directory is {} , extension is {} ",
                            new Object[]{sleepTime, this.directory, this.extensions});
                    fileIterator = allList.iterator();

                    while (fileIterator.hasNext()) {
                        File compensateFile = fileIterator.next();
                        // Each file goes through the same execute path as a live event, which
                        // records a fresh access time on success.
                        DirectoryMonitoringV1.this.execute(this.directory, compensateFile, this.sinkTypeEnum);
                    }

                    LOG.info(
                            "CompensateTask compensate finished , directory is {} , extension is {} ,  currentTimestamp is {} , fileCollection size is {} , compensate size is {} ",
                            new Object[]{this.directory, this.extensions, this.currentTimestamp,
                                    fileCollection.size(), allList.size()});
                }
            }
        }
    }
}
