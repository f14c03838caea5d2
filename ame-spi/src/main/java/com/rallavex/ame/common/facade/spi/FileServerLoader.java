package com.rallavex.ame.common.facade.spi;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

/**
 * SPI interface for file storage services.
 *
 * <p>Lightweight interface designed for shared infrastructure layers. No Spring dependencies.
 */
public interface FileServerLoader {

    /**
     * Initialize the file server with configuration properties.
     *
     * @param config configuration properties
     */
    void init(Map<String, Object> config);

    /**
     * Returns the type identifier of this file server.
     *
     * @return the file server type
     */
    String getServerType();

    /**
     * Downloads a file from the remote file server to a local destination.
     *
     * @param bucket bucket name
     * @param key file key
     * @param destination local destination path
     */
    void download(String bucket, String key, String destination);

    /**
     * Returns an InputStream for reading the file content from the remote file server.
     *
     * <p><strong>Caller is responsible for closing the returned stream.</strong> The recommended
     * usage is try-with-resources:
     *
     * <pre>
     * try (InputStream is = loader.read(bucket, key)) {
     *     // process stream
     * }
     * </pre>
     *
     * @param bucket bucket name
     * @param key file key
     * @return input stream of the file content
     */
    InputStream read(String bucket, String key);

    /**
     * Uploads a file to the remote file server.
     *
     * @param file file to upload
     * @param bucket bucket name
     * @param key key for the uploaded file
     */
    void upload(File file, String bucket, String key);
}
