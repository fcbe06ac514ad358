/*
 * Queues Runnables in a list and hands them one at a time to a fixed thread pool, driven by a
 * looper thread that owns a Handler. Each addTask appends one task and sends one message, and each
 * message on the looper thread removes one task, from the front or the back depending on the queue
 * type, and submits it. The semaphore makes callers wait until the looper thread has created the
 * handler. release clears the shared instance and posts a shutdown behind any pending messages.
 */
package com.zalrerex.common.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class SingleThreadPool {
    private static SingleThreadPool instance = null;
    private Type queueType;
    private Thread workerThread;
    ExecutorService executor;
    private LinkedList<Runnable> taskQueue;
    Handler handler;
    Semaphore semaphore = new Semaphore(0);

    private SingleThreadPool(int nThreads, Type type) {
        executor = Executors.newFixedThreadPool(nThreads);
        this.queueType = type;
        taskQueue = new LinkedList<Runnable>();
        workerThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (msg != null) {
                            Runnable task = takeTask();
                            if (task != null) {
                                executor.submit(task);
                            }
                        }
                        return false;
                    }
                });
                // Released only after the handler exists, which lets a caller blocked in addTask
                // or release go on to use it.
                semaphore.release();
                Looper.loop();
            }
        };
        workerThread.start();
    }

    /**
     * With FIFO tasks run in the order they were added, and with LIFO the most recently added
     * queued task goes first; because each message removes exactly one task, the list is never
     * empty here.
     */
    final synchronized Runnable takeTask() {
        if (Type.FIFO == queueType) {
            return taskQueue.removeFirst();
        } else if (queueType == Type.LIFO) {
            return taskQueue.removeLast();
        } else {
            return null;
        }
    }

    public static SingleThreadPool getInstance() {
        return getInstance(1, Type.FIFO);
    }

    /**
     * nThreads and type only matter when no instance exists yet; later calls return the existing
     * pool unchanged.
     */
    public static SingleThreadPool getInstance(int nThreads, Type type) {
        if (instance == null) {
            synchronized (SingleThreadPool.class) {
                if (instance == null) {
                    instance = new SingleThreadPool(nThreads, type);
                }
            }
        }
        return instance;
    }

    /**
     * Holding this lock while waiting on the semaphore keeps takeTask, which needs the same lock,
     * from running until the task is in the list.
     */
    public synchronized void addTask(Runnable task) {
        taskQueue.add(task);
        try {
            if (handler == null)
                semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        handler.sendEmptyMessage(272);
    }

    /**
     * Tasks already queued are still handed to the pool, which finishes them; then the looper
     * thread ends and the next getInstance makes a new pool.
     */
    public synchronized void release() {
        synchronized (SingleThreadPool.class) {
            if (instance == this) {
                instance = null;
            }
        }
        try {
            if (handler == null)
                semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Posted to the same looper, this runs after every message already sent by addTask, so
        // each queued task is submitted before the executor is shut down.
        handler.post(new Runnable() {
            @Override
            public void run() {
                executor.shutdown();
                Looper.myLooper().quit();
            }
        });
    }

    public enum Type {
        FIFO, LIFO
    }

}
