/*
 * Pairs an ETL job id with a script id, with accessors from Lombok.
 */
package com.rallavex.ame.common.dao.dataobject;

import lombok.Data;

/**
 * cmb 作业与脚本的对应，表 cmb_job_script
 */
@Data
public class CmbJobScriptDO {
    private String etlJobId;
    private String scriptId;
}
