/*
 * Integration tests that fix mapper behaviour the service code depends on: how Example ordering
 * and limits reach the SQL, how several criteria groups combine, In, NotEqualTo and GreaterThan
 * filters, upserts keyed by task id and platform (including a null platform), PostgreSQL
 * array-overlap lookups, and id write-back after insertSelective. Every inserted row is keyed by
 * the per-instance uid or by a random tenant id. Each assertion therefore counts only rows this
 * test created, even when the tables already hold data. The static builders at the bottom set only
 * the fields the assertions read.
 */
package com.rallavex.ame.common.dao;

import com.rallavex.ame.common.dao.dataobject.BigMetaIngestionMsgRecordDO;
import com.rallavex.ame.common.dao.dataobject.BigMetaIngestionMsgRecordDOExample;
import com.rallavex.ame.common.dao.dataobject.DagScriptDO;
import com.rallavex.ame.common.dao.dataobject.DagScriptDOExample;
import com.rallavex.ame.common.dao.dataobject.DagScriptGraphDO;
import com.rallavex.ame.common.dao.dataobject.DagScriptGraphDOExample;
import com.rallavex.ame.common.dao.dataobject.TaskRetryDO;
import com.rallavex.ame.common.dao.dataobject.TaskRetryDOExample;
import com.rallavex.ame.common.dao.dataobject.TaskScriptAllDO;
import com.rallavex.ame.common.dao.dataobject.TaskScriptAllDOExample;
import com.rallavex.ame.common.dao.dataobject.TaskScriptTemplateDO;
import com.rallavex.ame.common.dao.dataobject.TaskScriptTemplateSqlDO;
import com.rallavex.ame.common.dao.dataobject.TaskScriptTemplateSqlDOExample;
import com.rallavex.ame.common.dao.mapper.BigMetaIngestionMsgRecordDOMapper;
import com.rallavex.ame.common.dao.mapper.DagScriptDOMapper;
import com.rallavex.ame.common.dao.mapper.DagScriptGraphDOMapper;
import com.rallavex.ame.common.dao.mapper.MyDagScriptDOMapper;
import com.rallavex.ame.common.dao.mapper.MyTaskRetryDOMapper;
import com.rallavex.ame.common.dao.mapper.MyTaskScriptAllDOMapper;
import com.rallavex.ame.common.dao.mapper.TaskRetryDOMapper;
import com.rallavex.ame.common.dao.mapper.TaskScriptAllDOMapper;
import com.rallavex.ame.common.dao.mapper.TaskScriptTemplateDOMapper;
import com.rallavex.ame.common.dao.mapper.TaskScriptTemplateSqlDOMapper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.mybatis.spring.annotation.MapperScan;
import org.mybatis.spring.boot.test.autoconfigure.MybatisTest;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 数据层的规则，跑在真实的 PostgreSQL 上（schema.sql 由 spring.sql.init 执行）。
 * 每个测试在事务里运行并回滚，且只用本次运行唯一的值。
 */
@MybatisTest
@AutoConfigureTestDatabase(replace = AutoConfigureTestDatabase.Replace.NONE)
class DaoRulesTest {

    @SpringBootConfiguration
    @MapperScan("com.rallavex.ame.common.dao.mapper")
    static class Config {
    }

    /**
     * JUnit Jupiter creates a new instance per test method by default, so each test gets its own
     * UUID. It serves as script id and task id, and as the prefix for edge ids and table names.
     */
    private final String uid = UUID.randomUUID().toString();

    @Resource
    private DagScriptDOMapper dagScriptDOMapper;
    @Resource
    private MyDagScriptDOMapper myDagScriptDOMapper;
    @Resource
    private DagScriptGraphDOMapper dagScriptGraphDOMapper;
    @Resource
    private BigMetaIngestionMsgRecordDOMapper msgRecordDOMapper;
    @Resource
    private MyTaskScriptAllDOMapper myTaskScriptAllDOMapper;
    @Resource
    private TaskScriptAllDOMapper taskScriptAllDOMapper;
    @Resource
    private MyTaskRetryDOMapper myTaskRetryDOMapper;
    @Resource
    private TaskRetryDOMapper taskRetryDOMapper;
    @Resource
    private TaskScriptTemplateDOMapper templateDOMapper;
    @Resource
    private TaskScriptTemplateSqlDOMapper templateSqlDOMapper;

