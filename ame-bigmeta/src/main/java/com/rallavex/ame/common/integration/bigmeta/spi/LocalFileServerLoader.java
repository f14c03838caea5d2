/*
 * Serves the LOCAL file server type by treating remote paths as ordinary local filesystem paths.
 * Downloads and uploads are file copies through Commons IO, and bucket names are only written to
 * error logs. init merely logs the configuration it receives. I/O failures are logged and rethrown
 * wrapped in RuntimeException.
 */
package com.rallavex.ame.common.integration.bigmeta.spi;

import com.alibaba.fastjson.JSON;
import com.rallavex.ame.common.facade.spi.FileServerLoader;
import com.rallavex.ame.common.util.logger.LoggerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalFileServerLoader implements FileServerLoader {

    private final static Logger LOGGER = LoggerFactory.getLogger(LocalFileServerLoader.class);

    /**
     * Key under which FileStorageClientImpl indexes this loader; it equals that class's default
     * spi.fileServer.type.
     */
    private static final String SERVICE_TYPE = "LOCAL";

    @Override
    public void init(Map<String, Object> configMap) {
        LoggerUtil.info(LOGGER, "LocalFileServerLoader init, configMap:{}", JSON.toJSONString(configMap));
    }

    @Override
    public String getServerType() {
        return SERVICE_TYPE;
    }

    @Override
    public void download(String bucketName, String remoteFilePath, String localFilePath) {
        try {
            FileUtils.copyFile(new File(remoteFilePath), new File(localFilePath));
        } catch (IOException e) {
            LoggerUtil.error(LOGGER, e, "download exception! remotePath:{}, localPath:{}, bucketName:{}",
                    remoteFilePath, localFilePath, bucketName);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns an open stream that the caller is responsible for closing. A missing file fails
     * immediately rather than returning null.
     */
    public InputStream read(String remoteFilePath, String bucketName) {
        FileInputStream file = null;
        try {
            file = new FileInputStream(remoteFilePath);
        } catch (FileNotFoundException e) {
            LoggerUtil.error(LOGGER, e, "read exception! remotePath:{}, bucketName:{}",
                    remoteFilePath, bucketName);
            throw new RuntimeException(e);
        }
        return file;
    }

    /**
     * Copies in the opposite direction to download, with the local file as source and the remote
     * path as target.
     */
    public void upload(File localFile, String remoteFilePath, String bucketName) {
        try {
            FileUtils.copyFile(localFile, new File(remoteFilePath));
        } catch (IOException e) {
            LoggerUtil.error(LOGGER, e, "download exception! localPath:{}, remotePath:{}, bucketName:{}",
                    localFile.getPath(), remoteFilePath, bucketName);
            throw new RuntimeException(e);
        }
    }
}
