/*
 * Offers GET endpoints under /ame/ingestionTask that start table, view or task directory ingestion
 * and fetch a remote file into the local ingestion root. The start endpoints run on the request
 * thread and return the string form of whatever the ingestion returns. The download endpoint
 * confines its target to the configured root directory before handing it to the file storage
 * client.
 */
package com.rallavex.ame.web.controller;

import com.rallavex.ame.common.integration.bigmeta.FileStorageClient;
import com.rallavex.ame.common.util.logger.LoggerUtil;
import com.rallavex.ame.core.connector.file.batch.ingestion.TableDirectoryIngestion;
import com.rallavex.ame.core.connector.file.batch.ingestion.TaskDirectoryIngestion;
import com.rallavex.ame.core.connector.file.batch.ingestion.ViewDirectoryIngestion;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * 通用文件解析启动
 */
@RestController
@RequestMapping("/ame/ingestionTask")
public class IngestionTaskController {
    private static final Logger LOGGER = LoggerFactory.getLogger(IngestionTaskController.class);
    @Resource
    private TableDirectoryIngestion tableDirectoryIngestion;
    @Resource
    private FileStorageClient fileStorageClient;
    @Resource
    private ViewDirectoryIngestion viewDirectoryIngestion;
    @Resource
    private TaskDirectoryIngestion taskDirectoryIngestion;
    /**
     * Root for downloads, read from ingestion.rootDir.dir and falling back to /data/fileDir when
     * the property is unset.
     */
    @Value("${ingestion.rootDir.dir:/data/fileDir}")
    private String fileDir;

    /**
     * 启动解析表元数据Json和相关SQL
     */
    @GetMapping("/table/start")
    public String tableStart() {
        LoggerUtil.info(LOGGER, "start table directory ingestion");
        return tableDirectoryIngestion.start().toString();
    }

    /**
     * 启动解析视图元数据Json和相关SQL
     */
    @GetMapping("/view/start")
    public String viewStart() {
        LoggerUtil.info(LOGGER, "start view directory ingestion");
        return viewDirectoryIngestion.start().toString();
    }

    /**
     * 启动解析任务元数据Json和相关SQL
     */
    @GetMapping("/task/start")
    public String taskStart() {
        LoggerUtil.info(LOGGER, "start task directory ingestion");
        return taskDirectoryIngestion.start().toString();
    }

    /**
     * 根据路径下载ECS云盘上的文件到本地文件目录（ingestion.rootDir.dir）下的某个路径
     */
    @GetMapping("/ecs/download")
    public void ecsDownload(@RequestParam("remotePath") String remotePath,
                            @RequestParam("localPath") String localPath) {
        // The root is made absolute and normalized so the prefix check below compares paths in the
        // same form.
        Path rootDir = Paths.get(fileDir).toAbsolutePath().normalize();
        Path localFile = rootDir.resolve(localPath).normalize();
        // Path.startsWith matches whole name elements: with root /data/fileDir, localPath
        // "../etc/x" normalizes to /data/etc/x and an absolute "/tmp/a" resolves to itself, so
        // both get a 400, and /data/fileDir2/x is not counted as inside.
        if (!localFile.startsWith(rootDir)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "localPath is outside " + rootDir);
        }
        fileStorageClient.download(remotePath, localFile.toString());
    }

}