    @Test
    void selectByExampleOrdersAndLimits() {
        // Three rows share one script id and have empty table arrays, so only their generated ids
        // tell them apart.
        for (int i = 0; i < 3; i++) {
            dagScriptDOMapper.insert(dagScript(uid, "{}", "{}"));
        }
        DagScriptDOExample example = new DagScriptDOExample();
        example.createCriteria().andScriptIdEqualTo(uid);
        example.setOrderByClause("id asc");
        List<Long> ascending = dagScriptDOMapper.selectByExample(example).stream().map(DagScriptDO::getId)
                .collect(Collectors.toList());
        assertEquals(3, ascending.size());
        // Strictly increasing ids prove the order by clause reached the SQL.
        assertTrue(ascending.get(0) < ascending.get(1) && ascending.get(1) < ascending.get(2));

        // The same example is reused: with id desc and a limit of 2, the result must be the two
        // largest ids, ascending.get(2) then ascending.get(1).
        example.setOrderByClause("id desc");
        example.setLimit(2L);
        assertEquals(List.of(ascending.get(2), ascending.get(1)), dagScriptDOMapper.selectByExample(example).stream()
                .map(DagScriptDO::getId).collect(Collectors.toList()));
    }

    @Test
    void orCriteriaAndInNotEqualToGreaterThan() {
        String a = uid + "a";
        dagScriptGraphDOMapper.insert(edge(a, uid + "b", 0));
        dagScriptGraphDOMapper.insert(edge(uid + "c", a, 1));
        dagScriptGraphDOMapper.insert(edge(uid + "b", uid + "c", 0));

        // 第二次 createCriteria 的条件组要 or 之后才生效
        DagScriptGraphDOExample example = new DagScriptGraphDOExample();
        example.createCriteria().andSrcIdEqualTo(a);
        DagScriptGraphDOExample.Criteria dst = example.createCriteria().andDstIdEqualTo(a);
        // Only the first group applies here, src = a, which matches the single edge a to b.
        assertEquals(1, dagScriptGraphDOMapper.countByExample(example));
        example.or(dst);
        // After or, the condition is src = a OR dst = a, which matches a to b and c to a. Edge b
        // to c has neither end equal to a.
        assertEquals(2, dagScriptGraphDOMapper.countByExample(example));
        DagScriptGraphDO update = new DagScriptGraphDO();
        update.setProcessBatchNo(7);
        // The selective update sets processBatchNo to 7 on exactly the two matched rows and
        // reports 2 affected rows.
        assertEquals(2, dagScriptGraphDOMapper.updateByExampleSelective(update, example));

        DagScriptGraphDOExample notEqual = new DagScriptGraphDOExample();
        // Edge b to c was outside the update, so its batch number is still 0 and NotEqualTo(0)
        // finds nothing. This also shows the update did not reach other rows.
        notEqual.createCriteria().andSrcIdEqualTo(uid + "b").andProcessBatchNoNotEqualTo(0);
        assertEquals(0, dagScriptGraphDOMapper.countByExample(notEqual));

        // A random tenant id of at least 2^40 keeps the three messages below apart from any other
        // rows in the table.
        long tenantId = ThreadLocalRandom.current().nextLong(1L << 40, Long.MAX_VALUE);
        for (short status = 1; status <= 3; status++) {
            msgRecordDOMapper.insert(msgRecord(tenantId, status));
        }
        BigMetaIngestionMsgRecordDOExample in = new BigMetaIngestionMsgRecordDOExample();
        // Statuses 1, 2 and 3 were inserted. Filtering by tenant with In(2, 3) and ordering by id
        // must return exactly statuses 2 then 3.
        in.createCriteria().andTenantIdEqualTo(tenantId).andStatusIn(List.of((short) 2, (short) 3));
        in.setOrderByClause("id asc");
        List<BigMetaIngestionMsgRecordDO> records = msgRecordDOMapper.selectByExample(in);
        assertEquals(List.of((short) 2, (short) 3),
                records.stream().map(BigMetaIngestionMsgRecordDO::getStatus).collect(Collectors.toList()));

        BigMetaIngestionMsgRecordDOExample greater = new BigMetaIngestionMsgRecordDOExample();
        // Ids greater than the status-2 row's id leave only the status-3 row.
        greater.createCriteria().andTenantIdEqualTo(tenantId).andIdGreaterThan(records.get(0).getId());
        assertEquals(1, msgRecordDOMapper.countByExample(greater));
        // A null example adds no where clause, so this counts the whole table, which holds at
        // least the three rows just inserted.
        assertTrue(msgRecordDOMapper.countByExample(null) >= 3);
    }

