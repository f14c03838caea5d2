/*
 * Parses SQL statements into stored rows of read views and one written view, then later rebuilds a
 * directed dependency graph from those rows and hands it to DagViewConsume for processing. On the
 * write side, handleSqlNodes walks a statement list, tracking the database selected by "use"
 * statements, and calls saveContent for each statement; saveContent stores rows with isProcessed
 * false. On the read side, structureAndSaveView loads the unprocessed rows and drops views that no
 * row produces. It then computes channels and roots, runs doExecute on 20 pool tasks sharing one
 * DagContext, and afterwards processes any rows still unprocessed one by one.
 * deleteAllDagNodesInDagContent removes rows already marked processed.
 */
package com.rallavex.ame.core.service.script.dag.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.rallavex.ame.common.dao.dataobject.DagContentDO;
import com.rallavex.ame.common.dao.dataobject.DagContentDOExample;
import com.rallavex.ame.common.dao.mapper.DagContentDOMapper;
import com.rallavex.ame.common.integration.bigmeta.BigMetaClient;
import com.rallavex.ame.common.util.constants.CommonConstants;
import com.rallavex.ame.common.util.logger.LoggerUtil;
import com.rallavex.ame.common.util.utils.GuidUtils;
import com.rallavex.ame.common.util.utils.NamedThreadFactory;
import com.rallavex.ame.common.util.utils.SqlPreprocessUtil;
import com.rallavex.ame.core.service.model.message.SqlNode;
import com.rallavex.ame.core.service.model.script.DagNode;
import com.rallavex.ame.core.service.model.script.ScriptTypeEnum;
import com.rallavex.ame.core.service.script.DagContext;
import com.rallavex.ame.core.service.script.DagViewConsume;
import com.rallavex.ame.core.service.script.dag.ScriptDagViewService;
import com.rallavex.ame.core.service.script.sink.PgIngestionConfiguration;
import com.rallavex.bigmeta.MessageParser;
import com.rallavex.bigmeta.parse.ast.common.MultiplePartName;
import com.rallavex.bigmeta.parse.build.context.SnoopContext;
import com.rallavex.bigmeta.parse.enums.SqlDialect;
import com.google.common.graph.EndpointPair;
import com.google.common.graph.Graph;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.MutableGraph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Component;

/**
 * 脚本保存服务接口实现
 */
