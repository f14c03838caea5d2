/*
 * Entry point that exercises the local loader by copying one hardcoded file path to another.
 */
package com.rallavex.ame.spi.file.server;

import com.rallavex.ame.spi.file.server.spi.MyLocalFileServerLoader;

public class Main {

    public static void main(String[] args) {
        System.out.println("Hello world!");
        MyLocalFileServerLoader myLocalFileServerLoader = new MyLocalFileServerLoader();
        // The null bucket is only used in error logging.
        myLocalFileServerLoader.download(null, "/Users/sample-user/Documents/test.csv", "/Users/sample-user/Documents/test111.csv");
    }
}
