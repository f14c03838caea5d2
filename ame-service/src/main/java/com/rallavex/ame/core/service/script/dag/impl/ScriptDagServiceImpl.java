/*
 * Keeps a dependency graph of scripts in two tables: one node row per script, holding its input
 * and output table GUIDs and its root, leaf and lineage flags, and one edge row per
 * upstream-to-downstream pair. structureAndSave parses each SQL statement, resolves table names
 * against the current database and deletes the script's previous node and edges. It then looks up
 * upstream nodes by the new input tables and downstream nodes by the new output tables, and
 * inserts the node and its edges. Upstream nodes lose their leaf flag and downstream nodes lose
 * their root flag. truncateDag empties both tables.
 */
package com.rallavex.ame.core.service.script.dag.impl;

import com.alibaba.fastjson.JSON;
import com.rallavex.ame.common.dao.dataobject.DagScriptDO;
import com.rallavex.ame.common.dao.dataobject.DagScriptDOExample;
import com.rallavex.ame.common.dao.dataobject.DagScriptGraphDO;
import com.rallavex.ame.common.dao.dataobject.DagScriptGraphDOExample;
import com.rallavex.ame.common.dao.mapper.DagScriptDOMapper;
import com.rallavex.ame.common.dao.mapper.DagScriptGraphDOMapper;
import com.rallavex.ame.common.dao.mapper.MyDagScriptDOMapper;
import com.rallavex.ame.common.util.logger.LoggerUtil;
import com.rallavex.ame.common.util.utils.GuidUtils;
import com.rallavex.ame.common.util.utils.SqlPreprocessUtil;
import com.rallavex.ame.core.service.model.message.SqlNode;
import com.rallavex.ame.core.service.model.script.ScriptTypeEnum;
import com.rallavex.ame.core.service.script.dag.ScriptDagService;
import com.rallavex.ame.core.service.script.sink.PgIngestionConfiguration;
import com.rallavex.bigmeta.MessageParser;
import com.rallavex.bigmeta.parse.ast.common.MultiplePartName;
import com.rallavex.bigmeta.parse.build.context.SnoopContext;
import com.rallavex.bigmeta.parse.enums.SqlDialect;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ScriptDagServiceImpl implements ScriptDagService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScriptDagServiceImpl.class);
    /**
     * Separate named logger that records only the file path of scripts whose SQL fails to parse.
     */
    private static final Logger LOGGER_PARSER = LoggerFactory.getLogger("DAG-PARSER-ERROR");

    @Resource
    private DagScriptGraphDOMapper dagScriptGraphDOMapper;

    @Resource
    private DagScriptDOMapper dagScriptDOMapper;

    @Resource
    private MyDagScriptDOMapper myDagScriptDOMapper;

    @Resource
    private PgIngestionConfiguration pgIngestionConfiguration;

    /**
     * Returns null for a blank id or when nothing matches. When several rows share the script id,
     * only the first one the mapper returns is used, and structureAndSave replaces only that one.
     */
    @Override
    public DagScriptDO getDagTaskByTaskId(String taskId) {
        if (StringUtils.isBlank(taskId)) {
            return null;
        }

        DagScriptDOExample example = new DagScriptDOExample();
        DagScriptDOExample.Criteria criteria = example.createCriteria();
        criteria.andScriptIdEqualTo(taskId);
        List<DagScriptDO> dagScriptDOs = dagScriptDOMapper.selectByExample(example);

        if (CollectionUtils.isEmpty(dagScriptDOs)) {
            return null;
        }

        return dagScriptDOs.get(0);
    }

    /**
     * Synchronized on this bean, so the read, remove and insert sequence for one script never
     * interleaves with another call on the same instance, including calls that come through
     * structureAndSaveParallel. A null or empty SQL list returns at once and leaves any stored
     * node untouched. A parse failure is rethrown before anything is written.
     */
    @Override
    public synchronized void structureAndSave(String taskId, List<SqlNode> sqls, String filePath, String datasourceName,
        String defaultDatabaseName, String databaseSchema, ScriptTypeEnum scriptType) throws Throwable {
        LoggerUtil.info(LOGGER, "execute structureAndSave, taskId:{}, filePath:{}", taskId, filePath);
        if (CollectionUtils.isEmpty(sqls)) {
            return;
        }

        // Read before parsing but removed only after every statement parses, so a failure leaves
        // the old node and its edges in place.
        DagScriptDO oldDagScriptDO = getDagTaskByTaskId(taskId);
        LoggerUtil.info(LOGGER, "execute structureAndSave, query task taskId:{}", taskId);

        // Unqualified table names resolve against this database, which starts as the default and
        // follows each use statement. For example, with default sales, after "use dw" a bare
        // orders resolves in dw.
        String currentDatabase = defaultDatabaseName;
        Set<String> inputTables = new HashSet<>();
        Set<String> outputTables = new HashSet<>();

        for (SqlNode sqlNode : sqls) {
            String sql = sqlNode.getSql();

            if (SqlPreprocessUtil.startsWith(sql, "use")) {
                String useDatabase = SqlPreprocessUtil.extractDatabaseFromUse(sql);
                // A use statement whose database cannot be extracted keeps the current database.
                // Use statements are never parsed for tables.
                if (useDatabase != null) {
                    currentDatabase = useDatabase;
                }
                continue;
            }

            List<SnoopContext> snoopContexts = null;
            Long snoopStart = System.currentTimeMillis();
            // The dialect is taken from each node, so one script may mix dialects.
            SqlDialect sqlDialect = SqlDialect.find(sqlNode.getSqlDialect());

            try {
                snoopContexts =
                    MessageParser.snoopSqls(Arrays.asList(sql), sqlDialect, sqlNode.isCaseSensitive());
                LoggerUtil.info(LOGGER, "execute structureAndSave, taskId:{}, snoopSqls cost:{}ms", taskId,
                    System.currentTimeMillis() - snoopStart);
            }  catch (Throwable e) {
                // Logs the full statement to the main logger and the file path to the parser
                // logger, then rethrows, which abandons the whole script.
                LoggerUtil.error(LOGGER, e,
                    "sql dag parseSql error, taskId:{}, defaultDatabaseName:{}, filePath:{}, sqlGrammarType{}, sql:{}, cost:{}ms",
                        taskId, defaultDatabaseName, filePath, sqlDialect, sql,
                    (System.currentTimeMillis() - snoopStart));

                LoggerUtil.error(LOGGER_PARSER, "dag parseSql error filePath:{}", filePath);
                throw e;
            }

            if (CollectionUtils.isEmpty(snoopContexts)) {
                continue;
            }

            // snoopSqls 的 snoopContexts 与传入的 sqls 是同序的
            // sql 为明细 sql
            SnoopContext snoopContext = snoopContexts.get(0);

            // Only the first context is read, because exactly one statement was passed to
            // snoopSqls.
            List<MultiplePartName> inputNames = snoopContext.getInputNames();
            List<MultiplePartName> outputNames = snoopContext.getOutputNames();

            // Tables are collected only from statements that have both inputs and outputs; a
            // statement lacking either adds nothing. As a result, the two sets are either both
            // empty or both filled.
            if (CollectionUtils.isNotEmpty(inputNames) && CollectionUtils.isNotEmpty(outputNames)) {
                for (MultiplePartName multiplePartName : inputNames) {
                    String tableGuid = getTableGuid(datasourceName, databaseSchema, currentDatabase, multiplePartName);
                    inputTables.add(tableGuid);
                }
                for (MultiplePartName multiplePartName : outputNames) {
                    String tableGuid = getTableGuid(datasourceName, databaseSchema, currentDatabase, multiplePartName);
                    outputTables.add(tableGuid);
                }
            }

        }

        /**
         * 更新时，需要移除老的节点和边
         */
        if (Objects.nonNull(oldDagScriptDO)) {
            // 移除老的节点和边
            removeTaskAndGraph(oldDagScriptDO);
        }

        /**
         * 构建新节点和边
         */
        // 上游节点
        List<DagScriptDO> srcTaskDOs = myDagScriptDOMapper.listByOutputTables(transformPGArrayQueryParam(inputTables));
        LoggerUtil.info(LOGGER, "execute structureAndSave, listByOutputTables, taskId:{}", taskId);
        // 下游节点
        List<DagScriptDO> dstTaskDOs = myDagScriptDOMapper.listByInputTables(transformPGArrayQueryParam(outputTables));
        LoggerUtil.info(LOGGER, "execute structureAndSave, listByInputTables, taskId:{}", taskId);

        // A script is a root when no stored node came back for its input tables and a leaf when
        // none came back for its output tables. The old node was deleted above, so it cannot
        // appear among these neighbours.
        Boolean isRoot = CollectionUtils.isEmpty(srcTaskDOs);
        Boolean isLeaf = CollectionUtils.isEmpty(dstTaskDOs);

        // 是否有血缘：输入表和输出表都非空
        Boolean isLineage = true;
        // Given the collection rule above, this is false only when no statement both read and
        // wrote tables. Such a script is still stored as a node with empty table arrays.
        if (CollectionUtils.isEmpty(inputTables) || CollectionUtils.isEmpty(outputTables)) {
            isLineage = false;
        }

        // 存储节点
        createAndSaveTask(taskId, sqls, filePath, datasourceName, defaultDatabaseName, databaseSchema, inputTables,
            outputTables, isRoot, isLeaf, isLineage, scriptType);
        // The node is inserted before its edges. Edges then run from each upstream node to this
        // script and from this script to each downstream node.
        LoggerUtil.info(LOGGER, "execute structureAndSave, createAndSaveTask, taskId:{}", taskId);

        // 存储上游依赖边
        createAndSaveGraph(taskId, srcTaskDOs, true);
        LoggerUtil.info(LOGGER, "execute structureAndSave, createAndSaveGraph srcTaskDOs, taskId:{}", taskId);

        // 存储下游依赖边
        createAndSaveGraph(taskId, dstTaskDOs, false);
        LoggerUtil.info(LOGGER, "execute structureAndSave finish, taskId:{}, filePath:{}", taskId, filePath);
    }

    /**
     * 解析dag并存储，并行执行
     */
    @Override
    public void structureAndSaveParallel(Semaphore semaphore, String taskId, List<SqlNode> sqls, String filePath,
        String datasourceName, String defaultDatabaseName, String databaseSchema, ScriptTypeEnum scriptType)
        throws Throwable {
        // The caller must acquire a permit before calling, and the finally block releases it
        // whether the build succeeds or throws. Because structureAndSave is synchronized, permits
        // limit how many calls are waiting, not how many run at once.
        try {
            LoggerUtil.info(LOGGER, "execute structureAndSaveParaller, taskId:{}", taskId);
            structureAndSave(taskId, sqls, filePath, datasourceName, defaultDatabaseName, databaseSchema, scriptType);
        } finally {
            semaphore.release();
        }
    }

    /**
     * A one-part name is built from datasource, current database, schema and name. A qualified
     * name keeps the current database but drops databaseSchema and passes the name's own string as
     * the last part. For orders with datasource ds, database db and schema s, the parts are ds,
     * db, s and orders.
     */
    private static String getTableGuid(String datasourceName, String databaseSchema, String currentDatabase,
        MultiplePartName multiplePartName) {
        String tableGuid;
        if (multiplePartName.getParts().size() == 1) {
            tableGuid = GuidUtils.concat(datasourceName, currentDatabase, databaseSchema,
                multiplePartName.toString());
        } else {
            tableGuid = GuidUtils.concat(datasourceName, currentDatabase, multiplePartName.toString());
        }
        return tableGuid;
    }

    /**
     * Deletes every node and every edge, because an example with no criteria matches all rows.
     */
    @Override
    public void truncateDag() {
        deleteNode();
        deleteEdge();
    }

    private void deleteNode() {
        DagScriptDOExample example = new DagScriptDOExample();
        dagScriptDOMapper.deleteByExample(example);
    }

    private void deleteEdge() {
        DagScriptGraphDOExample example = new DagScriptGraphDOExample();
        dagScriptGraphDOMapper.deleteByExample(example);
    }

    /**
     * 脚本节点存储
     *
     * @param taskId
     * @param sqls
     * @param filePath
     * @param datasourceName
     * @param defaultDatabaseName
     * @param databaseSchema
     * @param inputTables
     * @param outputTables
     * @param isRoot
     * @param isLeaf
     * @param isLineage
     */
    private void createAndSaveTask(String taskId, List<SqlNode> sqls, String filePath, String datasourceName,
        String defaultDatabaseName, String databaseSchema, Set<String> inputTables,
        Set<String> outputTables, Boolean isRoot, Boolean isLeaf, Boolean isLineage, ScriptTypeEnum scriptType) {
        // isParse is always true and the batch number starts at 0. The stored script is the JSON
        // of every SQL node, use statements included. databaseName keeps the default, not any
        // database switched to by use. scriptType must be non-null.
        DagScriptDO dagScriptDO = new DagScriptDO();
        dagScriptDO.setScriptId(taskId);
        dagScriptDO.setIsParse(true);
        dagScriptDO.setIsRoot(isRoot);
        dagScriptDO.setIsLeaf(isLeaf);
        dagScriptDO.setIsLineage(isLineage);
        // Array order follows HashSet iteration, so it is unspecified.
        dagScriptDO.setInputTables(inputTables.stream().toArray(String[]::new));
        dagScriptDO.setOutputTables(outputTables.stream().toArray(String[]::new));
        dagScriptDO.setScript(JSON.toJSONString(sqls));
        dagScriptDO.setScriptType(scriptType.name());
        dagScriptDO.setStoragePath(filePath);
        dagScriptDO.setDatasourceName(datasourceName);
        dagScriptDO.setDatabaseName(defaultDatabaseName);
        dagScriptDO.setDatabaseSchema(databaseSchema);
        dagScriptDO.setProcessBatchNo(0);
        dagScriptDO.setGmtCreate(new Date());
        dagScriptDO.setGmtUpdate(dagScriptDO.getGmtCreate());
        dagScriptDOMapper.insert(dagScriptDO);
    }

    /**
     * 移除脚本 以及相关边
     *
     * @param oldDagScriptDO
     */
    private void removeTaskAndGraph(DagScriptDO oldDagScriptDO) {
        // 获取当前节点的子依赖边
        DagScriptGraphDOExample selectExample = new DagScriptGraphDOExample();
        // The edges leaving and entering the old node are read before deletion, because they are
        // needed afterwards to decide which neighbours change role.
        DagScriptGraphDOExample.Criteria selectCriteria = selectExample.createCriteria();
        selectCriteria.andSrcIdEqualTo(oldDagScriptDO.getScriptId());
        List<DagScriptGraphDO> srcGraphList = dagScriptGraphDOMapper.selectByExample(selectExample);

        // 获取当前节点的父依赖边
        DagScriptGraphDOExample dstSelectExample = new DagScriptGraphDOExample();
        dstSelectExample.createCriteria().andDstIdEqualTo(oldDagScriptDO.getScriptId());
        List<DagScriptGraphDO> dstGraphList = dagScriptGraphDOMapper.selectByExample(dstSelectExample);

        // 移除当前脚本的边
        DagScriptGraphDOExample example = new DagScriptGraphDOExample();
        DagScriptGraphDOExample.Criteria srcCriteria = example.createCriteria();
        srcCriteria.andSrcIdEqualTo(oldDagScriptDO.getScriptId());

        // The first criteria created becomes the example's base clause and the second joins only
        // through or(), giving src = id OR dst = id in one delete.
        DagScriptGraphDOExample.Criteria dstCriteria = example.createCriteria();
        dstCriteria.andDstIdEqualTo(oldDagScriptDO.getScriptId());
        example.or(dstCriteria);

        dagScriptGraphDOMapper.deleteByExample(example);

        // 移除当前脚本节点
        dagScriptDOMapper.deleteByPrimaryKey(oldDagScriptDO.getId());

        // 移除脚本后，相应子依赖的入度就需要减一
        if (CollectionUtils.isNotEmpty(srcGraphList)) {
            // 当前脚本移除后，没有其他父节点的子依赖变为根节点
            srcGraphList.forEach(srcGraph -> {
                // Checked after the deletes, so the removed edge no longer counts. If child C also
                // has parent A, the edge from A to C remains and C stays non-root.
                String dstId = srcGraph.getDstId();
                DagScriptGraphDOExample parentEdgeExample = new DagScriptGraphDOExample();
                DagScriptGraphDOExample.Criteria parentEdgeCriteria = parentEdgeExample.createCriteria();
                parentEdgeCriteria.andDstIdEqualTo(dstId);
                // Limit 1, since only the existence of a parent edge matters.
                parentEdgeExample.setLimit(1L);
                // 若子节点仍存在父节点，则不是根节点
                List<DagScriptGraphDO> graphDOList = dagScriptGraphDOMapper.selectByExample(parentEdgeExample);
                if (CollectionUtils.isEmpty(graphDOList)) {
                    // 将子依赖节点更新为根节点
                    setTaskRootByTaskId(dstId, true);
                }
            });
        }

        // 当前脚本移除后，没有其他子节点的父依赖变为叶子节点
        dstGraphList.forEach(dstGraph -> {
            // Mirrors the child case: a former parent with no outgoing edge left becomes a leaf.
            DagScriptGraphDOExample childExample = new DagScriptGraphDOExample();
            childExample.createCriteria().andSrcIdEqualTo(dstGraph.getSrcId());
            childExample.setLimit(1L);
            if (CollectionUtils.isEmpty(dagScriptGraphDOMapper.selectByExample(childExample))) {
                setTaskLeafByTaskId(dstGraph.getSrcId(), true);
            }
        });
    }

    /**
     * 存储依赖边
     *
     * @param taskId
     * @param taskDOs
     * @param isSrc 是否是上游依赖边 true:上游依赖边  false:下游依赖边
     */
    private void createAndSaveGraph(String taskId, List<DagScriptDO> taskDOs, Boolean isSrc) {
        // A null or empty neighbour list adds no edges.
        if (CollectionUtils.isEmpty(taskDOs)) {
            return;
        }

        taskDOs.forEach(taskDO -> {
            DagScriptGraphDO graphDO;
            // The neighbour's flags come from the lookup made before this script's node was
            // inserted. A flag is written only when it is currently set, so nodes that are already
            // non-leaf or non-root are not updated.
            if (isSrc) {
                // 新建依赖关系
                graphDO = newDagScriptGraphDO(taskDO.getScriptId(), taskId);
                // 将所有父节点设置为非叶子
                if (taskDO.getIsLeaf()) {
                    setTaskLeafById(taskDO.getId(), false);
                }
            } else {
                graphDO = newDagScriptGraphDO(taskId, taskDO.getScriptId());
                // 将所有孩子设置为非根节点
                if (taskDO.getIsRoot()) {
                    setTaskRootById(taskDO.getId(), false);
                }
            }
            dagScriptGraphDOMapper.insert(graphDO);
        });
    }

    /**
     * 通过id 修改脚本is_root
     *
     * @param id
     * @param isRoot
     */
    private void setTaskRootById(Long id, Boolean isRoot) {
        // The selective update by primary key changes only the flag and gmtUpdate and leaves the
        // other columns as stored.
        DagScriptDO updateDagScriptDO = new DagScriptDO();
        updateDagScriptDO.setId(id);
        updateDagScriptDO.setGmtUpdate(new Date());
        updateDagScriptDO.setIsRoot(isRoot);

        dagScriptDOMapper.updateByPrimaryKeySelective(updateDagScriptDO);
    }

    /**
     * 通过id 修改脚本is_leaf
     *
     * @param id
     * @param isLeaf
     */
    private void setTaskLeafById(Long id, Boolean isLeaf) {
        DagScriptDO updateDagScriptDO = new DagScriptDO();
        updateDagScriptDO.setId(id);
        updateDagScriptDO.setGmtUpdate(new Date());
        updateDagScriptDO.setIsLeaf(isLeaf);

        dagScriptDOMapper.updateByPrimaryKeySelective(updateDagScriptDO);
    }

    /**
     * 通过scriptId 修改脚本is_root
     *
     * @param taskId
     * @param isRoot
     */
    private void setTaskRootByTaskId(String taskId, Boolean isRoot) {
        // Matches by script id rather than primary key, so every row with that script id is
        // updated.
        DagScriptDO updateDagScriptDO = new DagScriptDO();
        updateDagScriptDO.setGmtUpdate(new Date());
        updateDagScriptDO.setIsRoot(isRoot);

        DagScriptDOExample example = new DagScriptDOExample();
        DagScriptDOExample.Criteria criteria = example.createCriteria();
        criteria.andScriptIdEqualTo(taskId);

        dagScriptDOMapper.updateByExampleSelective(updateDagScriptDO, example);
    }

    /**
     * 通过scriptId 修改脚本is_leaf
     *
     * @param taskId
     * @param isLeaf
     */
    private void setTaskLeafByTaskId(String taskId, Boolean isLeaf) {
        DagScriptDO updateDagScriptDO = new DagScriptDO();
        updateDagScriptDO.setGmtUpdate(new Date());
        updateDagScriptDO.setIsLeaf(isLeaf);

        DagScriptDOExample example = new DagScriptDOExample();
        DagScriptDOExample.Criteria criteria = example.createCriteria();
        criteria.andScriptIdEqualTo(taskId);

        dagScriptDOMapper.updateByExampleSelective(updateDagScriptDO, example);
    }

    /**
     * Edges point from the upstream srcId to the downstream dstId.
     */
    private DagScriptGraphDO newDagScriptGraphDO(String srcId, String dstId) {
        DagScriptGraphDO graphDO = new DagScriptGraphDO();
        graphDO.setSrcId(srcId);
        graphDO.setDstId(dstId);
        graphDO.setGmtCreate(new Date());
        graphDO.setProcessBatchNo(0);
        graphDO.setGmtUpdate(graphDO.getGmtCreate());
        return graphDO;
    }

    /**
     * Builds a PostgreSQL array literal: each value is wrapped in double quotes and the values are
     * joined by commas inside braces, so a and b give {"a","b"} and an empty set gives {}.
     */
    private String transformPGArrayQueryParam(Set<String> list) {
        return list.stream().map((s) -> "\"" + s + "\"").collect(Collectors.joining(",", "{", "}"));
    }

}
