/*
 * Runs the SQL view scripts of a dependency graph in order. Each script is written through the
 * Postgres sink, and its completion is recorded in the dag content table. createReverseHash must
 * run first: it moves single-view groups into the isolated set, removes them from the roots and
 * gives channel numbers to the grouped and isolated nodes. doExecute then runs each isolated node
 * on its own, and afterwards walks each root depth-first. It descends to a downstream view only
 * once all of that view's upstream views are marked done, both in memory and in the table. The
 * node's atomic processed flag and the table's processed column are both checked before a view is
 * sunk.
 */
package com.rallavex.ame.core.service.script;

import com.alibaba.fastjson.JSON;
import com.rallavex.ame.common.dao.dataobject.DagContentDO;
import com.rallavex.ame.common.dao.dataobject.DagContentDOExample;
import com.rallavex.ame.common.dao.mapper.DagContentDOMapper;
import com.rallavex.ame.common.util.logger.LoggerUtil;
import com.rallavex.ame.common.util.utils.GuidUtils;
import com.rallavex.ame.common.util.utils.Md5Utils;
import com.rallavex.ame.core.service.model.message.SqlNode;
import com.rallavex.ame.core.service.model.script.DagNode;
import com.rallavex.ame.core.service.model.script.ScriptContext;
import com.rallavex.ame.core.service.model.script.ScriptTypeEnum;
import com.rallavex.ame.core.service.model.script.TaskScript;
import com.rallavex.ame.core.service.script.sink.PgIngestionConfiguration;
import com.rallavex.ame.core.service.script.sink.PgScriptSink;
import com.google.common.graph.EndpointPair;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DagViewConsume {

    private static final Logger LOGGER = LoggerFactory.getLogger(DagViewConsume.class);

    @Resource
    private PgScriptSink pgScriptSink;

    @Autowired
    private DagContentDOMapper dagContentDOMapper;

    @Resource
    private PgIngestionConfiguration pgIngestionConfiguration;

    /**
     * Isolated nodes are handled first with processCurNode alone. Roots then go through
     * processDagTaskDO, which also follows their downstream edges.
     */
    public void doExecute(DagContext dagContext) {
        BiConsumer<DagNode, DagContext> isolatedNodeProcessConsumer = (dagNode, context) -> processCurNode(dagNode, context);
        List<DagNode> isoDags = findRootList(dagContext, false);
        doExecuteTemplate(isoDags, dagContext, isolatedNodeProcessConsumer);

        BiConsumer<DagNode, DagContext> dagNodeProcessConsumer = (dagNode, context) -> processDagTaskDO(dagNode, context);
        List<DagNode> rootDags = findRootList(dagContext, true);
        doExecuteTemplate(rootDags, dagContext, dagNodeProcessConsumer);
    }

    /**
     * 根据图，找出所有的根节点 or 孤立节点
     */
    public List<DagNode> findRootList(DagContext dagContext, Boolean isRoot) {
        // A view name with no entry in dagNodeMap adds a null element. processing that element
        // then fails inside doExecuteTemplate, where the failure is caught and logged.
        List<DagNode> set = new ArrayList<>();
        if (isRoot) {
            if (null != dagContext.rootNodes && dagContext.rootNodes.size() > 0) {
                dagContext.rootNodes.forEach(view -> set.add(dagContext.dagNodeMap.get(view)));
            }
        } else {
            if (null != dagContext.isolatedDagSet && dagContext.isolatedDagSet.size() > 0) {
                dagContext.isolatedDagSet.stream().forEach(view -> set.add(dagContext.dagNodeMap.get(view)));
            }
        }
        return set;
    }

    private void doExecuteTemplate
            (List<DagNode> rootDags, DagContext dagContext, BiConsumer<DagNode,
                    DagContext> processConsumer) {
        // An empty list is only logged; the loop below then does nothing.
        if (CollectionUtils.isEmpty(rootDags)) {
            LoggerUtil.info(LOGGER, "process dag  ,root node maybe is empty");
        }
        for (DagNode dagDO : rootDags) {
            // Each node is handled in its own try, so one failing node is logged and the remaining
            // nodes still run.
            try {
                processConsumer.accept(dagDO, dagContext);
            } catch (Exception e) {
                LoggerUtil.error(LOGGER, e, "process dagDO error, dagDO:{}", JSON.toJSONString(dagDO));
            }
        }
    }

    /**
     * 找到有向图顶点，同步写库，再找到后续节点，递归遍历执行写库
     */
    public void processDagTaskDO(DagNode dagDO, DagContext dagContext) {
        // Sinks the current node, then recurses into each downstream view whose upstream views are
        // all done. A view with several parents is reached once per parent but only proceeds from
        // the last parent to finish. Example: with A→C and B→C, walking A skips C because B is not
        // yet processed, and walking B later runs C. Revisiting an already processed node is
        // harmless, because processCurNode checks its flag first.
        LoggerUtil.info(LOGGER, "start handel dag root , view:{}", dagDO.getOutputView());
        this.processCurNode(dagDO, dagContext);
        List<String> dstList = new ArrayList<>();
        // On a directed graph, incidentEdges returns both incoming and outgoing edges.
        for (EndpointPair<String> incidentEdge : dagContext.graph.incidentEdges(dagDO.getOutputView())) {
            // 只收集当前节点指向的下游视图
            if (Objects.equals(incidentEdge.source(), dagDO.getOutputView())) {
                dstList.add(incidentEdge.target());
            }
        }

        // Targets are collected before any recursion. Recursion depth grows with the longest path
        // below this root.
        for (String nextView : dstList) {
            if (checkSourceDagDO(nextView, dagContext)) {
                processDagTaskDO(dagContext.dagNodeMap.get(nextView), dagContext);
            }
        }
    }

    private boolean checkSourceDagDO(String curView, DagContext dagContext) {

        // A view passes when it has no incoming edges. Otherwise every parent must be flagged in
        // memory and the parent's table row must be marked processed, so a sink failure that left
        // the row unset blocks the children.
        for (EndpointPair<String> incidentEdge : dagContext.graph.incidentEdges(curView)) {
            // 所有上游节点都已处理完成才可处理当前节点
            if (Objects.equals(incidentEdge.target(), curView)) {
                DagNode dagNode = dagContext.dagNodeMap.get(incidentEdge.source());
                if (!dagNode.getIsProcessed().get()) {
                    return false;
                }
                DagContentDOExample dagContentDOExample = new DagContentDOExample();
                DagContentDOExample.Criteria criteria = dagContentDOExample.createCriteria();
                criteria.andOutputViewEqualTo(dagNode.getOutputView());
                List<DagContentDO> dagContents = dagContentDOMapper.selectByExample(dagContentDOExample);
                // Only the first matching row is consulted. An empty result makes get(0) throw
                // IndexOutOfBoundsException.
                DagContentDO dagContentDO = dagContents.get(0);
                if (!dagContentDO.getIsProcessed()) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Returns at once when the in-memory flag is already set. Otherwise it builds a VIEW script
     * context from the stored SQL and the node's datasource, database, schema and channel, then
     * sinks it. It also marks the row processed, but only if the row is not already done.
     */
    public void processCurNode(DagNode dagNode, DagContext dagContext) {
        if (!dagNode.getIsProcessed().get()) {

            DagContentDO dagContentDO = selectByOutputView(dagNode.getOutputView());
            if (!dagContentDO.getIsProcessed()) {
                // When the stored script is empty, sql stays null and the context receives a
                // one-element list holding null.
                SqlNode sql = null;
                String sqlScript = dagContentDO.getScript();
                if (StringUtils.isNoneEmpty(sqlScript)) {
                    sql = SqlNode.builder().sql(sqlScript).sqlDialect(dagNode.getSqlDialect()).caseSensitive(false).build();
                }
                ScriptTypeEnum scriptTypeEnum = ScriptTypeEnum.getByName(ScriptTypeEnum.VIEW.name());
                ScriptContext scriptContext = new ScriptContext();
                scriptContext.setSqlNodes(Arrays.asList(sql));
                scriptContext.setScriptType(scriptTypeEnum);
                scriptContext.setDatasourceName(dagNode.getDataSourceName());
                scriptContext.setContextDb(dagNode.getDataBaseName());
                scriptContext.setDatabaseSchema(dagNode.getDataBaseSchema());
                // The task id is an MD5 over the datasource, database, schema and JSON-encoded
                // view name, joined by GuidUtils.concat.
                String taskId = Md5Utils.md5(GuidUtils.concat(dagNode.getDataSourceName(), dagNode.getDataBaseName(), dagNode.getDataBaseSchema(), JSON.toJSONString(dagNode.getOutputView())));
                TaskScript taskScript = TaskScript.builder().platform("virtual").taskId(taskId).taskName(dagNode.getOutputView()).build();
                scriptContext.setTaskScript(taskScript);
                scriptContext.setChannel(dagNode.getChannelNo());
                // compareAndSet lets only one caller claim the node, so a repeated visit does not
                // sink it again. The flag is set before the sink runs, so if the sink throws, the
                // node stays flagged in memory while its row stays unprocessed.
                if (dagNode.getIsProcessed().compareAndSet(false, true)) {
                    LoggerUtil.info(LOGGER, "begin handle dag node :{} , channel:{}", dagNode.getOutputView(), dagNode.getChannelNo());
                    pgScriptSink.sink(scriptContext);
                    // The row is written only after the sink returns without throwing.
                    dagContentDO.setIsProcessed(true);
                    dagContentDO.setGmtUpdate(Date.from(Instant.now()));
                    dagContentDOMapper.updateByPrimaryKey(dagContentDO);
                }
            } else {
                // 库中已处理的节点，内存中同样标记为已处理，其下游才能继续处理
                dagNode.getIsProcessed().set(true);
            }
        }
    }

    /**
     * Returns the first row for the view. An empty result throws IndexOutOfBoundsException from
     * get(0).
     */
    private DagContentDO selectByOutputView(String outputView) {
        DagContentDOExample dagContentDOExample = new DagContentDOExample();
        DagContentDOExample.Criteria criteria = dagContentDOExample.createCriteria();
        criteria.andOutputViewEqualTo(outputView);
        List<DagContentDO> dagContents = dagContentDOMapper.selectByExample(dagContentDOExample);
        return dagContents.get(0);
    }

    /**
     * 拆分出孤立节点，并为关联节点和孤立节点分配通道
     */
    public void createReverseHash(DagContext dagContext) {
        // doExecute reads the isolated and root sets, so this must run before it. A one-view group
        // becomes isolated and is removed from the roots, so the root pass does not run it again.
        dagContext.isolatedDagSet = new HashSet<>();
        dagContext.channelSet.stream().filter(set -> set.size() == 1).forEach(set -> {
            dagContext.isolatedDagSet.add(set.iterator().next());
            dagContext.rootNodes.remove(set.iterator().next());
        });
        // From here on, channelSet holds only groups of two or more views.
        dagContext.channelSet = dagContext.channelSet.stream().filter(set -> set.size() > 1).collect(Collectors.toList());
        // 通道数量
        int channelCnt = pgIngestionConfiguration.getChannelCnt();
        // 将关联节点加入通道
        AtomicInteger i = new AtomicInteger();
        dagContext.channelSet.stream().forEach(set -> {
            Iterator<String> iterator = set.iterator();
            while (iterator.hasNext()) {
                String cur = iterator.next();
                DagNode dagNode = dagContext.dagNodeMap.get(cur);
                // Every view in a group shares the group's channel, which is the group index
                // modulo channelCnt. Example: with channelCnt 3, groups 0 to 4 get channels 0, 1,
                // 2, 0, 1. A channelCnt of zero makes the modulo throw ArithmeticException.
                dagNode.setChannelNo(i.get() % channelCnt);
            }
            i.getAndIncrement();
        });
        // The counter restarts, so isolated views are spread round-robin on their own, one view
        // per step. With channelCnt 2 they get 0, 1, 0, … in the set's iteration order.
        i.set(0);
        dagContext.isolatedDagSet.stream().forEach(iso -> {
            DagNode dagNode = dagContext.dagNodeMap.get(iso);
            dagNode.setChannelNo(i.getAndIncrement() % channelCnt);
        });
    }

}
