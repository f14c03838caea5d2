package com.rallavex.ame.core.service.contributor;

import com.rallavex.ame.common.dao.dataobject.BigMetaIngestionDataExample;
import com.rallavex.ame.common.dao.dataobject.BigMetaIngestionMsgRecordDOExample;
import com.rallavex.ame.common.dao.dataobject.DagContentDOExample;
import com.rallavex.ame.common.dao.dataobject.TableScriptDOExample;
import com.rallavex.ame.common.dao.dataobject.TaskScriptDOExample;
import com.rallavex.ame.common.dao.dataobject.ViewScriptDOExample;
import com.rallavex.ame.common.dao.mapper.BigMetaIngestionDataMapper;
import com.rallavex.ame.common.dao.mapper.BigMetaIngestionMsgRecordDOMapper;
import com.rallavex.ame.common.dao.mapper.DagContentDOMapper;
import com.rallavex.ame.common.dao.mapper.TableScriptDOMapper;
import com.rallavex.ame.common.dao.mapper.TaskScriptDOMapper;
import com.rallavex.ame.common.dao.mapper.ViewScriptDOMapper;
import com.rallavex.ame.core.service.model.ingestion.ActuatorEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.info.Info;
import org.springframework.boot.actuate.info.InfoContributor;
import org.springframework.stereotype.Component;

@Component
public class ConsumerInfoContributor implements InfoContributor {

    @Autowired
    private TableScriptDOMapper tableScriptDOMapper;

    @Autowired
    private TaskScriptDOMapper taskScriptDOMapper;

    @Autowired
    private ViewScriptDOMapper viewScriptDOMapper;

    @Autowired
    private DagContentDOMapper dagContentDOMapper;

    @Autowired
    private BigMetaIngestionDataMapper bigMetaIngestionDataMapper;

    @Autowired
    private BigMetaIngestionMsgRecordDOMapper bigMetaIngestionMsgRecordDOMapper;

    @Override
    public void contribute(Info.Builder builder) {
        HashMap<String,Map<String,String>> map=new HashMap<>();
        map.put("dll_script_progress",this.getConsumerProgress(ActuatorEnum.DDL));
        map.put("view_script_progress",this.getConsumerProgress(ActuatorEnum.VIEW));
        map.put("view_dag_consumer_progress",this.getConsumerProgress(ActuatorEnum.DAG_CONTENT));
        map.put("task_script_progress",this.getConsumerProgress(ActuatorEnum.TASK));
        map.put("msg_record_table_progress",this.getConsumerProgress(ActuatorEnum.MSG_RECORD));
        map.put("ingestion_data_progress",this.getConsumerProgress(ActuatorEnum.INGESTION_DATA));
        builder.withDetail("consumer_info", Collections.singletonMap("consumer", map));
    }

