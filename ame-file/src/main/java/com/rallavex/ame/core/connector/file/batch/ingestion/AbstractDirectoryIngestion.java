/*
 * Scans a configured directory tree on a single background thread and turns each script file into
 * a database row through a subclass hook, then moves the file into a matching finish directory.
 * start() claims a run flag under a lock and submits process(). process() lists the matching
 * files, resolves each file's metadata through the default customization service, reads its text,
 * calls processScript and moves the file; a failure on one file is logged and the loop goes on.
 * After the loop, finishAction records one data-prepare task for the subclass's script type.
 * Subclasses must set both directories before start() is called.
 */
package com.rallavex.ame.core.connector.file.batch.ingestion;

import com.rallavex.ame.common.dao.dataobject.DataPrepareTaskDO;
import com.rallavex.ame.common.dao.mapper.DataPrepareTaskDOMapper;
import com.rallavex.ame.common.util.logger.LoggerUtil;
import com.rallavex.ame.common.util.utils.DateTimeUtil;
import com.rallavex.ame.common.util.utils.FileOperator;
import com.rallavex.ame.core.connector.file.customization.CustomizationNameEnum;
import com.rallavex.ame.core.connector.file.customization.CustomizationServiceFactory;
import com.rallavex.ame.core.connector.file.monitor.ScriptBaseInfo;
import com.rallavex.ame.core.service.model.ingestion.ProcessStatusEnum;
import com.rallavex.ame.core.service.model.message.FileExtensionEnum;
import com.rallavex.ame.core.service.model.script.ScriptTypeEnum;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDirectoryIngestion {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractDirectoryIngestion.class);

    @Resource
    private CustomizationServiceFactory customizationServiceFactory;
    @Resource
    private DataPrepareTaskDOMapper dataPrepareTaskDOMapper;

    /**
     * Root that is scanned; its text is also what moveFile replaces with finishDirectory in each
     * file's parent path.
     */
    String ingestDirectory;

    String finishDirectory;

    /**
     * True while a run is queued or executing; volatile so the worker thread's reset in the
     * finally block is seen by later start() calls.
     */
    private volatile boolean isRun = false;

    /**
     * Single worker thread shared by every run of this instance.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    protected AbstractDirectoryIngestion() {
    }

    /**
     * Returns FALSE without doing any work when a run is already in progress; TRUE only means a
     * run was queued, not that it succeeded.
     */
    public Boolean start() {
        if (!lockRun()) {
            return Boolean.FALSE;
        }
        executor.submit(() -> {
            try {
                process();
            } catch (Throwable e) {
                LoggerUtil.error(LOGGER, e, "directory ingestion error!");
            } finally {
                // Cleared on every exit path, including errors thrown by finishAction, so the next
                // start() can run.
                isRun = false;
            }
        });
        return Boolean.TRUE;
    }

    private void process() {
        LoggerUtil.info(LOGGER, "dir ingest start process");
        File directoryFile = new File(ingestDirectory);
        // A missing root, or one that is not a directory, ends the run early and skips
        // finishAction.
        if (!directoryFile.exists() || !directoryFile.isDirectory()) {
            LoggerUtil.warn(LOGGER, "dir ingest directory {} is not existed ", ingestDirectory);
            return;
        }
        String[] extensions = Arrays.stream(FileExtensionEnum.values()).map(FileExtensionEnum::getExtension).toArray(String[]::new);
        // Recursive listing, limited to the extensions declared in FileExtensionEnum.
        Collection<File> fileCollection = FileUtils.listFiles(directoryFile, extensions, true);
        for (File file : fileCollection) {
            try {
                ScriptBaseInfo scriptBaseInfo = customizationServiceFactory.getCustomizationService(CustomizationNameEnum.DEFAULT)
                        .getScriptBaseInfo(ingestDirectory, file);
                String content = FileOperator.readFileString(file);
                processScript(scriptBaseInfo, content);
                // Moved only after processScript returns, so a file that failed stays in place and
                // is picked up again on the next run.
                moveFile(file);
            } catch (Exception e) {
                LoggerUtil.error(LOGGER, e, "dir ingest process file error! file:{}", file.getPath());
            }
        }
        LoggerUtil.info(LOGGER, "dir ingest end process");
        // Runs once per scan, even when no files matched or every file failed.
        finishAction();
        LoggerUtil.info(LOGGER, "dir ingest finishAction");
    }

    /**
     * Synchronized check-and-set so two concurrent start() calls cannot both claim the run.
     */
    private synchronized boolean lockRun() {
        if (isRun) {
            return false;
        }
        isRun = true;
        return true;
    }

    private void moveFile(File file) throws Exception {
        String filePath = file.getPath();
        // 切掉文件名部分，即父目录部分
        String dirPath = filePath.substring(0, filePath.length() - file.getName().length());
        // Example: with ingestDirectory /data/in and finishDirectory /data/out, the file
        // /data/in/a/x.sql gives dirPath /data/in/a/ and newPath /data/out/a/. The move creates
        // any missing folders.
        String newPath = dirPath.replace(ingestDirectory, finishDirectory);
        // 执行文件的转移
        FileUtils.moveFileToDirectory(file, new File(newPath), true);
    }

    protected abstract void processScript(ScriptBaseInfo scriptBaseInfo, String content);

    protected void finishAction() {
        // 记录提交的数据准备任务：
        ScriptTypeEnum scriptTypeEnum = getScriptTypeEnum();
        // A null from the subclass throws here; inside start() the worker catches it and logs it.
        Preconditions.checkNotNull(scriptTypeEnum, "scriptTypeEnum not null");
        DataPrepareTaskDO dataPrepareTaskDO = new DataPrepareTaskDO();
        dataPrepareTaskDO.setTaskType(getScriptTypeEnum().name());
        dataPrepareTaskDO.setTaskName(getScriptTypeEnum().name());
        dataPrepareTaskDO.setSyncStatus("done");
        dataPrepareTaskDO.setSyncId(DateTimeUtil.getTs());
        dataPrepareTaskDO.setProcessStatus(ProcessStatusEnum.INIT.getCode());
        dataPrepareTaskDOMapper.insertSelective(dataPrepareTaskDO);
    }

    protected abstract ScriptTypeEnum getScriptTypeEnum();

    @PreDestroy
    public void shutdown() {
        // Stops the executor from accepting new runs; a run already submitted is left to finish.
        executor.shutdown();
    }

    public void setIngestDirectory(String ingestDirectory) {
        this.ingestDirectory = ingestDirectory;
    }

    public void setFinishDirectory(String finishDirectory) {
        this.finishDirectory = finishDirectory;
    }



}
