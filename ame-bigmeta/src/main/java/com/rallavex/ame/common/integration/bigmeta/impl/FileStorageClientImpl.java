/*
 * Chooses the file server used for downloads at startup. After injection, init parses the JSON
 * config and discovers every FileServerLoader registered with Java's ServiceLoader. It initialises
 * each loader with the same config map and indexes them by their reported server type. The loader
 * matching spi.fileServer.type, LOCAL by default, is kept, and download delegates to it with no
 * bucket name. A missing match aborts bean creation.
 */
package com.rallavex.ame.common.integration.bigmeta.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.rallavex.ame.common.facade.spi.FileServerLoader;
import com.rallavex.ame.common.integration.bigmeta.FileStorageClient;
import com.rallavex.ame.common.util.logger.LoggerUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 文件存储spi
 */
@Component
public class FileStorageClientImpl implements FileStorageClient {

    private final static Logger LOGGER = LoggerFactory.getLogger(FileStorageClientImpl.class);

    @Value("${spi.fileServer.config:{}}")
    private String fileServerConfig;

    @Value("${spi.fileServer.type:LOCAL}")
    private String fileServerType;

    /**
     * Keyed by getServerType(). If two loaders report the same type, the one iterated later
     * replaces the earlier.
     */
    private final Map<String, FileServerLoader> fileServerLoaderMap = new HashMap<>();

    /**
     * Set only by init; download relies on it being non-null.
     */
    private FileServerLoader fileServerLoader;

    @PostConstruct
    public void init() {
        LoggerUtil.info(LOGGER, "FileStorageClientImpl init, fileServiceConfig:{}", fileServerConfig);
        // With the default {} setting this is an empty map, so every loader gets a map even
        // without configuration.
        Map<String, Object> configMap =
                JSON.parseObject(fileServerConfig, new TypeReference<Map<String, Object>>(){});
        // 将第三方的配置信息传入接口实现类
        ServiceLoader<FileServerLoader> serviceLoader = ServiceLoader.load(FileServerLoader.class);
        for (FileServerLoader loader : serviceLoader) {
            String serviceType = loader.getServerType();
            LoggerUtil.info(LOGGER, "init fileServerLoader, serviceType:{}", serviceType);
            loader.init(configMap);
            fileServerLoaderMap.put(serviceType, loader);
            LoggerUtil.info(LOGGER, "init fileServerLoader finish, serviceType:{}", serviceType);
        }

        if (Objects.isNull(fileServerLoaderMap.get(fileServerType))) {
            LoggerUtil.error(LOGGER, "fileServerLoader, serviceType:{} not found!", fileServerType);
            throw new RuntimeException("fileServerLoader not found, serviceType: " + fileServerType);
        }
        fileServerLoader = fileServerLoaderMap.get(fileServerType);
        LoggerUtil.info(LOGGER, "fileServerLoader found serviceType:{}", fileServerType);
    }

    @Override
    public void download(String remoteFilePath, String localFilePath) {
        // The bucket argument that loaders receive from this path is null.
        fileServerLoader.download(null, remoteFilePath, localFilePath);
    }
}
