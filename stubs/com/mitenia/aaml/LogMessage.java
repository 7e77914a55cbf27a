// Stand-in for the cloud SDK's log entry type (com.mitenia.aaml.LogMessage): only used as a type by AylaLogger.
package com.mitenia.aaml;

public class LogMessage {
}
