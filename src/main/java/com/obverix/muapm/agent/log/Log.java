package com.obverix.muapm.agent.log;

/**
 * Log levels the agent writes through, each taking a tag and a message.
 */
public interface Log {

    void v(String tag, String log);

    void d(String tag, String log);

    void w(String tag, String log);

    void w(String tag, String log, Throwable throwable);

    void e(String tag, String log);

    void e(String tag, String log, Throwable throwable);
}
