/*
 * Row holder for one message record, with accessors from Lombok. Status is a Short, which matches
 * the filter in the example class.
 */
package com.rallavex.ame.common.dao.dataobject;

import java.util.Date;

import lombok.Data;

/**
 * 发给 BigMeta 的入湖消息，表 big_meta_ingestion_msg_record
 */
@Data
public class BigMetaIngestionMsgRecordDO {
    private Long id;
    private String uuid;
    private String msgType;
    private String msg;
    private Short status;
    private Integer retryStatus;
    private Long tenantId;
    private Boolean isDeleted;
    private String taskName;
    private Integer retryCnt;
    private Integer channel;
    private Date gmtCreate;
    private Date gmtUpdate;
}
