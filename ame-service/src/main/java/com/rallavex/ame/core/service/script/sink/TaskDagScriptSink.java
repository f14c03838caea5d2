/*
 * Saves a script's DAG content on a background thread pool, so the caller does not wait for the
 * save itself. Each call takes a permit from a 20-permit semaphore, then submits a task that
 * passes that same semaphore to saveContentParallel together with the context fields.
 */
package com.rallavex.ame.core.service.script.sink;

import com.rallavex.ame.common.util.utils.NamedThreadFactory;
import com.rallavex.ame.core.service.model.script.ScriptContext;
import com.rallavex.ame.core.service.model.script.TaskScript;
import com.rallavex.ame.core.service.script.dag.ScriptDagViewService;

import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component("taskDagScriptSink")
public class TaskDagScriptSink implements ScriptSink {

    @Resource
    private ScriptDagViewService scriptDagViewService;

    /**
     * acquire blocks the calling thread while all 20 permits are held.
     */
    private final Semaphore semaphore = new Semaphore(20);

    /**
     * A fixed pool of 20 threads with a bounded queue of up to 1000 waiting tasks.
     */
    private final ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(20, 20, 100, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(1000), new NamedThreadFactory("TaskDagScriptSink"));

    @Override
    public void sink(ScriptContext scriptContext) {
        // Captured before submission; the task id is read from it on the pool thread, so the
        // context must carry a task script.
        final TaskScript taskScript = scriptContext.getTaskScript();
        try {
            semaphore.acquire();
            poolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A null script path is passed on as an empty string.
                        String filePath = "";
                        if (Objects.nonNull(scriptContext.getScriptPath())) {
                            filePath = scriptContext.getScriptPath();
                        }
                        scriptDagViewService.saveContentParallel(semaphore, taskScript.getTaskId(), scriptContext.getSqlNodes(),
                                filePath, scriptContext.getDatasourceName(), scriptContext.getContextDb(),
                                scriptContext.getDatabaseSchema(), scriptContext.getScriptType());
                    } catch (Throwable e) {
                        // Failures inside the save surface on the pool thread, not to the caller
                        // of sink.
                        throw new RuntimeException(e);
                    }
                }
            });
        } catch (Throwable e) {
            // An interrupt while waiting for a permit, or a failure to submit the task, is
            // rethrown unchecked to the caller.
            throw new RuntimeException(e);
        }
    }
}
