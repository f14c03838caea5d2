/*
 * Declares the retry call that TaskRetryConsume makes for each due task id and platform.
 */
package com.rallavex.ame.core.service.scripttemplate;

public interface TaskRetryService {

    void retryTask(String taskId, String taskPlatform);
}
