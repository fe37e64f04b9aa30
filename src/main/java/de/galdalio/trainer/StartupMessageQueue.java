package de.galdalio.trainer;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * The tasks that run one after another when the trainer starts (licence
 * prompt, registration, data check, news, update check, tutorial). Each task
 * takes the next one with {@link #nextTask()} and runs it when it is done, so
 * a task may wait for a dialog before the next one starts.
 */
public class StartupMessageQueue
{
    private static final Runnable NO_TASK = () -> {
    };

    private final Queue<Runnable> tasks = new ArrayDeque<>();

    /**
     * Appends a task to the queue.
     */
    public synchronized void addMessageTask(Runnable task)
    {
        tasks.add(task);
    }

    /**
     * Takes the next task from the queue, in the order they were added. When
     * all tasks have been taken, returns a task that does nothing.
     */
    public synchronized Runnable nextTask()
    {
        Runnable task = tasks.poll();
        return task != null ? task : NO_TASK;
    }
}
