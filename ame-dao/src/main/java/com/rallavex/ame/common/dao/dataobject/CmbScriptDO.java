/*
 * Holds a script's server id, name and path, with Lombok accessors.
 */
package com.rallavex.ame.common.dao.dataobject;

import lombok.Data;

/**
 * cmb 脚本，表 cmb_script
 */
@Data
public class CmbScriptDO {
    private String serverId;
    private String scriptName;
    private String scriptPath;
}
