/*
 * DAG node kinds; toString returns the constant name explicitly.
 */
package com.rallavex.ame.core.service.model.ingestion;

public enum DagNodeEnum {

    DDL,
    VIEW,
    TASK,
    ;

    @Override
    public String toString() {
        return name();
    }
}
