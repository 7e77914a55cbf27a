package com.mitenia.aaml;

import android.os.Handler;

import java.util.LinkedList;

/**
 * The regex and message list are static, so every logger instance shares them.
 */
public abstract class AylaLogger {
    private static LinkedList<String> logMessageList = new LinkedList<String>();
    private static String loggerIdRegex = null;

    /**
     * Set this variable to a regular expression to be used to determine if a Log message can be logged based on its id.
     * For example, suppose the loggerIdRegex should be set as ".*INFO.*" to print messages with INFO in their logger id.
     *
     * @param loggerIdRegex the regular expression matched against logger ids
     */
    public void setLoggerIdRegex(String loggerIdRegex) {
        // The field is static, so this setter changes the regex for every logger instance.
        AylaLogger.loggerIdRegex = loggerIdRegex;
    }

    /**
     * Get the current regex set to determine what logs to print
     *
     * @return the current logger id regex, or null if none is set
     */
    public String getLoggerIdRegex() {
        return loggerIdRegex;
    }

    /**
     * Called when a message is added to the Log
     *
     * @param logCaller the handler of the caller
     * @param logMsg the log message to write
     */
    public abstract void saveLogs(Handler logCaller, LogMessage logMsg);

    /**
     * Used to format the string to be inserted into the logs
     *
     * @param msg the log message object to be formatted
     * @return the string to be inserted into the logs
     */
    public abstract String logFormatter(LogMessage msg);
}
