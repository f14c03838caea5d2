/*
 * Tracks data-prepare tasks of one SQL type and signals the end of a view run. findPrepareData
 * counts the rows still in INIT state, and modifyPrepareDataStatus moves every such row to SUCCESS
 * in a single update. sendFinishMessage writes one FINISH ingestion record per configured channel,
 * all carrying the same trace id and JSON body. It then marks the pipeline's view_consume node as
 * SUCCESS through BigMetaClient.
 */
package com.rallavex.ame.core.service.script.dag.impl;

import com.alibaba.fastjson.JSON;
import com.rallavex.ame.common.dao.dataobject.BigMetaIngestionMsgRecordDO;
import com.rallavex.ame.common.dao.dataobject.DataPrepareTaskDO;
import com.rallavex.ame.common.dao.dataobject.DataPrepareTaskDOExample;
import com.rallavex.ame.common.dao.mapper.BigMetaIngestionMsgRecordDOMapper;
import com.rallavex.ame.common.dao.mapper.DataPrepareTaskDOMapper;
import com.rallavex.ame.common.integration.bigmeta.BigMetaClient;
import com.rallavex.ame.core.service.model.ingestion.DagNodeEnum;
import com.rallavex.ame.core.service.model.ingestion.ProcessStatusEnum;
import com.rallavex.ame.core.service.model.message.AirflowLineageEvent;
import com.rallavex.ame.core.service.model.message.ContentInfo;
import com.rallavex.ame.core.service.model.message.MsgTypeEnum;
import com.rallavex.ame.core.service.script.dag.InitDagStatusService;
import com.rallavex.ame.core.service.script.sink.PgIngestionConfiguration;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class InitDagStatusServiceImpl implements InitDagStatusService {

    @Resource
    private DataPrepareTaskDOMapper dataPrepareTaskDOMapper;

    @Resource
    private PgIngestionConfiguration pgIngestionConfiguration;

    @Resource
    private BigMetaIngestionMsgRecordDOMapper bigMetaIngestionMsgRecordDOMapper;

    @Resource
    private BigMetaClient bigMetaClient;

    /**
     * Returns how many rows of this task type are still in INIT, not the rows themselves, and 0
     * when the mapper gives null or an empty list.
     */
    @Override
    public int findPrepareData(String sqlType) {
        DataPrepareTaskDOExample dataPrepareTaskDOExample = new DataPrepareTaskDOExample();
        DataPrepareTaskDOExample.Criteria criteria = dataPrepareTaskDOExample.createCriteria();
        criteria.andTaskTypeEqualTo(sqlType);
        criteria.andProcessStatusEqualTo(ProcessStatusEnum.INIT.getCode());
        List<DataPrepareTaskDO> dataPrepareTaskDOS = dataPrepareTaskDOMapper.selectByExample(dataPrepareTaskDOExample);
        if (null == dataPrepareTaskDOS || dataPrepareTaskDOS.size() == 0) {
            return 0;
        }

        return dataPrepareTaskDOS.size();
    }

    /**
     * Moves every INIT row of this task type to SUCCESS in one statement. The selective update
     * writes only the non-null fields of the template, so only the process status changes.
     */
    @Override
    public void modifyPrepareDataStatus(String sqlType) {
        DataPrepareTaskDOExample dataPrepareTaskDOExample = new DataPrepareTaskDOExample();
        DataPrepareTaskDOExample.Criteria criteria = dataPrepareTaskDOExample.createCriteria();
        criteria.andTaskTypeEqualTo(sqlType);
        criteria.andProcessStatusEqualTo(ProcessStatusEnum.INIT.getCode());
        DataPrepareTaskDO dataPrepareTaskDO = new DataPrepareTaskDO();
        dataPrepareTaskDO.setProcessStatus(ProcessStatusEnum.SUCCESS.getCode());
        dataPrepareTaskDOMapper.updateByExampleSelective(dataPrepareTaskDO, dataPrepareTaskDOExample);
    }

    @Override
    public void sendFinishMessage(String instanceId) {
        String nodeType = DagNodeEnum.VIEW.toString();
        String traceId = UUID.randomUUID().toString();
        // Number of ingestion records written below. A value of 0 or less writes none, but the
        // view_consume status is still updated.
        int channelCnt = pgIngestionConfiguration.getChannelCnt();
        ContentInfo contentInfo = ContentInfo.builder().collectStartTime(System.currentTimeMillis())
            .instanceId(instanceId).nodeType(nodeType).build();
        AirflowLineageEvent airflowLineageEvent = AirflowLineageEvent.builder().traceId(traceId)
            .msgType(MsgTypeEnum.FINISH.name()).content(contentInfo).build();
        // Serialized once, so every channel's record carries an identical body and trace id.
        String msg = JSON.toJSONString(airflowLineageEvent);
        // Channels are numbered 0 to channelCnt - 1. With channelCnt 3, this inserts three rows on
        // channels 0, 1 and 2.
        for (int i = 0; i < channelCnt; i++) {
            BigMetaIngestionMsgRecordDO ingestionMsgRecordDO = new BigMetaIngestionMsgRecordDO();
            ingestionMsgRecordDO.setUuid(traceId);
            ingestionMsgRecordDO.setMsgType(MsgTypeEnum.FINISH.name());
            ingestionMsgRecordDO.setMsg(msg);
            ingestionMsgRecordDO.setStatus((short)1);
            ingestionMsgRecordDO.setTenantId(12345L);
            ingestionMsgRecordDO.setIsDeleted(false);
            // A new Date is taken for each row, so create and update times match within a row but
            // may differ slightly between channels.
            Date date = new Date();
            ingestionMsgRecordDO.setGmtCreate(date);
            ingestionMsgRecordDO.setGmtUpdate(date);
            String taskName = pgIngestionConfiguration.getIngestionTaskName();
            ingestionMsgRecordDO.setTaskName(taskName);
            ingestionMsgRecordDO.setRetryCnt(1);
            ingestionMsgRecordDO.setChannel(i);
            bigMetaIngestionMsgRecordDOMapper.insert(ingestionMsgRecordDO);
        }

        // 更新 pipeline view_consume 节点状态
        bigMetaClient.updateTaskNodeStatusByNodeType("view_consume", instanceId, "SUCCESS");
    }
}
