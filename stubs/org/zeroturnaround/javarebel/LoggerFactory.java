package org.zeroturnaround.javarebel;

/**
 * Stand-in for the logger that the host program hands in at run time. It writes each
 * error with its stack trace to standard error.
 */
public class LoggerFactory {

    private static LoggerFactory instance = new LoggerFactory();

    public static LoggerFactory getInstance() {
        return instance;
    }

    public void error(Throwable e) {
        e.printStackTrace();
    }
}
