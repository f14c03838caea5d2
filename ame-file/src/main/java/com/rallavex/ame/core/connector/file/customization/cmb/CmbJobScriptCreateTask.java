/*
 * Turns job-to-script rows into task script rows by paging through the job-script table in
 * etl_job_id order on a background thread. start sets the running flag and hands one batch loop to
 * a single-thread executor. Each page of up to 100 rows is fanned out to a 20-thread pool, and the
 * loop waits on a latch before querying the rows after the last id seen. For each row, process
 * resolves the script, job, datasource, script file and variables, then inserts a task script row.
 * After the last page, finishAction inserts a prepare-task record, and the running flag is cleared
 * however the loop ends.
 */
package com.rallavex.ame.core.connector.file.customization.cmb;

import com.alibaba.fastjson.JSON;
import com.rallavex.ame.common.dao.dataobject.CmbJobDO;
import com.rallavex.ame.common.dao.dataobject.CmbJobDOExample;
import com.rallavex.ame.common.dao.dataobject.CmbJobScriptDO;
import com.rallavex.ame.common.dao.dataobject.CmbJobScriptDOExample;
import com.rallavex.ame.common.dao.dataobject.CmbScriptDO;
import com.rallavex.ame.common.dao.dataobject.CmbScriptDOExample;
import com.rallavex.ame.common.dao.dataobject.CmbVariableDO;
import com.rallavex.ame.common.dao.dataobject.CmbVariableDOExample;
import com.rallavex.ame.common.dao.dataobject.DataPrepareTaskDO;
import com.rallavex.ame.common.dao.dataobject.TaskScriptDO;
import com.rallavex.ame.common.dao.mapper.CmbJobDOMapper;
import com.rallavex.ame.common.dao.mapper.CmbJobScriptDOMapper;
import com.rallavex.ame.common.dao.mapper.CmbScriptDOMapper;
import com.rallavex.ame.common.dao.mapper.CmbVariableDOMapper;
import com.rallavex.ame.common.dao.mapper.DataPrepareTaskDOMapper;
import com.rallavex.ame.common.dao.mapper.TaskScriptDOMapper;
import com.rallavex.ame.common.util.logger.LoggerUtil;
import com.rallavex.ame.common.util.utils.DateTimeUtil;
import com.rallavex.ame.common.util.utils.FileOperator;
import com.rallavex.ame.core.service.model.ingestion.ProcessStatusEnum;
import com.rallavex.ame.core.service.model.ingestion.ScriptStorageTypeEnum;
import com.rallavex.ame.core.service.model.script.ScriptTypeEnum;
import com.rallavex.ame.core.service.model.script.SqlGrammarTypeEnum;
import com.rallavex.ame.core.service.model.script.TaskScriptStatusEnum;
import com.rallavex.ame.core.service.script.handler.TaskScriptProcessHandler;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 作业和脚本的关系创建任务
 */
