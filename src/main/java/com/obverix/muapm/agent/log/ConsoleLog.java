/*
 * Log implementation that writes every level to standard output as "[tag.level] message", so
 * levels differ only in their prefix. Only e with a throwable also prints the stack trace, to
 * standard error.
 */
package com.obverix.muapm.agent.log;

public class ConsoleLog implements Log {

    @Override
    public void v(String tag, String log) {
        System.out.println("[" + tag + ".v] " + log);
    }

    @Override
    public void d(String tag, String log) {
        System.out.println("[" + tag + ".d] " + log);
    }

    @Override
    public void w(String tag, String log) {
        System.out.println("[" + tag + ".w] " + log);
    }

    @Override
    public void w(String tag, String log, Throwable throwable) {
        System.out.println("[" + tag + ".w] " + log);
    }

    @Override
    public void e(String tag, String log) {
        System.out.println("[" + tag + ".e] " + log);
    }

    @Override
    public void e(String tag, String log, Throwable throwable) {
        System.out.println("[" + tag + ".e] " + log);
        throwable.printStackTrace(System.err);
    }
}
