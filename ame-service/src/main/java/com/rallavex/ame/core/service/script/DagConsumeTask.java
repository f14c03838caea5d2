/*
 * Runs one batch over a DAG of script rows, using the batch number stored on nodes and edges as
 * the shared marker of work already done. start queues a run on a single-thread executor. The run
 * pages through root rows by id: first roots that are also leaves, then roots with downstream
 * edges. Each node's script is turned into a ScriptContext, sunk, and stamped with the batch. For
 * nodes with downstream edges, each unstamped outgoing edge is stamped and an event carrying the
 * destination id and batch number is sent. processTask reads exactly those fields and processes
 * the destination once none of its incoming edges still carries another batch, so the walk
 * continues node by node.
 */
package com.rallavex.ame.core.service.script;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.rallavex.ame.common.dao.dataobject.DagScriptDO;
import com.rallavex.ame.common.dao.dataobject.DagScriptDOExample;
import com.rallavex.ame.common.dao.dataobject.DagScriptGraphDO;
import com.rallavex.ame.common.dao.dataobject.DagScriptGraphDOExample;
import com.rallavex.ame.common.dao.mapper.DagScriptDOMapper;
import com.rallavex.ame.common.dao.mapper.DagScriptGraphDOMapper;
import com.rallavex.ame.common.util.logger.LoggerUtil;
import com.rallavex.ame.common.util.utils.GuidUtils;
import com.rallavex.ame.common.util.utils.Md5Utils;
import com.rallavex.ame.core.service.message.producer.BigMetaFileProducer;
import com.rallavex.ame.core.service.model.message.DagEvent;
import com.rallavex.ame.core.service.model.message.SqlNode;
import com.rallavex.ame.core.service.model.script.ScriptContext;
import com.rallavex.ame.core.service.model.script.ScriptTypeEnum;
import com.rallavex.ame.core.service.model.script.TaskScript;
import com.rallavex.ame.core.service.script.dag.ScriptDagService;
import com.rallavex.ame.core.service.script.sink.ScriptSink;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 大流程触发处理，单线程处理
 *
 */
@Component
public class DagConsumeTask {

    private final static Logger LOGGER = LoggerFactory.getLogger(DagConsumeTask.class);

    @Resource
    private DagScriptGraphDOMapper dagScriptGraphDOMapper;

    @Resource
    private DagScriptDOMapper dagTaskDOMapper;

    @Resource
    private ScriptDagService scriptDagService;

    @Resource
    private BigMetaFileProducer bigMetaFileProducer;

    /**
     * Receives every ScriptContext built in processCurNode.
     */
    @Resource
    private ScriptSink pgScriptSink;

    /**
     * One thread means runs queued by successive start calls execute one after another, never
     * overlapping; processTask does not use it and runs on its caller's thread.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Returns at once; the scan happens later on the executor thread.
     */
    public void start(Integer processBatchNo) {
        LoggerUtil.info(LOGGER, "start process dag, processBathNo:{}", processBatchNo);

        executor.execute(new DagExecutor(processBatchNo));
    }


    /**
     * Carries the batch number for one queued run; every node touched in that run is stamped with
     * it.
     */
    class DagExecutor implements Runnable {

        private Integer processBatchNo;

        public DagExecutor(Integer processBatchNo) {
            this.processBatchNo = processBatchNo;
        }

        @Override
        public void run() {
            doExecute();
        }

        /**
         * Isolated roots only need processCurNode because they are leaves. Roots with children go
         * through processDagTaskDO, which also sends events downstream.
         */
        void doExecute() {
            //处理孤立节点
            Function<Long, DagScriptDOExample> isolatedNodeExampleFunction = startId -> buildIsolatedDagTaskDOExample(startId);
            BiConsumer<Integer, DagScriptDO> isolatedNodeProcessBiConsumer = (batchNo, dagTaskDO) -> processCurNode(batchNo, dagTaskDO);
            doExecuteTemplate(isolatedNodeExampleFunction, isolatedNodeProcessBiConsumer);

            //处理有下游的根节点
            Function<Long, DagScriptDOExample> exampleFunction = startId -> buildDagTaskDOExample(startId);
            BiConsumer<Integer, DagScriptDO> processBiConsumer = (batchNo, dagTaskDO) -> processDagTaskDO(batchNo, dagTaskDO);
            doExecuteTemplate(exampleFunction, processBiConsumer);
        }

