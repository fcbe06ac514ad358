package com.zalrerex.liblog.logger.decorator;

/**
 * Base of the decorators: finds the code that logged.
 */
public abstract class AbstactFormatDecorator implements FormatDecorator {
    private static final String LIBRARY = "com.zalrerex.liblog.";

    /**
     * The first frame outside this library, i.e. the line that called the logger.
     */
    protected StackTraceElement getStackTraceElement() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        for (StackTraceElement element : trace) {
            if (!element.getClassName().startsWith(LIBRARY)) {
                return element;
            }
        }
        return trace[trace.length - 1];
    }
}
