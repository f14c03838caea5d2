/*
 * Reports how far each ingestion consumer has got, as a nested map added to the Spring Boot
 * actuator info output. On every info request, contribute asks getConsumerProgress about six
 * ActuatorEnum kinds in turn. Each call runs count queries through one injected mapper, using the
 * small per-table helpers, and turns the counts into strings. Four kinds and the DAG table report
 * a percentage plus total and pending counts, while INGESTION_DATA reports only two raw counts.
 * Nothing is kept between requests, so every figure is read fresh from the database.
 */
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
import com.rallavex.ame.core.service.model.ingestion.ProcessStatusEnum;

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

    /**
     * One mapper for each table whose rows are counted; this class only reads through them with
     * countByExample.
     */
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
        // Maps each report key to the string map that getConsumerProgress builds. Five kinds cost
        // three count queries each and INGESTION_DATA costs two, so one info request runs
        // seventeen queries.
        HashMap<String,Map<String,String>> map=new HashMap<>();
        map.put("dll_script_progress",this.getConsumerProgress(ActuatorEnum.DDL));
        map.put("view_script_progress",this.getConsumerProgress(ActuatorEnum.VIEW));
        map.put("view_dag_consumer_progress",this.getConsumerProgress(ActuatorEnum.DAG_CONTENT));
        map.put("task_script_progress",this.getConsumerProgress(ActuatorEnum.TASK));
        map.put("msg_record_table_progress",this.getConsumerProgress(ActuatorEnum.MSG_RECORD));
        map.put("ingestion_data_progress",this.getConsumerProgress(ActuatorEnum.INGESTION_DATA));
        // The nesting places the six entries under consumer_info and then consumer, for example
        // consumer_info.consumer.task_script_progress.progress.
        builder.withDetail("consumer_info", Collections.singletonMap("consumer", map));
    }

    private HashMap<String,String> getConsumerProgress(ActuatorEnum type){
        // Builds the result for one kind from three counts: pending, done and total. Progress is
        // 0% when nothing is done. It is 100% when nothing is pending, and that check runs second,
        // so it wins when both counts are zero. Otherwise it is done divided by total, times 100.
        // Rows in any other status, such as FAILURE, add only to the total, so they lower the
        // percentage while some rows are still pending.
        HashMap<String,String> resultMap=new HashMap<>();
        // progress stays null until one of the two zero checks sets it; the null check then
        // decides whether the ratio is computed.
        String progress = null;
        String unProcessScriptNum = null;
        String allScriptNum=null;
        switch (type){
            case DDL:
                //未处理的table记录
                unProcessScriptNum=String.valueOf(this.getTableCountByStatus(ProcessStatusEnum.INIT.getCode()));
                // The pending count is kept as a string for the unProcessScriptNumber entry and
                // parsed back to a double for the zero check.
                double ddlUnProcess=Double.parseDouble(unProcessScriptNum);

                //已处理的table记录
                double ddlProcessed=this.getTableCountByStatus(ProcessStatusEnum.SUCCESS.getCode());

                // The total counts the whole table through countByExample(null); it is reported as
                // AllScriptNum and serves as the divisor.
                allScriptNum = String.valueOf(tableScriptDOMapper.countByExample(null));
                double ddlCount=Double.parseDouble(allScriptNum);

                if(ddlProcessed==0.0){
                    progress="0%";
                }
                if(ddlUnProcess==0.0){
                    progress="100%";
                }
                if(null==progress){
                    // Example: 30 SUCCESS rows out of 120, with 50 still INIT, gives 30/120*100 =
                    // 25.0, which double concatenation prints as "25.0%".
                    progress=(ddlProcessed/ddlCount)*100.00+"%";
                }
                break;
            // Same three counts and the same rules as the DDL branch, read from the task script
            // table.
            case TASK:
                //未处理的task记录
                unProcessScriptNum=String.valueOf(this.getTaskCountByStatus(ProcessStatusEnum.INIT.getCode()));
                double taskUnProcess=Double.parseDouble(unProcessScriptNum);

                //已处理的task记录
                double taskProcessed=this.getTaskCountByStatus(ProcessStatusEnum.SUCCESS.getCode());

                allScriptNum = String.valueOf(taskScriptDOMapper.countByExample(null));
                double taskCount=Double.parseDouble(allScriptNum);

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
            // Same three counts and the same rules as the DDL branch, read from the view script
            // table.
            case VIEW:
                //未处理的View记录
                unProcessScriptNum=String.valueOf(this.getViewCountByStatus(ProcessStatusEnum.INIT.getCode()));
                double viewUnProcess=Double.parseDouble(unProcessScriptNum);

                //已处理的View记录
                double viewProcessed=this.getViewCountByStatus(ProcessStatusEnum.SUCCESS.getCode());

                allScriptNum = String.valueOf(viewScriptDOMapper.countByExample(null));
                double viewCount=Double.parseDouble(allScriptNum);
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
                unProcessScriptNum=String.valueOf(this.getMsgRecordCountByStatus(processStatus));
                double msgRecordUnProcess=Double.parseDouble(unProcessScriptNum);
                //已处理的msgRecord记录
                processStatus.clear();
                processStatus.add((short)0);
                processStatus.add((short)2);
                processStatus.add((short)3);
                double msgRecordProcessed=this.getMsgRecordCountByStatus(processStatus);
                allScriptNum=String.valueOf(bigMetaIngestionMsgRecordDOMapper.countByExample(null));
                double msgCount=Double.parseDouble(allScriptNum);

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
                unProcessScriptNum=String.valueOf(this.getIngestionDataCountByStatus(dataProcessStatus));

                dataProcessStatus.clear();
                dataProcessStatus.add("FAILURE");
                dataProcessStatus.add("FINISH");
                String ingestionDataProcessed=String.valueOf(this.getIngestionDataCountByStatus(dataProcessStatus));

                resultMap.put("INIT_DATA_NUMBER ",unProcessScriptNum);
                resultMap.put("FAILURE_OR_FINISH_DATA_NUMBER ",ingestionDataProcessed);
                return resultMap;
            // Reached for DAG_CONTENT and for any ActuatorEnum value not matched above. Pending
            // and done are split on the isProcessed flag being false or true, not on a status
            // code.
            default:
                //未处理的DAG记录
                unProcessScriptNum=String.valueOf(this.getViewDagCountByStatus(false));
                double viewDagUnProcess=Double.parseDouble(unProcessScriptNum);

                //已处理的DAG记录
                double viewDagProcessed=this.getViewDagCountByStatus(true);

                allScriptNum = String.valueOf(dagContentDOMapper.countByExample(null));
                double viewDagCount=Double.parseDouble(allScriptNum);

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
        // Every branch except INGESTION_DATA ends here with the same three keys, and all their
        // values are strings.
        resultMap.put("progress",progress);
        resultMap.put("AllScriptNum",allScriptNum);
        resultMap.put("unProcessScriptNumber",unProcessScriptNum);
        return resultMap;
    }

    /**
     * Counts table script rows whose process status equals the given code; the task and view
     * helpers below do the same on their own tables.
     */
    private long getTableCountByStatus(Integer status){
        TableScriptDOExample tableScriptDOExample = new TableScriptDOExample();
        TableScriptDOExample.Criteria criteria = tableScriptDOExample.createCriteria();
        criteria.andProcessStatusEqualTo(status);
        return tableScriptDOMapper.countByExample(tableScriptDOExample);
    }

    private long getTaskCountByStatus(Integer status){
        TaskScriptDOExample taskScriptDOExample = new TaskScriptDOExample();
        TaskScriptDOExample.Criteria criteria = taskScriptDOExample.createCriteria();
        criteria.andProcessStatusEqualTo(status);
        return taskScriptDOMapper.countByExample(taskScriptDOExample);
    }

    private long getViewCountByStatus(Integer status){
        ViewScriptDOExample viewScriptDOExample = new ViewScriptDOExample();
        ViewScriptDOExample.Criteria criteria = viewScriptDOExample.createCriteria();
        criteria.andProcessStatusEqualTo(status);
        return viewScriptDOMapper.countByExample(viewScriptDOExample);
    }

    /**
     * Counts DAG content rows by their processed flag, not by a status code.
     */
    private long getViewDagCountByStatus(Boolean status){
        DagContentDOExample dagContentDOExample = new DagContentDOExample();
        DagContentDOExample.Criteria criteria = dagContentDOExample.createCriteria();
        criteria.andIsProcessedEqualTo(status);
        return dagContentDOMapper.countByExample(dagContentDOExample);
    }

    /**
     * Counts message records whose status is any value in the list; getConsumerProgress passes
     * lists of one and three values.
     */
    private long getMsgRecordCountByStatus(List<Short> status){
        BigMetaIngestionMsgRecordDOExample bigMetaIngestionMsgRecordDOExample = new BigMetaIngestionMsgRecordDOExample();
        BigMetaIngestionMsgRecordDOExample.Criteria criteria = bigMetaIngestionMsgRecordDOExample.createCriteria();
        criteria.andStatusIn(status);
        return bigMetaIngestionMsgRecordDOMapper.countByExample(bigMetaIngestionMsgRecordDOExample);
    }

    /**
     * Counts ingestion data rows whose string status is any value in the list.
     */
    private long getIngestionDataCountByStatus(List<String> status){
        BigMetaIngestionDataExample bigMetaIngestionDataExample = new BigMetaIngestionDataExample();
        BigMetaIngestionDataExample.Criteria criteria = bigMetaIngestionDataExample.createCriteria();
        criteria.andStatusIn(status);
        return bigMetaIngestionDataMapper.countByExample(bigMetaIngestionDataExample);
    }
}
