package com.rallavex.ame.common.integration.bigmeta;

/**
 * Declares no checked exceptions, so download failures must surface as unchecked exceptions.
 */
public interface FileStorageClient {

    /**
     * 下载
     *
     * @param remoteFilePath 来源路径
     * @param localFilePath  目标路径
     */
    void download(String remoteFilePath, String localFilePath);
}