        //按id分页查询根节点并逐个处理
        void doExecuteTemplate(Function<Long, DagScriptDOExample> exampleFunction,
                               BiConsumer<Integer, DagScriptDO> processBiConsumer) {
            Long count = 0L;
            // The first page starts at id 0. The built examples sort by ascending id and cap a
            // page at 100 rows.
            DagScriptDOExample example = exampleFunction.apply(0L);
            List<DagScriptDO> rootDags = null;
            try {
                rootDags = dagTaskDOMapper.selectByExample(example);


            } catch (Exception e) {
                LoggerUtil.error(LOGGER, e, "process dag, error, example:{}",
                        JSON.toJSONString(example));
                // A failed page query is logged and rethrown, ending the whole run; a failure on a
                // single node does not.
                throw e;
            }

            // If the first page is empty, nothing is processed and no total is logged.
            if (CollectionUtils.isEmpty(rootDags)) {
                LoggerUtil.info(LOGGER, "start process dag, root node is empty");
                return;
            }

            do {
                count += rootDags.size();
                LoggerUtil.info(LOGGER, "start process dag, root node size:{}, totalCnt:{}",
                        rootDags.size(), count);
                for (DagScriptDO dagTaskDO : rootDags) {
                    try {
                        // A failing node is logged and skipped, so the rest of the page still
                        // runs; that node stays unstamped.
                        processBiConsumer.accept(processBatchNo, dagTaskDO);

                    } catch (Exception e) {
                        LoggerUtil.error(LOGGER, e,
                                "process dagTaskDO error, dagTaskDO:{}, processBathNo:{}",
                                JSON.toJSONString(dagTaskDO), processBatchNo);
                    }
                }

                // The next page starts just past the last id of this page; for example, a page
                // ending at id 250 leads to a query for id >= 251. This relies on the ascending
                // order.
                example = exampleFunction.apply(rootDags.get(rootDags.size() - 1).getId() + 1);
                try {
                    rootDags = dagTaskDOMapper.selectByExample(example);

                } catch (Exception e) {
                    LoggerUtil.error(LOGGER, e, "process dag, error, example:{}",
                            JSON.toJSONString(example));
                    throw e;
                }
            } while (CollectionUtils.isNotEmpty(rootDags));

        }
    }

    /**
     * Sinks the node first, then fans out over its outgoing edges that are not yet stamped for
     * this batch.
     */
    private void processDagTaskDO(Integer processBatchNo, DagScriptDO dagTaskDO) {
        processCurNode(processBatchNo, dagTaskDO);

        // Edges already stamped with this batch are filtered out, so processing the same node
        // again in the batch sends no duplicate events.
        List<DagScriptGraphDO> dagScriptGraphDOS = queryGraphBySrcId(dagTaskDO.getScriptId(),
                processBatchNo);
        if (CollectionUtils.isEmpty(dagScriptGraphDOS)) {
            return;
        }


        for (DagScriptGraphDO dagScriptGraphDO : dagScriptGraphDOS) {
            //先更新下游的图边，下游收到事件时才能看到这条边已处理
            updateGraphBatchNoById(dagScriptGraphDO.getId(), processBatchNo);

            DagEvent dagEvent = DagEvent.builder().dstId(dagScriptGraphDO.getDstId())
                    .processBatchNo(processBatchNo).build();
            // One event goes out per edge, so a node with three parents gets three events;
            // processTask lets through only the ones that arrive after all three edges are
            // stamped.
            bigMetaFileProducer.sendDag(dagEvent);
        }
    }

