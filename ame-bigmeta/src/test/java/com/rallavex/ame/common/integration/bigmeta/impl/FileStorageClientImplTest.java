/*
 * Checks that FileStorageClientImpl.download passes the remote path to its file server loader as
 * the key and the local path as the destination. A test loader that reports server type CONTRACT
 * copies the file named by the key to the destination. The test can only pass if the two arguments
 * reach the loader in that order.
 */
package com.rallavex.ame.common.integration.bigmeta.impl;

import static org.assertj.core.api.Assertions.assertThat;

import com.rallavex.ame.common.facade.spi.FileServerLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

class FileStorageClientImplTest {

    /**
     * A file server loader as the FileServerLoader contract describes it: download(bucket, key, destination).
     */
    public static class ContractFileServerLoader implements FileServerLoader {

        @Override
        public void init(Map<String, Object> config) {
        }

        @Override
        public String getServerType() {
            return "CONTRACT";
        }

        @Override
        public void download(String bucket, String key, String destination) {
            try {
                // The key is read as a local file path, so the copy finds the source only when the
                // client passed the remote path as the key. Files.copy fails if the destination
                // already exists, and the fresh temp directory means it does not.
                Files.copy(Paths.get(key), Paths.get(destination));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public InputStream read(String bucket, String key) {
            // The test does not exercise reads, so any call fails at once.
            throw new UnsupportedOperationException();
        }

        @Override
        public void upload(File file, String bucket, String key) {
            // Uploads are not exercised either.
            throw new UnsupportedOperationException();
        }
    }

    @Test
    void downloadGivesTheLoaderTheRemotePathAsKeyAndTheLocalPathAsDestination(@TempDir Path dir) throws IOException {
        Path remote = Files.write(dir.resolve("remote.csv"), "a,b".getBytes(StandardCharsets.UTF_8));
        FileStorageClientImpl client = new FileStorageClientImpl();
        // Without a container nothing injects these fields, so the test sets them by reflection
        // before init: an empty JSON config and the server type the contract loader reports.
        ReflectionTestUtils.setField(client, "fileServerConfig", "{}");
        ReflectionTestUtils.setField(client, "fileServerType", "CONTRACT");
        client.init();

        client.download(remote.toString(), dir.resolve("local.csv").toString());

        // Content "a,b" at local.csv shows the file went from the remote path to the local path.
        assertThat(dir.resolve("local.csv")).hasContent("a,b");
    }
}