@Component
public class CmbJobScriptCreateTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(CmbJobScriptCreateTask.class);

    @Resource
    private CmbJobScriptDOMapper cmbJobScriptDOMapper;

    @Resource
    private CmbJobDOMapper cmbJobDOMapper;

    @Resource
    private CmbScriptDOMapper cmbScriptDOMapper;

    @Resource
    private CmbVariableDOMapper cmbVariableDOMapper;

    @Resource
    private TaskScriptDOMapper taskScriptDOMapper;

    @Resource
    private DataPrepareTaskDOMapper dataPrepareTaskDOMapper;

    @Resource
    private TaskScriptProcessHandler taskScriptProcessHandler;

    /**
     * Path prefix looked for in stored script paths; getRealScriptPath replaces it with a location
     * under replaceScriptPath.
     */
    @Value("${ingestion.script.originalScriptPath}")
    private String originalScriptPath;

    /**
     * Base directory for rewritten script paths; a gsa or gsc subdirectory is inserted below it.
     */
    @Value("${ingestion.script.replaceScriptPath}")
    private String replaceScriptPath;

    /**
     * Runs the batch loop off the caller's thread, so start returns at once, and at most one loop
     * executes at a time.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Per-row worker pool with 20 fixed threads and a 200-slot queue, so a 100-row page (20
     * running plus 80 queued) is accepted without rejection.
     */
    private ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(20, 20, 100, TimeUnit.SECONDS, new ArrayBlockingQueue<>(200));

    /**
     * Maps node id to datasource name; filled on the first start call and read by the worker
     * threads in process.
     */
    private Map<String, String> nodeMap;

    /**
     * Group variables keyed by serverId + "_" + group prefix. Nothing in this class removes
     * entries, so the maps are shared across threads and runs, and callers copy them before adding
     * keys.
     */
    private Map<String, HashMap<String, String>> groupVariablesCache = new ConcurrentHashMap<>();

    /**
     * 当前是否再执行
     */
    private volatile boolean isRun =false;

    /**
     * 通过JOB列表创建对应的脚本
     *
     * @param startJobId 查询开始id
     * @return 当次是否执行
     */
    public synchronized boolean start(String startJobId) {
        LoggerUtil.info(LOGGER, "start cmb etl job, startJobId:{}", startJobId);
        // The map is built once, inside the synchronized start, before any task that reads it is
        // submitted.
        if (Objects.isNull(nodeMap)) {
            nodeMap = new HashMap<>();
            nodeMap.put("ETLSERVERN21", "gsa");
            nodeMap.put("ETLSERVERN22", "gsc1");
            nodeMap.put("ETLSERVERN23", "gsc2");
        }

        // The flag is checked and set under the method's lock and cleared in the loop's finally
        // block. A call made while a loop is running therefore returns false and submits nothing.
        if (isRun) {
            LoggerUtil.error(LOGGER, "cmb etl job already running");
            return false;
        }

        isRun = true;
        executor.execute(new JobScriptCreateExecutor(startJobId));
        return true;
    }

    class JobScriptCreateExecutor implements Runnable {

        /**
         * Lower bound for the next page; the loop overwrites it with the etl_job_id of each row it
         * hands to the pool.
         */
        String startJobId;

        public JobScriptCreateExecutor(String startJobId) {
            this.startJobId = startJobId;
        }

        @Override
        public void run() {
            Long count = 0L;
            try {
                isRun = true;
                Integer limit = 100;
                CmbJobScriptDOExample example = buildCmbJobScriptDOExample(startJobId, limit);
                List<CmbJobScriptDO> cmbJobScriptDOS = cmbJobScriptDOMapper.selectByExample(example);
                // An empty first page ends the run without calling finishAction; the finally block
                // still clears isRun.
                if (CollectionUtils.isEmpty(cmbJobScriptDOS)) {
                    return;
                }

                // 批量循环处理
                CountDownLatch latch = null;
                do {
                    count += cmbJobScriptDOS.size();
                    // 业务处理
                    latch = new CountDownLatch(cmbJobScriptDOS.size());
                    // Each ProcessExecutor counts the latch down in its finally block, so a
                    // failing row cannot stall the await.
                    for (CmbJobScriptDO cmbJobScriptDO : cmbJobScriptDOS) {
                        // Rows come in ascending etl_job_id order, so this ends as the page's
                        // largest id. For example, a page ending at "J100" makes the next query
                        // fetch ids greater than "J100".
                        startJobId = cmbJobScriptDO.getEtlJobId();
                        poolExecutor.execute(new ProcessExecutor(latch, cmbJobScriptDO));
                    }
                    // Waits for every row of this page before querying the next one, so pages
                    // never overlap in the pool.
                    latch.await();

                    // 继续处理
                    LoggerUtil.info(LOGGER, "process cmb etl job, endJobId:{}, count:{}", startJobId, count);
                    example = buildCmbJobScriptDOExample(startJobId, limit);
                    Long startTime = System.currentTimeMillis();
                    try {
                        cmbJobScriptDOS = cmbJobScriptDOMapper.selectByExample(example);
                        LoggerUtil.info(LOGGER, "process cmb etl job, endJobId:{}, query cost:{}", startJobId, System.currentTimeMillis() - startTime);
                    } catch (Exception e) {
                        LoggerUtil.error(LOGGER, e, "process cmb etl job, error, example:{}", JSON.toJSONString(example));
                        // Rethrown so the outer catch logs it and finishAction is skipped for an
                        // incomplete run.
                        throw e;
                    }
                } while (CollectionUtils.isNotEmpty(cmbJobScriptDOS));

                // Reached only once a query returns no rows, after every earlier page has been
                // processed and awaited.
                finishAction();
            } catch (Throwable e) {
                LoggerUtil.error(LOGGER, e, "process cmb etl job exception");
            } finally {
                // Runs on every exit path, including the early return, so start can launch a new
                // run.
                isRun = false;
            }
        }
    }

    /**
     * Writes one data prepare row with type and name TASK, sync status "done" and process status
     * INIT, using DateTimeUtil.getTs() as the sync id. It is protected, so a subclass can change
     * this final step.
     */
    protected void finishAction() {
        //插入任务prepare完成记录，准备异步任务
        ScriptTypeEnum scriptTypeEnum = ScriptTypeEnum.TASK;
        DataPrepareTaskDO dataPrepareTaskDO = new DataPrepareTaskDO();
        dataPrepareTaskDO.setTaskType(scriptTypeEnum.name());
        dataPrepareTaskDO.setTaskName(scriptTypeEnum.name());
        dataPrepareTaskDO.setSyncStatus("done");
        dataPrepareTaskDO.setSyncId(DateTimeUtil.getTs());
        dataPrepareTaskDO.setProcessStatus(ProcessStatusEnum.INIT.getCode());
        dataPrepareTaskDOMapper.insertSelective(dataPrepareTaskDO);
    }

    /**
     * Runs process for one job-script row and counts the page latch down whether process inserts,
     * skips or throws.
     */
    class ProcessExecutor implements Runnable {

        private CountDownLatch latch;

        private CmbJobScriptDO cmbJobScriptDO;

        public ProcessExecutor(CountDownLatch latch, CmbJobScriptDO cmbJobScriptDO) {
            this.latch = latch;
            this.cmbJobScriptDO = cmbJobScriptDO;
        }

        @Override
        public void run() {
            try {
                process(cmbJobScriptDO);
            } catch (Throwable e) {
                LoggerUtil.error(LOGGER, e, "ProcessExecutor exception");
            } finally {
                latch.countDown();
            }
        }
    }

    /**
     * Builds one task script row from a job-script link. A missing script, job or datasource, or
     * blank script content, logs the ids and returns without inserting. Only the first row of each
     * lookup is used, since both queries are limited to one row.
     */
    private void process(CmbJobScriptDO cmbJobScriptDO) {
        String scriptId = cmbJobScriptDO.getScriptId();
        String jobId = cmbJobScriptDO.getEtlJobId();
        List<CmbScriptDO> cmbScriptDOS = cmbScriptDOMapper.selectByExample(buildCmbScriptDOExample(scriptId));
        if (CollectionUtils.isEmpty(cmbScriptDOS)) {
            LoggerUtil.info(LOGGER, "process error, cmbScriptDOS is null, jobId:{}, scriptId:{}", jobId, scriptId);
            return;
        }
        CmbScriptDO cmbScriptDO = cmbScriptDOS.get(0);

        List<CmbJobDO> cmbJobDOS = cmbJobDOMapper.selectByExample(buildCmbJobDOExample(jobId));
        if (CollectionUtils.isEmpty(cmbJobDOS)) {
            LoggerUtil.info(LOGGER, "process error, cmbJobDOS is null, jobId:{}, scriptId:{}", jobId, scriptId);
            return;
        }
        CmbJobDO cmbJobDO = cmbJobDOS.get(0);

        String serverId = cmbScriptDO.getServerId();
        String nodeId = cmbJobDO.getNodeId();
        // May come from the job's command line instead of its group column; see getGroupName.
        String groupName = getGroupName(cmbJobDO);

        // Only nodes listed in nodeMap are processed, e.g. ETLSERVERN22 gives "gsc1"; any other
        // node id skips the row.
        String datasourceName = nodeMap.get(nodeId);
        if (StringUtils.isBlank(datasourceName)) {
            LoggerUtil.info(LOGGER, "process error, datasourceName is null, nodeId:{}, jobId:{}, scriptId:{}", nodeId, jobId, scriptId);
            return;
        }

        // Datasource names starting with "gsc" read scripts from the gsc directory and all others
        // from gsa, so "gsc1" and "gsc2" share one directory.
        String scriptPrefixDir = "gsa";
        if (datasourceName.startsWith("gsc")) {
            scriptPrefixDir = "gsc";
        }
        String scriptName = cmbScriptDO.getScriptName();
        String scriptPath = cmbScriptDO.getScriptPath();
        // 脚本文件中的内容
        String realScriptPath = getRealScriptPath(scriptName, scriptPath, scriptPrefixDir);
        File file = new File(realScriptPath);
        String scriptContent = FileOperator.readFileString(file);
        if (StringUtils.isBlank(scriptContent)) {
            LoggerUtil.info(LOGGER, "process error, scriptContent is null, jobId:{}, scriptId:{}, realScriptPath:{}", jobId, scriptId, realScriptPath);
            return;
        }

        // 脚本中定义的变量名
        Map<String, String> cmdVariables = getCmdVariables(cmbJobDO.getJobPath());
        // 复制缓存中的域变量，避免作业变量写入共享缓存
        Map<String, String> groupVariables = new HashMap<>(getGroupVariables(serverId, groupName));
        // On duplicate keys the command-line values override the group values, e.g. group
        // {A=1,B=2} and command {B=9} give {A=1,B=9}.
        groupVariables.putAll(cmdVariables);

        // The job id serves as both task id and schema name, and the datasource name as both
        // datasource and database name.
        String taskId = jobId;
        TaskScriptDO taskScriptDO = new TaskScriptDO();
        taskScriptDO.setDatasourceType(SqlGrammarTypeEnum.GAUSS.name());
        taskScriptDO.setDatasourceName(datasourceName);
        taskScriptDO.setDatabaseName(datasourceName);
        taskScriptDO.setSchemaName(taskId);
        taskScriptDO.setTaskId(taskId);
        taskScriptDO.setTaskPlatform("default");
        taskScriptDO.setTaskName(cmbJobDO.getJobName());
        taskScriptDO.setTaskStatus(TaskScriptStatusEnum.NEW.name());
        taskScriptDO.setScriptName(file.getName());
        taskScriptDO.setScriptStorageType(ScriptStorageTypeEnum.CONTENT.name());
        taskScriptDO.setScriptContent(scriptContent);
        taskScriptDO.setScriptVariables(JSON.toJSONString(groupVariables));
        taskScriptDO.setProcessStatus(ProcessStatusEnum.INIT.getCode());
        taskScriptDOMapper.insertSelective(taskScriptDO);
    }

    /**
     * Returns the job's group column, except for the commands GSSQLLOADERHIS.PY and GSSQLLOADER.PY
     * (in any case). For these, the third space-separated token of the job path is used, e.g. "x y
     * G_A z" gives "G_A". A path with fewer than three tokens keeps the column value.
     */
    private String getGroupName(CmbJobDO cmbJobDO) {
        String groupName = cmbJobDO.getGroupName();
        String cmdName = cmbJobDO.getCmdName();
        String jobPath = cmbJobDO.getJobPath();

        if (StringUtils.isBlank(cmdName) || StringUtils.isBlank(jobPath)) {
            return groupName;
        }

        // 针对'GSSQLLOADERHIS.PY'和'GSSQLLOADER.PY'命令，从作业的实际参数中获取groupName
        if (cmdName.equalsIgnoreCase("GSSQLLOADERHIS.PY") || cmdName.equalsIgnoreCase("GSSQLLOADER.PY")) {
            // Splits on single spaces, so repeated spaces produce empty tokens that shift the
            // positions.
            String[] cmds = jobPath.split(" ");
            if (cmds.length >= 3) {
                groupName = cmds[2];
            }
        }
        return groupName;
    }

    /**
     * 根据脚本相关信息构建对应的真实容器内的路径
     *
     * @param scriptName        脚本名
     * @param scriptPath        原始路径
     * @param scriptPrefixDir   脚本所在容器的名字
     * @return 真实容器内路径
     */
    private String getRealScriptPath(String scriptName, String scriptPath, String scriptPrefixDir) {
        // With a blank name or path, no rewriting is done and the two values are joined as they
        // are.
        if (StringUtils.isBlank(scriptName) || StringUtils.isBlank(scriptPath)) {
            return scriptPath + File.separator + scriptName;
        }

        // 将原始路径前缀替换为容器内路径前缀，未匹配时返回空串
        String realScriptPath = "";
        // The configured prefix is checked before the fixed one, and String.replace swaps every
        // occurrence of it. For example, original "/a", replacement "/b", dir "gsc", path "/a/x"
        // and name "s.sql" give "/b/gsc/x/s.sql" when the separator is '/'.
        if (scriptPath.startsWith(originalScriptPath)) {
            realScriptPath = scriptPath.replace(originalScriptPath, replaceScriptPath + File.separator + scriptPrefixDir);
            realScriptPath += File.separator + scriptName;
        } else if (scriptPath.startsWith("/autohome/etlgsa/CTM/APP")) {
            // Fallback for paths under this fixed prefix, rewritten in the same way.
            realScriptPath = scriptPath.replace("/autohome/etlgsa/CTM/APP", replaceScriptPath + File.separator + scriptPrefixDir);
            realScriptPath += File.separator + scriptName;
        }
        return realScriptPath;
    }

    /**
     * 解析作业中命令，获取其中的变量名
     *
     * @param cmd 作业中的命令
     * @return 变量名
     */
    public Map<String, String> getCmdVariables(String cmd) {
        Map<String, String> variables = new HashMap<>(16);
        if (StringUtils.isBlank(cmd)) {
            return variables;
        }
        // Keeps only space-separated tokens that split into exactly two parts on '=', trimmed. For
        // example, "run.sh A=1 B=x=y C=" gives {A=1}: "B=x=y" splits into three parts, and "C="
        // into one because split drops trailing empty strings. A later token replaces an earlier
        // one with the same key.
        String[] cmdSplits = cmd.split(" ");
        for (String cmdSplit : cmdSplits) {
            if (StringUtils.isBlank(cmdSplit)) {
                continue;
            }
            String[] params = cmdSplit.split("=");
            if (params.length != 2) {
                continue;
            }
            variables.put(params[0].trim(), params[1].trim());
        }
        return variables;
    }

    /**
     * 获取域中变量
     *
     * @param serverId  服务器ID
     * @param groupName 域名
     * @return 变量 map
     */
    private Map<String, String> getGroupVariables(String serverId, String groupName) {
        // groupName must be non-null. Only the part before the first underscore is used, so groups
        // that share that part share one set of variables.
        String[] groupNameSplit = groupName.split("_");

        // For example, serverId "S1" and group "G_01" give the key "S1_G".
        String cacheKey = serverId + "_" + groupNameSplit[0];
        HashMap<String, String> variables = groupVariablesCache.get(cacheKey);
        // The cached map itself is returned, so the caller must not modify it.
        if (Objects.nonNull(variables)) {
            return variables;
        }

        variables = new HashMap<>(16);
        List<CmbVariableDO> cmbVariableDOS = cmbVariableDOMapper.selectByExample(buildCmbVariableDOExample(serverId, groupNameSplit[0]));
        // Empty results are returned but not cached, so such groups are queried again on every
        // call.
        if (CollectionUtils.isEmpty(cmbVariableDOS)) {
            LoggerUtil.info(LOGGER, "getGroupVariables query result is null, serverId:{}, groupName:{}, groupNameSplit:{}", serverId, groupName, groupNameSplit[0]);
            return variables;
        }
        for (CmbVariableDO cmbVariableDO : cmbVariableDOS) {
            variables.put(cmbVariableDO.getVariableName(), cmbVariableDO.getVariableValue());
        }

        // Two threads that miss the cache at the same time may both query; the later put replaces
        // the earlier map.
        groupVariablesCache.put(cacheKey, variables);
        LoggerUtil.info(LOGGER, "getGroupVariables cache success, serverId:{}, groupName:{}, groupNameSplit:{}, variables:{}", serverId, groupName, groupNameSplit[0], JSON.toJSONString(variables));
        return variables;
    }

    /**
     * 构建查询作业-脚本关系的参数
     *
     * @param startJobId 查询起始ID，不包括
     * @param limit      查询分页limit值
     * @return CmbJobScriptDOExample
     */
    private CmbJobScriptDOExample buildCmbJobScriptDOExample(String startJobId, Integer limit) {
        CmbJobScriptDOExample example = new CmbJobScriptDOExample();
        CmbJobScriptDOExample.Criteria criteria = example.createCriteria();
        // A blank start id applies no lower bound, so the first page begins at the smallest
        // etl_job_id.
        if (StringUtils.isNotBlank(startJobId)) {
            criteria.andEtlJobIdGreaterThan(startJobId);
        }
        // Ascending order plus the strict greater-than bound makes each query resume after the
        // last id of the previous page.
        example.setOrderByClause("etl_job_id asc");
        example.setLimit(Long.valueOf(limit));
        return example;
    }

    /**
     * 构建查询cmb_script的参数
     *
     * @param scriptId 查询脚本id
     * @return CmbScriptDOExample
     */
    private CmbScriptDOExample buildCmbScriptDOExample(String scriptId) {
        CmbScriptDOExample example = new CmbScriptDOExample();
        CmbScriptDOExample.Criteria criteria = example.createCriteria();
        criteria.andScriptIdEqualTo(scriptId);
        example.setLimit(1L);
        return example;
    }

    /**
     * 构建查询cmb_job的参数
     *
     * @param jobId 查询作业id
     * @return CmbJobDOExample
     */
    private CmbJobDOExample buildCmbJobDOExample(String jobId) {
        CmbJobDOExample example = new CmbJobDOExample();
        CmbJobDOExample.Criteria criteria = example.createCriteria();
        criteria.andEtlJobIdEqualTo(jobId);
        example.setLimit(1L);
        return example;
    }

    /**
     * 构建查询cmb_variable的参数
     *
     * @param cmdId     查询属域id
     * @param groupName 查询属域名
     * @return CmbVariableDOExample
     */
    private CmbVariableDOExample buildCmbVariableDOExample(String cmdId, String groupName) {
        CmbVariableDOExample example = new CmbVariableDOExample();
        CmbVariableDOExample.Criteria criteria = example.createCriteria();
        // The server id from the script row is passed in here and matched against the cmdId
        // criterion.
        criteria.andCmdIdEqualTo(cmdId);
        criteria.andGroupNameEqualTo(groupName);
        return example;
    }
}
