/*
 * Runs the DAG sink and then the message sink on the same context.
 */
package com.rallavex.ame.core.service.script.sink;

import com.rallavex.ame.core.service.model.script.ScriptContext;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("taskDagMessageScriptSink")
public class TaskDagMessageScriptSink implements ScriptSink {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskDagMessageScriptSink.class);

    @Resource
    private TaskDagScriptSink taskDagScriptSink;

    @Resource
    private MessageScriptSink messageScriptSink;

    @Override
    public void sink(ScriptContext scriptContext) {
        // The DAG sink only queues its work, so the message may be published before the DAG
        // content is saved. If queuing throws, no message is sent.
        taskDagScriptSink.sink(scriptContext);
        messageScriptSink.sink(scriptContext);
    }
}