@Component
public class ScriptDagViewServiceImpl implements ScriptDagViewService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScriptDagViewService.class);

    /**
     * Separate logger for parse failures; saveContent writes only the file path here, while the
     * full SQL and cause go to LOGGER.
     */
    private static final Logger LOGGER_PARSER = LoggerFactory.getLogger("DAG-PARSER-ERROR");

    @Resource
    private DagContentDOMapper dagContentDOMapper;

    @Resource
    private PgIngestionConfiguration pgIngestionConfiguration;

    @Resource
    DagViewConsume dagViewConsume;

    @Resource
    private BigMetaClient bigMetaClient;

    /**
     * Used both as the pool size and as the number of doExecute tasks and latch count in
     * structureAndSaveView, so every task gets its own thread.
     */
    private static final Integer THREAD = 20;

    /**
     * Fixed pool of 20 threads with a bounded queue of 1000; it lives as long as this component
     * and is shared by every call to structureAndSaveView.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(THREAD, THREAD, 100, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1000), new NamedThreadFactory("ScriptDagViewService"));

    @Override
    public void structureAndSaveView() throws InterruptedException {
        LoggerUtil.info(LOGGER, "execute structureAndSave");

        // Filled by getWastedNode with output view to node, later passed in the DagContext and
        // read again for channel numbers after the parallel pass.
        HashMap<String, DagNode> dagNodeHashMap = new HashMap<>();

        List<DagContentDO> dagContentDOs = selectAllViewsFromDB();
        List<DagNode> dagNodes = dagContentDOs.stream().map(this::convertDagContentDOToDagNode).collect(Collectors.toList());
        // Views that are only read, never produced by any loaded row; they are removed from the
        // graph below.
        Set<String> wastedViews = getWastedNode(dagNodes, dagNodeHashMap);
        LoggerUtil.info(LOGGER, "start create dag ");
        long startCreateDag = System.currentTimeMillis();
        MutableGraph<String> graph = GraphBuilder.directed().build();

        //generate node edge
        dagNodes.forEach(node -> {
            List<String> inputView = node.getInputView();
            String outputView = node.getOutputView();
            inputView.forEach(c -> {
                graph.addNode(c);
                graph.putEdge(c, outputView);
            });
            graph.addNode(outputView);
        });
        //remove wasted nodes
        if (wastedViews.size() > 0) {
            // Removing a node also removes its edges, so a view fed only by wasted views becomes a
            // root: with rows S to V and V to W, S is wasted, V ends up with in-degree 0, and W
            // still depends on V.
            wastedViews.forEach(graph::removeNode);
        }
        //get channel set
        List<Set<String>> channelSet = findConnectedComponents(graph);
        //get roots
        Set<String> rootNodes = getRootNodes(graph);
        long endCreateDag = System.currentTimeMillis();
        LoggerUtil.info(LOGGER, "end create dag use times :{}s", (endCreateDag - startCreateDag) / CommonConstants.MILLISECONDS);

        DagContext context = DagContext.builder().dagNodeMap(dagNodeHashMap).rootNodes(rootNodes)
                .graph(graph).channelSet(channelSet).build();
        // Runs before any worker starts, so whatever it prepares in the context is in place before
        // the concurrent doExecute calls.
        dagViewConsume.createReverseHash(context);

        // The latch counts down in finally, so await returns even if a doExecute call throws.
        CountDownLatch countDownLatch = new CountDownLatch(THREAD);
        for (int i = 0; i < THREAD; i++) {
            Runnable task = () -> {
                try {
                    dagViewConsume.doExecute(context);
                } finally {
                    countDownLatch.countDown();
                }
            };
            // All tasks receive the same context object, so any division of work among them
            // happens inside DagViewConsume and DagContext.
            executor.submit(task);
        }
        countDownLatch.await();
        long endConsumeDag = System.currentTimeMillis();
        LoggerUtil.info(LOGGER, "end consume dag use times :{}s", (endConsumeDag - endCreateDag) / CommonConstants.MILLISECONDS);

        //consume circle data
        List<DagContentDO> circleDags = findCircleListFromDB();
        for (DagContentDO circleDag : circleDags) {
            DagNode dagNode = convertDagContentDOToDagNode(circleDag);
            // 获取channelNo
            Integer channelNo = context.getDagNodeMap().get(dagNode.getOutputView()).getChannelNo();
            dagNode.setChannelNo(channelNo);
            dagViewConsume.processDagTaskDO(dagNode, context);
        }
        long endConsumeCircleDag = System.currentTimeMillis();
        LoggerUtil.info(LOGGER, "end consume circle dag use times :{}s", (endConsumeCircleDag - endConsumeDag) / CommonConstants.MILLISECONDS);
    }

    @Override
    public void deleteAllDagNodesInDagContent(String instanceId) {
        DagContentDOExample dagContentDOExample = new DagContentDOExample();
        DagContentDOExample.Criteria criteria = dagContentDOExample.createCriteria();
        criteria.andIsProcessedEqualTo(true);
        dagContentDOMapper.deleteByExample(dagContentDOExample);
        bigMetaClient.updateTaskNodeStatusByNodeType("content_delete", instanceId, "SUCCESS");
    }

    /**
     * inputViews holds the JSON array written by insertDagContentDOS; the scriptType column holds
     * the dialect name that saveContent stored, and it is copied into the node's sqlDialect.
     */
    private DagNode convertDagContentDOToDagNode(DagContentDO node) {
        ArrayList<String> inputViews = JSON.parseObject(node.getInputViews(), new TypeReference<ArrayList<String>>(){});
        DagNode dagNode = new DagNode();
        dagNode.setInputView(inputViews);
        dagNode.setOutputView(node.getOutputView());
        fillDagNodeSource(node.getDatasourceName(), node.getDatabaseName(), node.getDatabaseSchema(), node.getScriptType(), dagNode);
        return dagNode;
    }

    /**
     * Same criteria as selectAllViewsFromDB; it differs only in being called after the consume
     * pass.
     */
    private List<DagContentDO> findCircleListFromDB() {
        DagContentDOExample dagContentDOExample = new DagContentDOExample();
        DagContentDOExample.Criteria criteria = dagContentDOExample.createCriteria();
        criteria.andIsProcessedEqualTo(false);
        return dagContentDOMapper.selectByExample(dagContentDOExample);
    }

    private List<DagContentDO> selectAllViewsFromDB() {
        DagContentDOExample dagContentDOExample = new DagContentDOExample();
        DagContentDOExample.Criteria criteria = dagContentDOExample.createCriteria();
        criteria.andIsProcessedEqualTo(false);
        return dagContentDOMapper.selectByExample(dagContentDOExample);
    }

    private void fillDagNodeSource(String datasourceName, String defaultDatabaseName, String databaseSchema, String sqlDialect, DagNode dagNode) {
        dagNode.setDataSourceName(datasourceName);
        dagNode.setDataBaseName(defaultDatabaseName);
        dagNode.setDataBaseSchema(databaseSchema);
        dagNode.setSqlDialect(sqlDialect);
    }

    /**
     * Returns the views that are only read and never produced as an output view.
     * Also fills dagNodeHashMap with output view to node.
     *
     * @param dagNodes DagNode List
     * @param dagNodeHashMap map filled with output view to node
     * @return views that never appear as an output view
     */
    public static Set<String> getWastedNode(List<DagNode> dagNodes, HashMap<String, DagNode> dagNodeHashMap) {
        //views never produced as output
        HashSet<String> wasteList = new HashSet<>();
        //map view:number of nodes producing it
        HashMap<String, Integer> map = new HashMap<>();
        // Counts, per view, how many rows produce it; an input view is entered with 0 only when
        // absent, so row order doesn't matter. Example: rows a to b and b to c give a=0, b=1, c=1,
        // so only a is wasted.
        dagNodes.stream().forEach(node -> {
            List<String> inputView = node.getInputView();
            String outputView = node.getOutputView();
            // When two rows share an output view, the later row in the list overwrites the earlier
            // one in the map.
            dagNodeHashMap.put(outputView, node);
            for (String view : inputView) {
                if (!map.containsKey(view)) {
                    map.put(view, 0);
                }
            }
            map.put(outputView, map.getOrDefault(outputView, 0) + 1);
        });

        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            if (entry.getValue() == 0) {
                wasteList.add(entry.getKey());
            }
        }
        return wasteList;
    }

    /**
     * LocalChannels based on the dependency graph.
     *
     * @param <T> The type of nodes in the graph.
     * @param graph The dependency graph.
     * @return A list of sets, where each set represents a local channel of nodes.
     */
    public static <T> List<Set<T>> findConnectedComponents(Graph<T> graph) {
        // Treats edges as undirected through getNeighbors, so each set is a weakly connected
        // component and every node lands in exactly one set; with edges a to b and c to b, one set
        // {a, b, c} results.
        List<Set<T>> components = new ArrayList<>();
        Set<T> visited = new HashSet<>();
        for (T node : graph.nodes()) {
            if (!visited.contains(node)) {
                Set<T> component = new HashSet<>();
                dfs(graph, node, visited, component);
                components.add(component);
            }
        }
        return components;
    }

    /**
     * Iterative depth-first search with an explicit stack, so deep chains don't grow the call
     * stack.
     */
    private static <T> void dfs(Graph<T> graph, T node, Set<T> visited, Set<T> component) {
        Deque<T> stack = new ArrayDeque<>();
        stack.push(node);
        while (!stack.isEmpty()) {
            T current = stack.pop();
            // Nodes are marked visited when popped, not when pushed, so a node can sit on the
            // stack twice; adding it again to the sets has no effect.
            visited.add(current);
            component.add(current);
            for (T neighbor : getNeighbors(graph, current)) {
                if (!visited.contains(neighbor)) {
                    stack.push(neighbor);
                }
            }
        }
    }

    /**
     * Returns the set of neighbors of a node in the graph.
     *
     * @param <T> The type of nodes in the graph.
     * @param graph The graph to search for neighbors.
     * @param node The node for which to retrieve neighbors.
     * @return The set of neighbors of the node in the graph.
     */
    public static <T> Set<T> getNeighbors(Graph<T> graph, T node) {
        Set<T> neighbors = new HashSet<>();

        // incidentEdges covers both incoming and outgoing edges, and the endpoint that is not the
        // given node is taken, which makes a directed graph behave as undirected here.
        for (EndpointPair<T> endpoint : graph.incidentEdges(node)) {
            T neighbor = endpoint.target();
            if (neighbor.equals(node)) {
                neighbor = endpoint.source();
            }
            neighbors.add(neighbor);
        }

        return neighbors;
    }

    /**
     * Returns a set cotaining all roots of the given DAG
     *
     * @param <V>   Vertex
     * @param graph dag
     * @return set contain all roots
     */
    public static <V> Set<V> getRootNodes(Graph<V> graph) {

        Set<V> roots = new HashSet<>();
        for (V node : graph.nodes()) {
            // Nodes with no incoming edge, including isolated nodes with no edges at all, count as
            // roots.
            if (graph.inDegree(node) == 0) {
                roots.add(node);
            }
        }
        return roots;
    }

    @Override
    public void saveContentParallel(Semaphore semaphore, String taskId, List<SqlNode> sqls, String filePath, String datasourceName, String defaultDatabaseName,
                                    String databaseSchema, ScriptTypeEnum scriptType) throws Throwable {
        // The semaphore is released in finally on success and on failure, so the caller must have
        // acquired one permit before calling.
        try {
            LoggerUtil.info(LOGGER, "execute SaveContentDOParaller, taskId:{}", taskId);
            this.handleSqlNodes(sqls, filePath, datasourceName, defaultDatabaseName, databaseSchema, scriptType);
        } finally {
            semaphore.release();
        }
    }

    @Override
    public void handleSqlNodes(List<SqlNode> sqls, String filePath, String datasourceName, String defaultDatabaseName,
                                     String databaseSchema, ScriptTypeEnum scriptType) throws Throwable {
        // A null or empty list does nothing.
        if (CollectionUtils.isEmpty(sqls)) {
            return;
        }
        String currentDatabase = defaultDatabaseName;
        Long snoopStart = System.currentTimeMillis();
        for (SqlNode sqlNode : sqls) {
            String sql = sqlNode.getSql();
            // A "use" statement changes the database for the statements after it in this list and
            // is not stored itself; if no database can be extracted, the previous one stays.
            if (SqlPreprocessUtil.startsWith(sql, "use")) {
                String useDatabase = SqlPreprocessUtil.extractDatabaseFromUse(sql);
                if (useDatabase != null) {
                    currentDatabase = useDatabase;
                }
                continue;
            }
            String sqlDialectStr = sqlNode.getSqlDialect();
            SqlDialect sqlDialect = SqlDialect.find(sqlDialectStr);
            // Falls back to the dialect from the ingestion configuration when the node's dialect
            // string matches no SqlDialect.
            if (Objects.isNull(sqlDialect)) {
                // 走到这里说明上游没有识别出来方言类型，算一个异常点
                sqlDialect = pgIngestionConfiguration.getSqlGrammarTypeEnum().getSqlDialect();
            }
            // An exception here stops the loop, so later statements in the list are not saved.
            this.saveContent(sql, filePath, datasourceName, currentDatabase, databaseSchema, scriptType, sqlDialect);
        }
        LoggerUtil.info(LOGGER, "execute structureAndSave,  snoopSqls cost:{}ms", System.currentTimeMillis() - snoopStart);
    }

    @Override
    public void saveContent(String sql, String filePath, String datasourceName, String currentDatabase, String databaseSchema,
                            ScriptTypeEnum scriptType, SqlDialect sqlDialect)
            throws Throwable {
        LoggerUtil.info(LOGGER, "execute saveContent,  filePath:{}", filePath);
        if (null == sql) {
            return;
        }
        List<SnoopContext> snoopContexts;
        Long snoopStart = System.currentTimeMillis();
        try {
            // A single statement is parsed, so only the first returned context is used below.
            snoopContexts = MessageParser.snoopSqls(Arrays.asList(sql), sqlDialect, false);
        } catch (Throwable e) {
            LoggerUtil.error(LOGGER, e, "sql dag parseSql error,  defaultDatabaseName:{}, filePath:{}, sqlGrammarType{}, sql:{}, cost:{}ms",
                    currentDatabase, filePath, sqlDialect, sql, System.currentTimeMillis() - snoopStart);
            LoggerUtil.error(LOGGER_PARSER, "dag parseSql error filePath:{}", filePath);
            // The parse error is logged to both loggers and rethrown to the caller.
            throw e;
        }
        if (CollectionUtils.isEmpty(snoopContexts)) {
            return;
        }
        SnoopContext snoopContext = snoopContexts.get(0);
        List<MultiplePartName> inputNames = snoopContext.getInputNames();
        List<MultiplePartName> outputNames = snoopContext.getOutputNames();

        // Statements with no output table are not stored, since they add nothing to the dependency
        // graph.
        if (CollectionUtils.isNotEmpty(outputNames)) {
            List<String> inputViews = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(inputNames)) {
                for (MultiplePartName multiplePartName : inputNames) {
                    String tableGuid = getTableGuid(datasourceName, databaseSchema, currentDatabase, multiplePartName);
                    inputViews.add(tableGuid);
                }
            }
            // todo outputView 怎么处理，目前是取最后一个，直接覆盖
            String outputView = null;
            for (MultiplePartName multiplePartName : outputNames) {
                outputView = getTableGuid(datasourceName, databaseSchema, currentDatabase, multiplePartName);
            }
            try {
                this.insertDagContentDOS(sql, inputViews, outputView, datasourceName, currentDatabase, databaseSchema, sqlDialect.name());
            } catch (DuplicateKeyException e) {
                LoggerUtil.info(LOGGER, "duplicate outputView");
                DagContentDOExample dagContentDOExample = new DagContentDOExample();
                DagContentDOExample.Criteria criteria = dagContentDOExample.createCriteria();
                criteria.andOutputViewEqualTo(outputView);
                dagContentDOMapper.deleteByExample(dagContentDOExample);
                this.insertDagContentDOS(sql, inputViews, outputView, datasourceName, currentDatabase, databaseSchema, sqlDialect.name());
            }
        }
    }

    // 持久化解析结果
    private void insertDagContentDOS(String sql, List<String> inputNames, String outputView,
                                     String datasourceName, String defaultDatabaseName, String databaseSchema, String scriptType) {
        DagContentDO dagContentDO = new DagContentDO();
        dagContentDO.setScript(sql);
        // Inputs are stored as a JSON array and read back by convertDagContentDOToDagNode.
        dagContentDO.setInputViews(JSON.toJSONString(inputNames));
        dagContentDO.setOutputView(outputView);
        dagContentDO.setDatasourceName(datasourceName);
        dagContentDO.setDatabaseName(defaultDatabaseName);
        dagContentDO.setDatabaseSchema(databaseSchema);
        dagContentDO.setScriptType(scriptType);
        // New rows start unprocessed so the next structureAndSaveView run loads them.
        dagContentDO.setIsProcessed(false);
        dagContentDO.setGmtCreate(new Date());
        // The update time uses the same Date object as the creation time.
        dagContentDO.setGmtUpdate(dagContentDO.getGmtCreate());
        dagContentDOMapper.insert(dagContentDO);
    }

    /**
     * A one-part name is qualified with the current database and the schema; a multi-part name
     * keeps its own qualifiers and gets only the datasource and current database, with no schema.
     * Example: "orders" becomes concat(ds, db, schema, "orders"), while "sales.orders" becomes
     * concat(ds, db, "sales.orders").
     */
    private static String getTableGuid(String datasourceName, String databaseSchema, String currentDatabase, MultiplePartName multiplePartName) {
        String tableGuid;
        if (multiplePartName.getParts().size() == 1) {
            tableGuid = GuidUtils.concat(datasourceName, currentDatabase, databaseSchema, multiplePartName.toString());
        } else {
            tableGuid = GuidUtils.concat(datasourceName, currentDatabase, multiplePartName.toString());
        }
        return tableGuid;
    }
}
