/*
 * Row holder for a job's node, path, name, group and command name.
 */
package com.rallavex.ame.common.dao.dataobject;

import lombok.Data;

/**
 * cmb 作业，表 cmb_job
 */
@Data
public class CmbJobDO {
    private String nodeId;
    private String jobPath;
    private String jobName;
    private String groupName;
    private String cmdName;
}