    @Test
    void upsertsUpdateTheRowOfTheSameTask() {
        // One pass uses a named platform and one uses a null platform. Each pass must end with a
        // single row that holds the second write.
        for (String platform : new String[] {"default", null}) {
            TaskScriptAllDO all = new TaskScriptAllDO();
            all.setTaskId(uid);
            all.setTaskPlatform(platform);
            all.setTaskStatus("NEW");
            all.setVersion(1L);
            myTaskScriptAllDOMapper.upsert(all);
            all.setTaskStatus("UPDATE");
            all.setVersion(2L);
            // The second upsert on the same (task id, platform) must update the existing row, not
            // add another.
            myTaskScriptAllDOMapper.upsert(all);

            // 平台为空的任务同样只有一行，andTaskPlatformEqualTo(null) 查 is null
            TaskScriptAllDOExample example = new TaskScriptAllDOExample();
            example.createCriteria().andTaskIdEqualTo(uid).andTaskPlatformEqualTo(platform);
            List<TaskScriptAllDO> rows = taskScriptAllDOMapper.selectByExample(example);
            assertEquals(1, rows.size());
            assertEquals("UPDATE", rows.get(0).getTaskStatus());
            assertEquals(2L, rows.get(0).getVersion());
        }

        TaskRetryDO retry = new TaskRetryDO();
        retry.setTaskId(uid);
        retry.setTaskPlatform("default");
        retry.setRetryCnt(3);
        // Retry count 3, then 0 together with a message record id. The second upsert must
        // overwrite both fields, including a count that drops to zero.
        myTaskRetryDOMapper.upsert(retry);
        retry.setRetryCnt(0);
        retry.setMsgRecordId(42L);
        myTaskRetryDOMapper.upsert(retry);
        TaskRetryDOExample example = new TaskRetryDOExample();
        example.createCriteria().andTaskIdEqualTo(uid).andTaskPlatformEqualTo("default");
        List<TaskRetryDO> rows = taskRetryDOMapper.selectByExample(example);
        assertEquals(1, rows.size());
        assertEquals(0, rows.get(0).getRetryCnt());
        assertEquals(42L, rows.get(0).getMsgRecordId());
    }

    @Test
    void arrayOverlapFindsProducersAndConsumers() {
        String t1 = uid + ".t1";
        String t2 = uid + ".t2";
        // The producer writes t1. The consumer reads t1 and writes t2, so t1 links the two.
        dagScriptDOMapper.insert(dagScript(uid + "producer", "{}", t1));
        dagScriptDOMapper.insert(dagScript(uid + "consumer", t1, t2));

        // The argument is PostgreSQL array text. The extra uid element matches no output table,
        // which shows that one overlapping element is enough.
        List<DagScriptDO> producers = myDagScriptDOMapper.listByOutputTables("{\"" + t1 + "\",\"" + uid + "\"}");
        assertEquals(1, producers.size());
        assertEquals(uid + "producer", producers.get(0).getScriptId());
        // The output tables column maps back to a Java String array that holds only t1.
        assertEquals(List.of(t1), List.of(producers.get(0).getOutputTables()));

        // Only the consumer lists t1 among its inputs, because the producer's input array is
        // empty.
        List<DagScriptDO> consumers = myDagScriptDOMapper.listByInputTables("{\"" + t1 + "\"}");
        assertEquals(1, consumers.size());
        assertEquals(uid + "consumer", consumers.get(0).getScriptId());
        // An empty array overlaps nothing, so no rows come back.
        assertTrue(myDagScriptDOMapper.listByOutputTables("{}").isEmpty());
    }

    @Test
    void insertSelectiveFillsTheGeneratedId() {
        TaskScriptTemplateDO template = new TaskScriptTemplateDO();
        template.setTaskId(uid);
        // Only taskId is set. The generated id must be written back into this same object.
        templateDOMapper.insertSelective(template);
        assertNotNull(template.getId());

        TaskScriptTemplateSqlDO sql = new TaskScriptTemplateSqlDO();
        // The id written back is what links the SQL row to its template.
        sql.setTemplateId(template.getId());
        templateSqlDOMapper.insertSelective(sql);
        assertNotNull(sql.getId());

        TaskScriptTemplateSqlDOExample example = new TaskScriptTemplateSqlDOExample();
        example.createCriteria().andTemplateIdEqualTo(template.getId());
        // Selecting by template id finds the row whose id was written back on insert.
        assertEquals(sql.getId(), templateSqlDOMapper.selectByExample(example).get(0).getId());
    }

    /**
     * inputTable / outputTable 为 "{}" 时表示空数组
     */
    private static DagScriptDO dagScript(String scriptId, String inputTable, String outputTable) {
        DagScriptDO dagScriptDO = new DagScriptDO();
        dagScriptDO.setScriptId(scriptId);
        // Any other value becomes a one-element array, so each test row has at most one input
        // table and one output table.
        dagScriptDO.setInputTables("{}".equals(inputTable) ? new String[0] : new String[] {inputTable});
        dagScriptDO.setOutputTables("{}".equals(outputTable) ? new String[0] : new String[] {outputTable});
        return dagScriptDO;
    }

    private static DagScriptGraphDO edge(String srcId, String dstId, int processBatchNo) {
        DagScriptGraphDO graphDO = new DagScriptGraphDO();
        graphDO.setSrcId(srcId);
        graphDO.setDstId(dstId);
        graphDO.setProcessBatchNo(processBatchNo);
        return graphDO;
    }

    /**
     * Only tenant and status are set, the two columns the tests filter on.
     */
    private static BigMetaIngestionMsgRecordDO msgRecord(long tenantId, short status) {
        BigMetaIngestionMsgRecordDO recordDO = new BigMetaIngestionMsgRecordDO();
        recordDO.setTenantId(tenantId);
        recordDO.setStatus(status);
        return recordDO;
    }
}
