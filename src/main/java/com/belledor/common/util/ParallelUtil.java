/*
 * Runs an operation on each element of a collection or array in parallel, and blocks the caller
 * until every element has been handled. The work goes to a shared fixed pool sized to the
 * processor count. Each element is wrapped, with its position in iteration order, into a task, and
 * all tasks are passed to invokeAll together.
 */
package com.belledor.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ParallelUtil {
    private static final int NUM_CORES = Runtime.getRuntime().availableProcessors();
    /**
     * One pool shared by all calls for the app's lifetime; nothing here shuts it down.
     */
    private static final ExecutorService forPool = Executors.newFixedThreadPool(NUM_CORES, Executors.defaultThreadFactory());

    public static <T> void foreach(Iterable<T> elements, Operation<T> operation) {
        foreach(elements.iterator(), operation);
    }

    public static <T> void foreach(T[] elements, Operation<T> operation) {
        foreach(Arrays.asList(elements).iterator(), operation);
    }

    private static <T> void foreach(Iterator<T> elements, final Operation<T> operation) {
        try {
            // invokeAll waits for every task; the returned futures are not read, so an exception
            // from perform stays in its future and does not reach the caller.
            forPool.invokeAll(createCallables(elements, operation));
        } catch (InterruptedException e) {
            // On interruption the method returns without waiting for the remaining tasks.
            e.printStackTrace();
        }
    }

    private static <T> Collection<Callable<Void>> createCallables(Iterator<T> elements, final Operation<T> operation) {
        List<Callable<Void>> callables = new ArrayList<Callable<Void>>();
        for (int counter = 0; elements.hasNext(); counter++) {
            final T element = elements.next();
            // Copied to a final local so each task keeps its own index; with three elements the
            // tasks get 0, 1 and 2, though they may run in any order.
            final int index = counter;
            callables.add(new Callable<Void>() {
                @Override
                public Void call() {
                    operation.perform(index, element);
                    return null;
                }
            });
        }
        return callables;
    }

    /**
     * perform may be called from several threads at once, so any shared state it touches must
     * allow that.
     */
    public interface Operation<T> {
        void perform(int index, T element);
    }
}