    /**
     * Builds a ScriptContext from the row, hands it to the sink, and only afterwards stamps the
     * node with the batch.
     */
    private void processCurNode(Integer processBatchNo, DagScriptDO dagTaskDO) {

        LoggerUtil.info(LOGGER, "processDagTask processBathNo:{}, scriptId:{}",
                processBatchNo, dagTaskDO.getScriptId());

        // A node already stamped with this batch is skipped, so repeated events in one batch sink
        // it at most once; a row with a null batch number is processed.
        if (processBatchNo.equals(dagTaskDO.getProcessBatchNo())) {
            return;
        }
        ArrayList<SqlNode> sqls = null;
        // A null or empty script leaves sqlNodes null.
        if (StringUtils.isNotEmpty(dagTaskDO.getScript())) {
            sqls = JSON.parseObject(dagTaskDO.getScript(),
                    new TypeReference<ArrayList<SqlNode>>() {
                    });
        }

        ScriptTypeEnum scriptTypeEnum = ScriptTypeEnum.getByName(dagTaskDO.getScriptType());
        ScriptContext scriptContext = new ScriptContext();
        scriptContext.setSqlNodes(sqls);
        scriptContext.setScriptType(scriptTypeEnum);
        scriptContext.setDatasourceName(dagTaskDO.getDatasourceName());
        scriptContext.setContextDb(dagTaskDO.getDatabaseName());
        scriptContext.setDatabaseSchema(dagTaskDO.getDatabaseSchema());
        // The script path is the row's numeric id written as a string.
        scriptContext.setScriptPath(String.valueOf(dagTaskDO.getId()));

        // For TASK scripts, the scriptId serves as both task id and name.
        if (ScriptTypeEnum.TASK.equals(scriptTypeEnum)) {
            TaskScript taskScript = TaskScript.builder().taskId(dagTaskDO.getScriptId())
                    .taskName(dagTaskDO.getScriptId()).build();
            scriptContext.setTaskScript(taskScript);


        } else if (ScriptTypeEnum.VIEW.equals(scriptTypeEnum)) {
            // For VIEW scripts, the id is the MD5 of datasource, database, schema and the JSON of
            // the output tables, so rows with the same location and outputs share an id whatever
            // their scriptId. Other types get no TaskScript.
            String taskId = Md5Utils.md5(GuidUtils.concat(dagTaskDO.getDatasourceName(),
                    dagTaskDO.getDatabaseName(), dagTaskDO.getDatabaseSchema(),
                    JSON.toJSONString(dagTaskDO.getOutputTables())));
            TaskScript taskScript = TaskScript.builder().taskId(taskId)
                    .taskName(dagTaskDO.getScriptId()).build();
            scriptContext.setTaskScript(taskScript);

        }

        // Channel is set to 0 for every node except one that is both root and leaf; isolated nodes
        // keep the context's default channel.
        if (!dagTaskDO.getIsRoot() || !dagTaskDO.getIsLeaf()) {
            scriptContext.setChannel(0);
        }

        // If sink throws, the stamp below is never written and the exception reaches the caller,
        // so the node stays eligible for a later attempt in the same batch.
        pgScriptSink.sink(scriptContext);
        //更新当前节点批次号
        updateTaskBatchNo(dagTaskDO.getId(), processBatchNo);


    }

