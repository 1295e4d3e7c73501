package app.log;

import diag.log.core.sink.LogSink;

import j.b.b_2;

public class LogAdapter implements b_2 {

    private String tag;

    public LogAdapter(String tag) {
        this.tag = tag;
    }

    @Override
    public void a(String message, Throwable t) {
        LogSink.warn(tag, message, t);
    }

    @Override
    public void b(String message) {
        LogSink.warn(tag, message);
    }

    @Override
    public void a(String message) {
        LogSink.error(tag, message);
    }

    @Override
    public void b(String message, Throwable t) {
        LogSink.error(tag, message, t);
    }
}
