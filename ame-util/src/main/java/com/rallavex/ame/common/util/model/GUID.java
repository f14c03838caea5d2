/*
 * Value object naming a datasource by tenant, workspace and datasource name. The three parts print
 * dot-joined and are compared field by field.
 */
package com.rallavex.ame.common.util.model;

import java.util.Objects;

public class GUID {
    /**
     * guid分隔符
     */
    public static final String SEPARATOR = ".";
    public static final transient String SPACE_SEPARATOR = "#";
    /**
     * The separator escaped for regex use with String.split, where a bare "." would match any
     * character.
     */
    public static final transient String SEPARATOR_REGEX = "\\.";

    private String tenantName;
    private String workspaceName;
    private String datasourceName;

    public GUID(String tenantName, String workspaceName, String datasourceName) {
        this.tenantName = tenantName;
        this.workspaceName = workspaceName;
        this.datasourceName = datasourceName;
    }

    public GUID() {
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public String getWorkspaceName() {
        return workspaceName;
    }

    public void setWorkspaceName(String workspaceName) {
        this.workspaceName = workspaceName;
    }

    public String getDatasourceName() {
        return datasourceName;
    }

    public void setDatasourceName(String datasourceName) {
        this.datasourceName = datasourceName;
    }

    @Override
    public String toString() {
        // A separator is written only before a non-null workspace or datasource part:
        // ("t","w","d") gives "t.w.d", ("t",null,"d") gives "t.d", and (null,"w",null) gives ".w".
        StringBuilder builder = new StringBuilder();

        if (null != tenantName) {
            builder.append(tenantName);
        }

        if (null != workspaceName) {
            builder.append(SEPARATOR);
            builder.append(workspaceName);
        }

        if (null != datasourceName) {
            builder.append(SEPARATOR);
            builder.append(datasourceName);
        }
        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GUID guid = (GUID) o;
        // All three fields take part, nulls compare equal to nulls, and hashCode uses the same
        // fields so the two stay consistent.
        return Objects.equals(tenantName, guid.tenantName) && Objects.equals(workspaceName, guid.workspaceName) && Objects.equals(datasourceName, guid.datasourceName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tenantName, workspaceName, datasourceName);
    }
}