    /**
     * 监听大流程信号，处理大流程
     */
    public void processTask(DagEvent dagEvent) {
        LoggerUtil.info(LOGGER, "process dag task process, dagEvent:{}", dagEvent);
        //1、判断图中所有上游的节点是否已经处理，如果未处理完就返回，什么也不做
        DagScriptGraphDOExample example = new DagScriptGraphDOExample();
        DagScriptGraphDOExample.Criteria criteria = example.createCriteria();
        criteria.andDstIdEqualTo(dagEvent.getDstId());
        // This counts incoming edges of the destination whose batch differs from the event's. For
        // example, with three parent edges and two stamped, the count is 1 and the call returns;
        // the event for the third edge sees 0.
        criteria.andProcessBatchNoNotEqualTo(dagEvent.getProcessBatchNo());

        long undoCount = dagScriptGraphDOMapper.countByExample(example);
        if (undoCount != 0) {
            return;
        }

        //2、若所有父节点已经全部处理，则处理当前节点
        DagScriptDO dagTaskDO = scriptDagService.getDagTaskByTaskId(dagEvent.getDstId());
        // An event whose destination has no matching row is dropped silently.
        if (Objects.isNull(dagTaskDO)) {
            return;
        }
        // Continues the walk, since processDagTaskDO sends events for this node's own children.
        processDagTaskDO(dagEvent.getProcessBatchNo(), dagTaskDO);
    }

    /**
     * 更新当前节点的批次号
     */
    private void updateTaskBatchNo(Long id, Integer processBatchNo) {
        // Writes only the batch number and update time onto the row with this id, through a
        // selective update by primary key.
        DagScriptDO updateDO = new DagScriptDO();
        updateDO.setId(id);
        updateDO.setProcessBatchNo(processBatchNo);
        updateDO.setGmtUpdate(new Date());
        dagTaskDOMapper.updateByPrimaryKeySelective(updateDO);

    }

    /**
     * Returns the node's outgoing edges that are not yet stamped with this batch.
     */
    private List<DagScriptGraphDO> queryGraphBySrcId(String srcId, Integer processBatchNo) {
        DagScriptGraphDOExample example = new DagScriptGraphDOExample();
        DagScriptGraphDOExample.Criteria criteria = example.createCriteria();
        criteria.andSrcIdEqualTo(srcId);
        criteria.andProcessBatchNoNotEqualTo(processBatchNo);
        return dagScriptGraphDOMapper.selectByExample(example);
    }

    /**
     * Stamps every edge leaving srcId at once, whatever its current batch number.
     */
    private void updateGraphBatchNo(String srcId, Integer processBatchNo) {
        DagScriptGraphDO record = new DagScriptGraphDO();
        record.setProcessBatchNo(processBatchNo);
        record.setGmtUpdate(new Date());
        DagScriptGraphDOExample example = new DagScriptGraphDOExample();
        DagScriptGraphDOExample.Criteria criteria = example.createCriteria();
        criteria.andSrcIdEqualTo(srcId);

        dagScriptGraphDOMapper.updateByExampleSelective(record, example);
    }

    /**
     * Stamps a single edge by its id with the batch number and update time.
     */
    private void updateGraphBatchNoById(Long id, Integer processBatchNo) {
        DagScriptGraphDO record = new DagScriptGraphDO();
        record.setProcessBatchNo(processBatchNo);
        record.setGmtUpdate(new Date());
        record.setId(id);

        dagScriptGraphDOMapper.updateByPrimaryKeySelective(record);
    }

    /**
     * One page of roots that are not leaves: id >= startId, ascending, at most 100 rows.
     */
    private DagScriptDOExample buildDagTaskDOExample(Long startId) {
        DagScriptDOExample example = new DagScriptDOExample();
        DagScriptDOExample.Criteria criteria = example.createCriteria();
        criteria.andIsRootEqualTo(true);
        criteria.andIsLeafEqualTo(false);
        criteria.andIdGreaterThanOrEqualTo(startId);
        example.setOrderByClause("id asc");
        example.setLimit(100L);
        return example;
    }

    /**
     * Same paging as above, but for roots that are also leaves, meaning nodes with no edges in
     * either direction.
     */
    private DagScriptDOExample buildIsolatedDagTaskDOExample(Long startId) {
        DagScriptDOExample example = new DagScriptDOExample();
        DagScriptDOExample.Criteria criteria = example.createCriteria();
        criteria.andIsRootEqualTo(true);
        criteria.andIsLeafEqualTo(true);
        criteria.andIdGreaterThanOrEqualTo(startId);
        example.setOrderByClause("id asc");
        example.setLimit(100L);
        return example;
    }
}
