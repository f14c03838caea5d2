/*
 * Drives a batch job that pages through database rows in increasing id order and processes each
 * row on a fixed-size thread pool, then runs a final step once the work has drained. A subclass
 * supplies the query, the per-row processing, the success and failure updates, the last id of a
 * batch and the finishing step. One semaphore with parallelSize permits is shared by start,
 * ProcessExecutor and waitForSemaphore. start takes a permit for each row, each worker gives its
 * permit back, and finish waits until all permits have returned.
 */
package com.rallavex.ame.core.service.ingestion;

import com.alibaba.fastjson.JSON;
import com.rallavex.ame.common.integration.bigmeta.FileStorageClient;
import com.rallavex.ame.common.util.logger.LoggerUtil;
import com.rallavex.ame.common.util.utils.FileOperator;
import com.rallavex.ame.common.util.utils.NamedThreadFactory;
import com.rallavex.ame.core.service.cache.GlobalVariableCache;
import com.rallavex.ame.core.service.model.ingestion.ScriptStorageTypeEnum;
import com.rallavex.ame.core.service.script.sink.PgIngestionConfiguration;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public abstract class AbstractConsumeDbTask<T> {

    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractConsumeDbTask.class);

    @Resource
    PgIngestionConfiguration pgIngestionConfiguration;

    @Resource
    FileStorageClient fileStorageClient;

    @Resource
    GlobalVariableCache globalVariableCache;

    @Value("${ingestion.rootDir.dir:/data/fileDir}")
    private String fileDir;

    private final ThreadPoolExecutor poolExecutor;

    private final int parallelSize;

    private static final int MAX_POOL_SIZE = 50;

    private static final int QUEUE_SIZE = 1000;

    private static final long WAIT_TIME = 10L;

    private final Semaphore semaphore;

    /**
     * Rejects a parallelSize above 50. Core and maximum pool size are both parallelSize, and the
     * semaphore caps submitted but unfinished rows at the same number, so the 1000-slot queue
     * holds at most parallelSize tasks.
     */
    public AbstractConsumeDbTask(int parallelSize, String threadName) {
        if (parallelSize > MAX_POOL_SIZE) {
            throw new RuntimeException("parallelSize max value is " + MAX_POOL_SIZE);
        }
        this.parallelSize = parallelSize;
        semaphore = new Semaphore(parallelSize);
        poolExecutor = new ThreadPoolExecutor(parallelSize, parallelSize, 100L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(QUEUE_SIZE), new NamedThreadFactory(threadName));
    }

    /**
     * 启动任务
     * @param startId 启动id 一般从0开始
     * @param instanceId 任务实例id
     */
    public void start(Long startId, String instanceId) {
        // A null start id means paging begins from 0.
        if (Objects.isNull(startId)) {
            startId = 0L;
        }
        try {
            List<T> datas = null;
            long count = 0;
            // Each pass fetches at most parallelSize rows after startId. acquire blocks while
            // parallelSize rows are still running, which throttles both submission and paging.
            // Example with parallelSize 20 and 45 pending rows: the batches are 20, 20 and 5, and
            // the short batch ends the loop. With exactly 40 rows, a third, empty query ends it.
            do {
                datas = queryData(startId, parallelSize);
                if (!CollectionUtils.isEmpty(datas)) {
                    count += datas.size();
                    for (T data : datas) {
                        semaphore.acquire();
                        poolExecutor.execute(new ProcessExecutor(data));
                    }
                    // The next query starts after the last id of this batch, so rows still being
                    // processed are not fetched again before their status changes.
                    startId = getEndId(datas);
                    LoggerUtil.info(LOGGER, "process task, endId:{}, count:{}", startId, count);
                }
            } while (CollectionUtils.isNotEmpty(datas) && datas.size() == parallelSize);

            // finish runs only after all permits are back or the wait gives up. Any exception in
            // the loop or the wait skips finish and is only logged.
            waitForSemaphore(semaphore, parallelSize);
            finish(instanceId);

        } catch (Throwable e) {
            LoggerUtil.error(LOGGER, e);
        }
    }

    /**
     * Together these bound the wait at 100 checks, 5000 ms apart, which is about 500 seconds.
     */
    private static final Long SEMAPHORE_WAIT_TIME = 5000L;
    private static final Integer SEMAPHORE_WAIT_CNT = 100;

    /**
     * 等待信号量回收
     */
    public static void waitForSemaphore(Semaphore semaphore, int targetPermits) {
        // Polls instead of blocking. It returns as soon as the available permits equal
        // targetPermits. After the last check it returns without error even if work is still
        // running. An interrupt restores the flag and is rethrown as IllegalStateException.
        LoggerUtil.info(LOGGER, "waitForSemaphore start");
        for (int i = 0; i < SEMAPHORE_WAIT_CNT; i++) {
            LoggerUtil.info(LOGGER, "waitForSemaphore loop cnt:{}", i);
            if (semaphore.availablePermits() == targetPermits) {
                LoggerUtil.info(LOGGER, "waitForSemaphore success");
                break;
            }
            try {
                Thread.sleep(SEMAPHORE_WAIT_TIME);
            } catch (InterruptedException e) {
                LoggerUtil.error(LOGGER, e, "waitForSemaphore sleep error");
                Thread.currentThread().interrupt();
                throw new IllegalStateException("waitForSemaphore interrupted", e);
            }
        }
        LoggerUtil.info(LOGGER, "waitForSemaphore finish");
    }

    /**
     * 获取脚本内容，远程文件先下载到本地再读取
     * @param storeType 本地文件 或者 远程文件
     * @param content 路径
     */
    public String getContent(String storeType, String content) {
        // A remote path is mirrored under fileDir before it is read. For example, with fileDir
        // /data/fileDir, a content of /a/b.sql or a/b.sql both give /data/fileDir/a/b.sql where
        // the separator is '/'. Any other matched type treats content itself as the script text.
        ScriptStorageTypeEnum scriptStorageTypeEnum = ScriptStorageTypeEnum.getByName(storeType);
        switch (scriptStorageTypeEnum) {
            case LOCAL_FILE:
                return FileOperator.readFileString(new File(content));
            case REMOTE_FILE:
                String localPath;
                if (content.startsWith(File.separator)) {
                    localPath = fileDir + content;
                } else {
                    localPath = fileDir + File.separator + content;
                }
                fileStorageClient.download(content, localPath);
                return FileOperator.readFileString(new File(localPath));
            default:
                return content;
        }
    }

    /**
     * 查询数据
     * @param startId 启动id
     * @param batchSize 并发度
     */
    abstract List<T> queryData(Long startId, Integer batchSize);

    /**
     * 多线程处理
     */
    abstract void process(T data);

    /**
     * 更新成功
     */
    abstract void pass(T data);

    /**
     * 更新失败
     */
    abstract void fail(T data);

    /**
     * 结束，一般是向下一环发送消息，或者修改DAG状态
     */
    abstract void finish(String instanceId);

    /**
     * 获取本批最后一条的id，作为下一批的起始id
     */
    abstract Long getEndId(List<T> datas);

    /**
     * 多线程处理器
     */
    class ProcessExecutor implements Runnable {

        private T data;

        public ProcessExecutor(T data) {
            this.data = data;
        }

        /**
         * process and pass both run inside the try, so an exception from either sends the row to
         * fail. The permit is released in finally even when fail itself throws, so start and
         * waitForSemaphore never wait on a permit that was not returned.
         */
        @Override
        public void run() {
            try {
                process(data);
                pass(data);
            } catch (Throwable e) {
                LoggerUtil.error(LOGGER, e, "ProcessExecutor exception, data:{}", JSON.toJSONString(data));
                fail(data);
            } finally {
                semaphore.release();
            }
        }
    }
}
