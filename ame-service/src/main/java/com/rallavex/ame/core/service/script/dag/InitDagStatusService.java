/*
 * Counts and completes pending data-prepare tasks by SQL type, and announces finished view runs.
 */
package com.rallavex.ame.core.service.script.dag;

public interface InitDagStatusService {

    void sendFinishMessage(String instanceId);

    int findPrepareData(String sqlType);

    void modifyPrepareDataStatus(String sqlType);

}
