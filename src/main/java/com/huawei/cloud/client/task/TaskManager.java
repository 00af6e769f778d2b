package com.huawei.cloud.client.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This Task Manager schedules the tasks to execute in appropriate threads.
 * <p>
 * It keeps a cached pool of threads for normal tasks, a fixed pool of threads for creating new tasks, and a single
 * thread for reporting.
 */
public class TaskManager
{
    private static final TaskManager instance = new TaskManager();

    /**
     * This pool starts a new thread whenever no idle one is free, so the number of concurrent
     * normal tasks is not capped.
     */
    private ExecutorService cachedPool = Executors.newCachedThreadPool();

    /**
     * At most four creation tasks run at once; further submissions wait in the pool's queue.
     */
    private ExecutorService fixedPool = Executors.newFixedThreadPool(4);

    /**
     * Reporting tasks run one at a time, in the order they were submitted.
     */
    private ExecutorService singleThreadPool = Executors.newSingleThreadExecutor();

    /**
     * Singleton object.
     * 
     * @return the shared task manager
     */
    public static TaskManager getInstance()
    {
        return instance;
    }

    /**
     * Executes a normal task
     * 
     * @param task the task to run
     */
    public void execute(Task task)
    {
        // The task keeps its own Future from the pool that runs it.
        task.setFuture(cachedPool.submit(task));
    }

    /**
     * Creates a task
     * 
     * @param task the task to run
     */
    public void createTask(Task task)
    {
        task.setFuture(fixedPool.submit(task));
    }

    /**
     * Does reporting
     * 
     * @param task the task to run
     */
    public void report(Task task)
    {
        task.setFuture(singleThreadPool.submit(task));
    }
}
