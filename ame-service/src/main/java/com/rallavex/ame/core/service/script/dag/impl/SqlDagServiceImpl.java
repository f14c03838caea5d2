/*
 * Parses batches of SQL statements as Hive, stores each distinct statement once, and records a
 * lineage graph of edges from each statement's input tables to its single output table.
 * dagStructureAndSave drives the write path. It parses each statement, deduplicates by the MD5 of
 * its text, and saves it through saveSql. It then upserts table rows through saveTable and inserts
 * one edge per input table. queryTree is the read path: it walks those stored edges upstream or
 * downstream from one table into a SqlDagNode tree, so it only sees edges written by earlier
 * saves.
 */
package com.rallavex.ame.core.service.script.dag.impl;

import com.alibaba.fastjson.JSON;
import com.rallavex.ame.common.dao.dataobject.DagGraphDO;
import com.rallavex.ame.common.dao.dataobject.DagGraphDOExample;
import com.rallavex.ame.common.dao.dataobject.DagSqlDO;
import com.rallavex.ame.common.dao.dataobject.DagSqlDOExample;
import com.rallavex.ame.common.dao.dataobject.DagTableDO;
import com.rallavex.ame.common.dao.mapper.DagGraphDOMapper;
import com.rallavex.ame.common.dao.mapper.DagSqlDOMapper;
import com.rallavex.ame.common.dao.mapper.DagTableDOMapper;
import com.rallavex.ame.common.dao.mapper.MyDagGraphDOMapper;
import com.rallavex.ame.common.dao.mapper.MyDagTableDOMapper;
import com.rallavex.ame.common.util.logger.LoggerUtil;
import com.rallavex.ame.common.util.utils.Md5Utils;
import com.rallavex.ame.core.service.model.SqlDagNode;
import com.rallavex.ame.core.service.script.dag.SqlDagService;
import com.rallavex.bigmeta.parse.AstUtils;
import com.rallavex.bigmeta.parse.build.context.BaseParserContext;
import com.rallavex.bigmeta.parse.build.context.ExternalOutput;
import com.rallavex.bigmeta.parse.enums.SqlDialect;
import com.rallavex.bigmeta.parse.enums.SqlParserType;
import com.rallavex.bigmeta.parse.model.ParserOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Deprecated
@Service
public class SqlDagServiceImpl implements SqlDagService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlDagServiceImpl.class);

    @Resource
    private DagGraphDOMapper dagGraphDOMapper;

    @Resource
    private MyDagGraphDOMapper myDagGraphDOMapper;

    @Resource
    private DagSqlDOMapper dagSqlDOMapper;

    @Resource
    private DagTableDOMapper dagTableDOMapper;

    @Resource
    private MyDagTableDOMapper myDagTableDOMapper;

    /**
     * Data source name handed to the parser for every statement, read from the
     * sql.parser.datasourceName property.
     */
    @Value("${sql.parser.datasourceName}")
    private String datasourceName;

    /**
     * Handles each statement on its own: a parse or save failure is logged and the loop moves on,
     * so one bad statement does not abort the batch. A null or empty list returns before any
     * logging.
     */
    @Override
    public void dagStructureAndSave(List<String> sqls, String filePath, String databaseName) {
        if (CollectionUtils.isEmpty(sqls)) {
            return;
        }
        long start = System.currentTimeMillis();
        LoggerUtil.info(LOGGER, "dagStructureAndSave start, databaseName:{}, filePath:{}", databaseName, filePath);

        // One options object is built before the loop and reused for every statement. All
        // statements share ANTLR parsing, case-insensitive names, the Hive dialect, and
        // databaseName as the default database for unqualified tables.
        ParserOptions parserOptions = ParserOptions.builder().sqlParserType(SqlParserType.ANTLR).caseSensitiveMode(false)
                .build();
        parserOptions.setDatasourceName(datasourceName);
        parserOptions.setSqlDialect(SqlDialect.HIVE);
        parserOptions.setContextDb(databaseName);
        for (String sql : sqls) {
            BaseParserContext parserContext = null;
            long parserStart = System.currentTimeMillis();
            try {
                parserContext = AstUtils.parseSql(sql, parserOptions);
            } catch (Throwable e) {
                LoggerUtil.error(LOGGER, e,
                        "sql dag parseSql error, databaseName:{}, sql:{}, filePath:{}, parserOptions:{}", databaseName,
                        sql, filePath, JSON.toJSONString(parserOptions));
                continue;
            }
            // The ID is the MD5 of the exact statement text, so texts differing only in whitespace
            // or letter case get different IDs and are stored separately.
            String sqlId = Md5Utils.md5(sql);
            long parserEnd = System.currentTimeMillis();
            LoggerUtil.info(LOGGER, "lineage parser cost:{}ms, sqlId:{}", (parserEnd - parserStart), sqlId);

            ExternalOutput externalOutput = parserContext.getExternalOutput();
            Set<String> srcGuidSet = externalOutput.getInputTableGuidSet();
            String dstGuid = externalOutput.getOutputTableGuidSet();

            // 输出表不为空且输入表不为空才是血缘SQL
            boolean isLineageSql = false;
            // For example, an INSERT with a target table and two source tables counts as lineage.
            // A plain SELECT with no output table, or an insert of literal values with no input
            // table, gets sqlType NoLineage.
            if (StringUtils.isNotBlank(dstGuid) && CollectionUtils.isNotEmpty(srcGuidSet)) {
                isLineageSql = true;
            }
            String sqlType = "NoLineage";
            if (isLineageSql) {
                sqlType = "Lineage";
            }
            try {
                // 判断之前是否保存过，保存过不处理
                DagSqlDOExample sqlExample = new DagSqlDOExample();
                DagSqlDOExample.Criteria criteria = sqlExample.createCriteria();
                criteria.andSqlIdEqualTo(sqlId);
                List<DagSqlDO> sqlDOS = dagSqlDOMapper.selectByExample(sqlExample);
                // A statement already stored under this ID is skipped entirely, including its
                // tables and edges, so rerunning the same files does not add duplicate statements.
                if (CollectionUtils.isNotEmpty(sqlDOS)) {
                    continue;
                }
                saveSql(filePath, sql, sqlId, sqlType, databaseName);
                // Non-lineage statements stop here after being stored, since they have no edges to
                // write.
                if (!isLineageSql) {
                    continue;
                }
            } catch (Throwable e) {
                LoggerUtil.error(LOGGER, e, "save sql error, sqlId:{}, sqlType:{}, filePath:{}, sql:{}", sqlId, sqlType,
                        filePath, sql);
                continue;
            }

            // Table rows are written before any edge, so when saveTable checks whether a source is
            // a root, this statement's own edges are not yet in the graph.
            try {
                saveTable(Arrays.asList(dstGuid), sqlId, true);
                saveTable(new ArrayList<>(srcGuidSet), sqlId, false);
            } catch (Throwable e) {
                LoggerUtil.error(LOGGER, e, "save table error, sqlId:{}, dstGuid:{}, srcGuidSet:{}, filePath:{}", sqlId,
                        dstGuid, srcGuidSet, filePath);
                continue;
            }

            for (String srcGuid : externalOutput.getInputTableGuidSet()) {
                DagGraphDO graphDO = new DagGraphDO();
                graphDO.setSrcGuid(srcGuid);
                graphDO.setDstGuid(dstGuid);
                graphDO.setSqlId(sqlId);
                graphDO.setProcessBatchNo(0);
                graphDO.setGmtCreate(new Date());
                graphDO.setGmtUpdate(graphDO.getGmtCreate());
                // Each edge insert is guarded on its own, so a failed edge is logged and the
                // remaining input tables still get their edges.
                try {
                    dagGraphDOMapper.insert(graphDO);
                } catch (Throwable e) {
                    LoggerUtil.error(LOGGER, e, "save graph error, graphDO:{}", JSON.toJSONString(graphDO));
                }
            }
        }
        long end = System.currentTimeMillis();
        LoggerUtil.info(LOGGER, "dagStructureAndSave finish, cost:{}ms, databaseName:{}, filePath:{}", end - start,
                databaseName, filePath);
    }

    /**
     * Returns null for a blank GUID. Any direction other than "up" (case-insensitive), including
     * null, walks downstream.
     */
    @Override
    public SqlDagNode queryTree(String tableGuid, String direction) {
        if (StringUtils.isBlank(tableGuid)) {
            return null;
        }
        return generatorSqlDagNode(tableGuid, direction, 0);
    }

    @Override
    public void truncateDag() {
    }

    /**
     * Builds one node and recurses into each neighbor. Going up, it matches edges whose
     * destination is this table and follows their sources; otherwise it matches sources and
     * follows destinations.
     */
    private SqlDagNode generatorSqlDagNode(String tableGuid, String direction, int depth) {
        LoggerUtil.info(LOGGER, "generatorSqlDagNode tableGuid:{}", tableGuid);
        DagGraphDOExample dagGraphDOExample = new DagGraphDOExample();
        DagGraphDOExample.Criteria dagGraphCriteria = dagGraphDOExample.createCriteria();
        if ("up".equalsIgnoreCase(direction)) {
            dagGraphCriteria.andDstGuidEqualTo(tableGuid);
        } else {
            dagGraphCriteria.andSrcGuidEqualTo(tableGuid);
        }
        SqlDagNode sqlDagNode = new SqlDagNode();
        sqlDagNode.setTableGuid(tableGuid);
        // queryTree starts at depth 0, so tables at depths 0 through 10 are expanded and a node at
        // depth 11 comes back as a leaf. This cap also bounds recursion when edges form a cycle
        // through other tables.
        if (depth > 10) {
            return sqlDagNode;
        }
        depth++;
        List<DagGraphDO> dagGraphDOS = dagGraphDOMapper.selectByExample(dagGraphDOExample);
        // A table with no matching edges keeps whatever children value a new SqlDagNode starts
        // with, since setChildren is never called here.
        if (CollectionUtils.isEmpty(dagGraphDOS)) {
            return sqlDagNode;
        }
        LoggerUtil.info(LOGGER, "generatorSqlDagNode tableGuid:{},  direction:{}, dagGraphDOS size:{}", tableGuid,
                direction, dagGraphDOS.size());
        List<SqlDagNode> childNodes = new ArrayList<>();
        for (DagGraphDO graphDO : dagGraphDOS) {
            String childGuid = null;
            if ("up".equalsIgnoreCase(direction)) {
                childGuid = graphDO.getSrcGuid();
            } else {
                childGuid = graphDO.getDstGuid();
            }
            // Only edges from a table to itself are skipped, compared case-insensitively. A
            // neighbor reached through several stored edges appears once per edge.
            if (tableGuid.equalsIgnoreCase(childGuid)) {
                continue;
            }
            SqlDagNode childNode = generatorSqlDagNode(childGuid, direction, depth);
            childNodes.add(childNode);
        }
        sqlDagNode.setChildren(childNodes);
        return sqlDagNode;
    }

    /**
     * Upserts one row per table GUID, holding a comma-separated list of the statement IDs that
     * touch the table and a root flag. Null or empty input does nothing.
     */
    private void saveTable(List<String> tableGuids, String sqlId, boolean isDst) {
        if (CollectionUtils.isEmpty(tableGuids)) {
            return;
        }
        for (String tableGuid : tableGuids) {
            // 是否是根节点，没有其他的表指向这个表，它就是根节点
            boolean isRoot = false;
            // Output tables are never roots. An input table is a root only if no stored edge
            // points into it at the moment of this write, and the flag is overwritten on each
            // later save.
            if (isDst) {
                isRoot = false;
            } else {
                DagGraphDO oneDagGraphDO = myDagGraphDOMapper.selectOneByDstGuid(tableGuid);
                if (Objects.isNull(oneDagGraphDO)) {
                    isRoot = true;
                }
            }
            DagTableDO dstDagTableDO = myDagTableDOMapper.selectByTableGuid(tableGuid);
            if (Objects.isNull(dstDagTableDO)) {
                dstDagTableDO = new DagTableDO();
                dstDagTableDO.setTableGuid(tableGuid);
                dstDagTableDO.setSqlIds(sqlId);
                dstDagTableDO.setIsRoot(isRoot);
                dstDagTableDO.setGmtCreate(new Date());
                dstDagTableDO.setGmtUpdate(dstDagTableDO.getGmtCreate());
                dagTableDOMapper.insert(dstDagTableDO);

            } else {
                // Appends the ID only if it is absent: stored "a,b" with sqlId c becomes "a,b,c",
                // while sqlId a leaves "a,b" unchanged.
                List<String> sqlIds = Stream.of(dstDagTableDO.getSqlIds().split(",")).collect(Collectors.toList());
                if (!sqlIds.contains(sqlId)) {
                    sqlIds.add(sqlId);
                }
                dstDagTableDO.setSqlIds(sqlIds.stream().collect(Collectors.joining(",")));
                dstDagTableDO.setIsRoot(isRoot);
                dstDagTableDO.setGmtUpdate(new Date());
                dagTableDOMapper.updateByPrimaryKey(dstDagTableDO);
            }
        }
    }

    /**
     * Stores every parsed statement, lineage or not, flagged as parsed, along with the file path
     * and default database it came from.
     */
    private void saveSql(String filePath, String sql, String sqlId, String sqlType, String databaseName) {
        // 不在解析范围的也需要保存
        DagSqlDO sqlDO = new DagSqlDO();
        sqlDO.setSql(sql);
        sqlDO.setSqlPath(filePath);
        sqlDO.setSqlType(sqlType);
        sqlDO.setSqlId(sqlId);
        sqlDO.setIsParse(true);
        sqlDO.setGmtCreate(new Date());
        sqlDO.setGmtUpdate(sqlDO.getGmtCreate());
        sqlDO.setContextDb(databaseName);
        dagSqlDOMapper.insert(sqlDO);
    }

}
