/*
 * Implements the file server contract on the local disk, where a remote path is simply a local
 * file path and the bucket name appears only in error logs. The download method copies the file
 * and read opens it as a stream, and both log a failure and rethrow it as an unchecked exception.
 * The init method only logs its config, so no call order is required. The upload method always
 * throws.
 */
package com.rallavex.ame.spi.file.server.spi;

import com.alibaba.fastjson.JSON;
import com.rallavex.ame.common.facade.spi.FileServerLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File server loader backed by the local file system.
 */
public class MyLocalFileServerLoader implements FileServerLoader {

    private final static Logger LOGGER = LoggerFactory.getLogger(MyLocalFileServerLoader.class);

    @Override
    public void init(Map<String, Object> configMap) {
        LOGGER.info("LocalFileServerLoader init, configMap:{}", JSON.toJSONString(configMap));
    }

    @Override
    public String getServerType() {
        return "MY_LOCAL";
    }

    @Override
    public void download(String bucketName, String remotePath, String localPath) {
        try {
            // copyFile overwrites an existing target, and a missing source surfaces as an
            // IOException.
            FileUtils.copyFile(new File(remotePath), new File(localPath));
        } catch (IOException e) {
            LOGGER.error("download exception! remotePath:{}, localPath:{}, bucketName:{}", remotePath, localPath, bucketName);
            LOGGER.error("download exception!", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public InputStream read(String remotePath, String bucketName) {
        InputStream file = null;
        try {
            // The stream is returned open, so the caller owns it and must close it.
            file = new FileInputStream(remotePath);
        } catch (FileNotFoundException e) {
            LOGGER.error("read exception! remotePath:{}, bucketName:{}", remotePath, bucketName);
            LOGGER.error("read exception!", e);
            throw new RuntimeException(e);
        }
        return file;
    }

    @Override
    public void upload(File localFile, String remotePath, String bucketName) {
        // 暂未实现
        throw new RuntimeException("upload unsupported");
    }
}