    private HashMap<String,String> getConsumerProgress(ActuatorEnum type){
        HashMap<String,String> resultMap=new HashMap<>();
        String progress = null;
        String unProgress = null;
        String isProcess=null;
        switch (type){
            case DDL:
                //未处理的table记录
                unProgress=String.valueOf(this.getTableCountByStatus(0));
                double ddlUnProcess=Double.parseDouble(unProgress);

                //已处理的table记录
                double ddlProcessed=this.getTableCountByStatus(1);

                isProcess = String.valueOf(tableScriptDOMapper.countByExample(null));
                double ddlCount=Double.parseDouble(isProcess);

                if(ddlProcessed==0.0){
                    progress="0%";
                }
                if(ddlUnProcess==0.0){
                    progress="100%";
                }
                if(null==progress){
                    progress=(ddlProcessed/ddlCount)*100.00+"%";
                }
                break;
            case TASK:
                //未处理的task记录
                unProgress=String.valueOf(this.getTaskCountByStatus(0));
                double taskUnProcess=Double.parseDouble(unProgress);

                //已处理的task记录
                double taskProcessed=this.getTaskCountByStatus(1);

                isProcess = String.valueOf(taskScriptDOMapper.countByExample(null));
                double taskCount=Double.parseDouble(isProcess);

                if(taskProcessed==0.0){
                    progress="0%";
                }
                if(taskUnProcess==0.0){
                    progress="100%";
                }
                if(null==progress){
                    progress=(taskProcessed/taskCount)*100.00+"%";
                }
                break;
            case VIEW:
                //未处理的View记录
                unProgress=String.valueOf(this.getViewCountByStatus(0));
                double viewUnProcess=Double.parseDouble(unProgress);

                //已处理的View记录
                double viewProcessed=this.getViewCountByStatus(1);

                isProcess = String.valueOf(viewScriptDOMapper.countByExample(null));
                double viewCount=Double.parseDouble(isProcess);
                if(viewProcessed==0.0){
                    progress="0%";
                }
                if(viewUnProcess==0.0){
                    progress="100%";
                }
                if(null==progress){
                    progress=(viewProcessed/viewCount)*100.00+"%";
                }
                break;
            case MSG_RECORD:
                //未处理的msgRecord记录
                List<Short> processStatus=new ArrayList<>();
                processStatus.add((short)1);
                unProgress=String.valueOf(this.getMsgRecordCountByStatus(processStatus));
                double msgRecordUnProcess=Double.parseDouble(unProgress);
                //已处理的msgRecord记录
                processStatus.clear();
                processStatus.add((short)0);
                processStatus.add((short)2);
                processStatus.add((short)3);
                double msgRecordProcessed=this.getMsgRecordCountByStatus(processStatus);
                isProcess=String.valueOf(bigMetaIngestionMsgRecordDOMapper.countByExample(null));
                double msgCount=Double.parseDouble(isProcess);

                if(msgRecordProcessed==0.0){
                    progress="0%";
                }
                if(msgRecordUnProcess==0.0){
                    progress="100%";
                }
                if(null==progress){
                    progress=(msgRecordProcessed/msgCount)*100.00+"%";
                }
                break;
            case INGESTION_DATA:
                //未处理的ingestion记录  status (INIT-初始状态的任务  FAILURE-失败的任务  FINISH-已完成的任务)
                List<String> dataProcessStatus=new ArrayList<>();
                dataProcessStatus.add("INIT");
                unProgress=String.valueOf(this.getIngestionDataCountByStatus(dataProcessStatus));

                dataProcessStatus.clear();
                dataProcessStatus.add("FAILURE");
                dataProcessStatus.add("FINISH");
                String ingestionDataProcessed=String.valueOf(this.getIngestionDataCountByStatus(dataProcessStatus));

                resultMap.put("INIT_DATA_NUMBER ",unProgress);
                resultMap.put("FAILURE_OR_FINISH_DATA_NUMBER ",ingestionDataProcessed);
                return resultMap;
            default:
                //未处理的DAG记录
                unProgress=String.valueOf(this.getViewDagCountByStatus(false));
                double viewDagUnProcess=Double.parseDouble(unProgress);

                //已处理的DAG记录
                double viewDagProcessed=this.getViewDagCountByStatus(true);

                isProcess = String.valueOf(dagContentDOMapper.countByExample(null));
                double viewDagCount=Double.parseDouble(isProcess);

                if(viewDagProcessed==0.0){
                    progress="0%";
                }
                if(viewDagUnProcess==0.0){
                    progress="100%";
                }
                if(null==progress){
                    progress=(viewDagProcessed/viewDagCount)*100.00+"%";
                }
        }
        resultMap.put("progress",progress);
        resultMap.put("AllScriptNum",isProcess);
        resultMap.put("unProcessScriptNumber",unProgress);
        return resultMap;
    }

    private long getTableCountByStatus(Integer status){
        TableScriptDOExample tableScriptDOExample = new TableScriptDOExample();
        TableScriptDOExample.Criteria criteria = tableScriptDOExample.createCriteria();
        criteria.andProcessStatusEqualTo(status);
        long count = tableScriptDOMapper.countByExample(tableScriptDOExample);
        return count;
    }

    private long getTaskCountByStatus(Integer status){
        TaskScriptDOExample taskScriptDOExample = new TaskScriptDOExample();
        TaskScriptDOExample.Criteria criteria = taskScriptDOExample.createCriteria();
        criteria.andProcessStatusEqualTo(status);
        long count = taskScriptDOMapper.countByExample(taskScriptDOExample);

        return count;
    }

    private long getViewCountByStatus(Integer status){
        ViewScriptDOExample viewScriptDOExample = new ViewScriptDOExample();
        ViewScriptDOExample.Criteria criteria = viewScriptDOExample.createCriteria();
        criteria.andProcessStatusEqualTo(status);
        long count = viewScriptDOMapper.countByExample(viewScriptDOExample);
        return count;
    }

    private long getViewDagCountByStatus(Boolean status){
        DagContentDOExample dagContentDOExample = new DagContentDOExample();
        DagContentDOExample.Criteria criteria = dagContentDOExample.createCriteria();
        criteria.andIsProcessedEqualTo(status);
        long count = dagContentDOMapper.countByExample(dagContentDOExample);
        return count;
    }

    private long getMsgRecordCountByStatus(List<Short> status){
        BigMetaIngestionMsgRecordDOExample bigMetaIngestionMsgRecordDOExample = new BigMetaIngestionMsgRecordDOExample();
        BigMetaIngestionMsgRecordDOExample.Criteria criteria = bigMetaIngestionMsgRecordDOExample.createCriteria();
        criteria.andStatusIn(status);
        long count = bigMetaIngestionMsgRecordDOMapper.countByExample(bigMetaIngestionMsgRecordDOExample);
        return count;
    }

    private long getIngestionDataCountByStatus(List<String> status){
        BigMetaIngestionDataExample bigMetaIngestionDataExample = new BigMetaIngestionDataExample();
        BigMetaIngestionDataExample.Criteria criteria = bigMetaIngestionDataExample.createCriteria();
        criteria.andStatusIn(status);
        long count = bigMetaIngestionDataMapper.countByExample(bigMetaIngestionDataExample);
        return count;
    }
}
