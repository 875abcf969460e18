/*
 * Runs processInject on compiled nested fixture classes and loads the result in a
 * ChildFirstClassLoader. The tests cover a traced subclass, a class returned as the same array,
 * and a failing input returned unchanged.
 */
package com.obverix.muapm.agent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Hands fixture classes to InjectManager.processInject as a build tool does, and runs the result
 * with the Tracer stand-in.
 */
public class InjectManagerTest {

    /**
     * Internal names with slashes and the $ of nested classes, as processInject takes them; the
     * loader map below needs the dotted form.
     */
    private static final String BASE = "com/obverix/muapm/agent/InjectManagerTest$BaseActivity";
    private static final String MAIN = "com/obverix/muapm/agent/InjectManagerTest$MainActivity";

    public static class BaseActivity {
        public void onCreate(String savedState) {
        }
    }

    public static class MainActivity extends BaseActivity {
        @Override
        public void onCreate(String savedState) {
            // Two locals and a derived argument to super; the expected line still shows
            // args=[saved], the value passed in, not the derived one.
            String state = savedState + "!";
            int length = state.length();
            super.onCreate(state + length);
        }

        public String onResume() {
            return "resumed";
        }

        /**
         * Expected to stay untraced: the test asserts no printed line mentions helper.
         */
        public int helper(int x) {
            return x + 1;
        }
    }

    @Test
    void tracesLifecycleMethodsOfBaseActivitySubclass() throws Exception {
        byte[] original = ChildFirstClassLoader.classBytes(MainActivity.class);
        byte[] injected = InjectManager.processInject(MAIN, BASE, original);
        assertNotSame(original, injected);

        // Only MainActivity is defined from injected bytes; BaseActivity and Tracer still come
        // from the parent, since no prefixes are given.
        ClassLoader loader = new ChildFirstClassLoader(getClass().getClassLoader(),
                Collections.singletonMap(MAIN.replace('/', '.'), injected));
        Class<?> activityClass = loader.loadClass(MAIN.replace('/', '.'));
        Object activity = activityClass.newInstance();

        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            activityClass.getMethod("onCreate", String.class).invoke(activity, "saved");
            assertEquals("resumed", activityClass.getMethod("onResume").invoke(activity));
            assertEquals(3, activityClass.getMethod("helper", int.class).invoke(activity, 2));
        } finally {
            System.setOut(stdout);
        }
        // \R splits on any line break, and the prefix checks stop before took=, which varies with
        // timing.
        String[] lines = printed.toString("UTF-8").trim().split("\\R");
        assertEquals(2, lines.length, printed.toString("UTF-8"));
        assertTrue(lines[0].startsWith("[Tracer] " + MAIN + "#onCreate exit=177 return=null args=[saved]"), lines[0]);
        assertTrue(lines[1].startsWith("[Tracer] " + MAIN + "#onResume exit=176 return=resumed args=[]"), lines[1]);
        assertFalse(printed.toString("UTF-8").contains("helper"));
    }

    @Test
    void classNotExtendingBaseActivityComesBackAsTheSameArray() throws Exception {
        byte[] original = ChildFirstClassLoader.classBytes(BaseActivity.class);
        // With Object as super, the test expects the very array it passed in, not a copy.
        assertSame(original, InjectManager.processInject(BASE, "java/lang/Object", original));
    }

    @Test
    void failingTransformHandsBackTheInputBytes() throws Exception {
        byte[] original = ChildFirstClassLoader.classBytes(MainActivity.class);
        // A null super name is expected to make the transform fail, and the exact input array must
        // come back.
        assertSame(original, InjectManager.processInject(MAIN, null, original));
    }
}
