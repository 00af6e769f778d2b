/*
 * Checks that TaskManager runs tasks handed in through execute, createTask and report, and that
 * report tasks run in the order given. Each task adds its name to a shared list, and the test
 * waits on each task's future before asserting.
 */
package com.huawei.cloud.client.task;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TaskManagerTest {
    @Test
    public void runsTasksAndReportsInOrder() throws Exception {
        // Synchronized because the tasks may run on worker threads and add to the list
        // concurrently.
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        List<Task> tasks = new ArrayList<>();
        for (String name : new String[] {"normal", "create", "report1", "report2", "report3"}) {
            tasks.add(new Task() {
                @Override
                public void run() {
                    ran.add(name);
                }
            });
        }
        TaskManager manager = TaskManager.getInstance();
        manager.execute(tasks.get(0));
        manager.createTask(tasks.get(1));
        // Only these three share an ordering rule; the other two may run at any point.
        for (Task task : tasks.subList(2, 5)) {
            manager.report(task);
        }
        for (Task task : tasks) {
            // Blocks up to five seconds per task, so a task that never runs fails the test instead
            // of hanging it.
            task.getFuture().get(5, TimeUnit.SECONDS);
        }
        assertEquals(5, ran.size());
        List<String> reports = new ArrayList<>(ran);
        // Filtering keeps the order the report tasks ran in, so interleaving with the other tasks
        // does not matter.
        reports.retainAll(Arrays.asList("report1", "report2", "report3"));
        assertEquals(Arrays.asList("report1", "report2", "report3"), reports);
    }
}
