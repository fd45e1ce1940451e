/*
 * Runs queued audit tasks one at a time on a single daemon thread. Callers get a started worker
 * from createNewThread and hand it Runnables through execute, which only enqueues them. shutdown
 * interrupts the thread, so the loop in run ends either at its interrupted check or while blocked
 * in take. The queue is the only state shared between the calling threads and the worker.
 */
package com.sylador.extensions.audit.impl;

import com.sylador.server.logger.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AuditThreadHandler extends Thread {

    private final Logger LOGGER = Logger.getLogger(AuditThreadHandler.class);

    /**
     * Tasks queue
     */
    private BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();

    public AuditThreadHandler() {
    }

    public void run() {
        while (true) {
            try {
                // Checking before take catches an interrupt that arrived while a task was running.
                // Thread.interrupted also clears the flag.
                if (Thread.interrupted()) {
                    LOGGER.info(getName() + " interrupted, exiting now");
                    break;
                }
                Runnable task = taskQueue.take();
                if (task != null) {
                    task.run();
                }
            } catch (Throwable e) {
                if (e instanceof InterruptedException) {
                    LOGGER.info("Thread AuditThreadHandler interrupted");
                    break;
                } else {
                    LOGGER.info("Exception in AuditHandler : " + e.getClass().getName() + " - " + e.getMessage());
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.error("Error in thread AuditHandler", e);
                    }
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Adds task in the queue for execution
     *
     * @param task the task to run on this thread
     */
    public boolean execute(Runnable task) {
        // Returns false only if the queue refuses the task. A null task makes
        // LinkedBlockingQueue.offer throw NullPointerException.
        return taskQueue.offer(task);
    }

    /**
     * Create a new thread
     *
     * @return a new thread
     */
    public static AuditThreadHandler createNewThread() {
        AuditThreadHandler auditHandlerThread = new AuditThreadHandler();
        auditHandlerThread.setName("AuditThreadHandler");
        // A daemon worker blocked on take does not keep the JVM from exiting.
        auditHandlerThread.setDaemon(true);
        auditHandlerThread.start();
        return auditHandlerThread;
    }

    /**
     * Shutdowns thread
     */
    public void shutdown() {
        interrupt();
    }
}
