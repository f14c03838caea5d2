/*
 * Maps a sink type to one of five ScriptSink beans, each injected by field name to match the
 * component name declared on that sink.
 */
package com.rallavex.ame.core.service.script.sink;

import com.rallavex.ame.core.service.model.script.SinkTypeEnum;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class ScriptSinkFactory {

    @Resource
    private ScriptSink taskDagScriptSink;

    @Resource
    private ScriptSink messageScriptSink;

    @Resource
    private ScriptSink taskDagMessageScriptSink;

    @Resource
    private ScriptSink pgScriptSink;

    @Resource
    private ScriptSink parserScriptSink;

    /**
     * DAG, DAG_MESSAGE, MESSAGE and PARSER map to their own sinks, and any other constant falls
     * through to pgScriptSink. A null argument throws NullPointerException from the switch.
     */
    public ScriptSink getScriptSink(SinkTypeEnum sinkTypeEnum) {
        switch (sinkTypeEnum) {
            case DAG:
                return taskDagScriptSink;
            case DAG_MESSAGE:
                return taskDagMessageScriptSink;
            case MESSAGE:
                return messageScriptSink;
            case PARSER:
                return parserScriptSink;
            default:
                return pgScriptSink;
        }
    }
}
