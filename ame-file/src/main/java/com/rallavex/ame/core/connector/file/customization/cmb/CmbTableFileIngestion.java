/*
 * Splits table DDL text files into one file per table. start walks the configured directory
 * recursively for .txt files, cuts each file on a delimiter line and hands each fragment to a pool
 * of 20 threads, with a 20-permit semaphore capping the fragments in flight. Each task runs
 * process, which reads the schema from the fragment's first line and the table from its second,
 * then writes the fragment to outputDirectory/datasource/schema/schema__table.ddl unless that path
 * normalizes to somewhere outside outputDirectory.
 */
package com.rallavex.ame.core.connector.file.customization.cmb;

import com.rallavex.ame.common.util.logger.LoggerUtil;
import com.rallavex.ame.common.util.utils.FileOperator;
import com.rallavex.ame.common.util.utils.NamedThreadFactory;
import com.rallavex.ame.core.connector.file.monitor.DirectoryMonitoringV1;
import com.rallavex.ame.core.connector.file.monitor.ScriptBaseInfo;
import com.rallavex.ame.core.service.model.script.ScriptTypeEnum;
import com.rallavex.ame.core.service.model.script.SinkTypeEnum;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CmbTableFileIngestion extends DirectoryMonitoringV1 {

    /**
     * 日志
     */
    private static final Logger LOG = LoggerFactory.getLogger(CmbTableFileIngestion.class);

    @Value("${connector.file.tableDdlDir:/data/tableDdl}")
    private String directory;

    /**
     * This property has no default, so it must be configured for the bean to be created.
     */
    @Value("${connector.file.batch.table.ingestDir}")
    private String outputDirectory;

    /**
     * A permit is taken before each submit and returned when the task ends, so at most 20
     * fragments are queued or running; start then blocks instead of filling the 1000-slot queue
     * and having tasks rejected.
     */
    private final Semaphore semaphore = new Semaphore(20);

    private final ThreadPoolExecutor poolExecutor =
            new ThreadPoolExecutor(20, 20, 100L, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(1000), new NamedThreadFactory("CmbTableFileIngestion"));

    public void start() {
        LoggerUtil.info(LOG, "CmbTableFileIngestion start, directory:{}", directory);
        File directoryFile = new File(directory);
        // The search is recursive and matches only the txt extension.
        Collection<File> fileCollection = FileUtils.listFiles(directoryFile, new String[]{"txt"}, true);
        for (File file : fileCollection) {
            try {
                LoggerUtil.info(LOG, "CmbTableFileIngestion read file, file:{}", file.getPath());
                String content = FileOperator.readFileString(file);
                if (StringUtils.isBlank(content)) {
                    continue;
                }
                // Each fragment becomes its own task; an empty fragment between two delimiters is
                // still submitted and takes the short-fragment path in process.
                String[] ddls = content.split("@--------------------@");
                LoggerUtil.info(LOG, "CmbTableFileIngestion read file, ddl size:{}", ddls.length);
                for (String sql : ddls) {
                    try {
                        semaphore.acquire();
                        poolExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    process(sql, directory, file, SinkTypeEnum.PG);
                                } catch (Throwable e) {
                                    throw new RuntimeException(e);
                                } finally {
                                    // Releasing in finally keeps a failing fragment from
                                    // permanently using up a permit.
                                    semaphore.release();
                                }
                            }
                        });
                    } catch (Throwable e) {
                        // An interrupted acquire or a failed submit is rethrown to the per-file
                        // catch, which logs it and moves on to the next file without submitting
                        // that file's remaining fragments.
                        throw new RuntimeException(e);
                    }
                }
            } catch (Throwable e) {
                LoggerUtil.error(LOG, e, "CmbTableFileIngestion directIngest error! file:{}", file.getPath());
            }
        }
    }

    @Override
    protected void processScript(ScriptBaseInfo scriptBaseInfo, File file) {

    }


    /**
     * 处理单条DDL，按schema和表名写入输出目录
     *
     * @param content DDL内容
     * @param directory 输入目录
     * @param file 来源文件
     * @param sinkTypeEnum 输出类型
     */
    protected void process(String content, String directory, File file, SinkTypeEnum sinkTypeEnum) {
        // 获取数据源名称
        String dirDatasourceName = getDirDatasourceName(directory, file.getPath());

        //获取schema和表名
        String[] contentSplit = content.split("\n");

        String schemaName;
        String tableName;
        // Example: "SET search_path = sales;\nCREATE  TABLE orders (" gives schema "sales" and
        // table "orders"; the table prefix only matches with exactly two spaces between CREATE and
        // TABLE.
        if (contentSplit.length >= 2) {
            // 获取schema名称 "SET search_path = schema_a;" => schema_a
            schemaName = contentSplit[0].replace("SET search_path =", "").trim().replace(";", "").trim();
            // 获取表名 "CREATE  TABLE  table_a" => table_a
            tableName = contentSplit[1].replace("CREATE  TABLE", "").trim().replace("(", "").trim();
        } else {
            // A random suffix gives each fragment with fewer than two lines its own file name, so
            // such fragments do not overwrite one another.
            String uuid = UUID.randomUUID().toString();
            schemaName = "schema";
            tableName = "table_" + uuid;
        }

        // 拼接新文件路径
        String filePath = outputDirectory + File.separator + dirDatasourceName + File.separator + schemaName + File.separator + schemaName + "__" + tableName + ".ddl";
        File newFile = new File(filePath);
        // Schema or table text containing ".." segments can lift the normalized path above
        // outputDirectory; such fragments are logged and dropped.
        if (!isWithinOutputDirectory(newFile)) {
            LOG.warn("CmbTableFileIngestion skip ddl, output path outside output directory! originalFile:{}, filePath:{}",
                    file, filePath);
            return;
        }
        try {
            // Missing parent directories are created; an existing file for the same schema and
            // table is overwritten, and among concurrent tasks the last write wins.
            FileUtils.writeStringToFile(newFile, content, "UTF-8");
        } catch (IOException e) {
            LoggerUtil.error(LOG, e, "writeStringToFile exception! originalFile:{}, filePath:{}", file, filePath);
        }
    }

    private boolean isWithinOutputDirectory(File target) {
        Path base = new File(outputDirectory + File.separator).toPath().toAbsolutePath().normalize();
        Path resolved = target.toPath().toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so /out2 does not count as inside /out,
        // and the output directory itself is rejected as a target.
        return resolved.startsWith(base) && !resolved.equals(base);
    }

    @Override
    protected String[] getInputDirectories() {
        // This class reads its directory in start rather than through these monitoring hooks.
        return new String[0];
    }

    @Override
    protected Integer getPollInterval() {
        return null;
    }

    @Override
    protected String getLastAccessTimeCacheKey() {
        return null;
    }

    @Override
    protected ScriptTypeEnum getScriptTypeEnum() {
        return ScriptTypeEnum.DDL;
    }
}
