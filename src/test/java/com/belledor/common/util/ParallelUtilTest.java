/*
 * Runs ParallelUtil.foreach over 40 elements, pausing 10 ms in each one. Every index must record
 * its own element plus one, which also shows that foreach returns only after every operation has
 * finished.
 */
package com.belledor.common.util;

import org.junit.Test;

import java.util.concurrent.locks.LockSupport;

import static org.junit.Assert.assertEquals;

public class ParallelUtilTest {
    @Test
    public void foreachRunsEveryElementWithItsIndexBeforeReturning() {
        Integer[] elements = new Integer[40];
        for (int i = 0; i < elements.length; i++) elements[i] = i * 3;
        final int[] seen = new int[elements.length];
        ParallelUtil.foreach(elements, new ParallelUtil.Operation<Integer>() {
            @Override
            public void perform(int index, Integer element) {
                LockSupport.parkNanos(10000000);
                // Each index writes only its own slot, so no two operations write the same cell.
                seen[index] = element + 1;
            }
        });
        for (int i = 0; i < elements.length; i++) assertEquals(i * 3 + 1, seen[i]);
    }
}
