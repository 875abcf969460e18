/*
 * Stand-in for the APM runtime's Tracer, which is not part of this project: only the two members
 * the injected code calls. It times each trace per thread and prints one line per trace.
 */
package com.obverix.monitor;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

public class Tracer {

    private static final ThreadLocal<Deque<Long>> STARTS = new ThreadLocal<Deque<Long>>() {
        @Override
        protected Deque<Long> initialValue() {
            return new ArrayDeque<Long>();
        }
    };

    public static void startTracing() {
        STARTS.get().push(System.nanoTime());
    }

    public static void endTracing(Object returnValue, String className, String methodName, String opcode,
                                  Object[] fields, Object[] locals, Object[] args) {
        Long start = STARTS.get().poll();
        long micros = null == start ? -1 : (System.nanoTime() - start) / 1000;
        System.out.println("[Tracer] " + className + "#" + methodName + " exit=" + opcode
                + " return=" + returnValue + " args=" + Arrays.toString(args) + " took=" + micros + "us");
    }
}
