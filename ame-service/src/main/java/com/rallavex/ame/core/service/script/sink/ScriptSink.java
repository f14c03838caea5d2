/*
 * The single method every sink implements to consume a script context.
 */
package com.rallavex.ame.core.service.script.sink;

import com.rallavex.ame.core.service.model.script.ScriptContext;

public interface ScriptSink {

    void sink(ScriptContext scriptContext);
}
