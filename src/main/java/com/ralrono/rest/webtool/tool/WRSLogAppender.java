/*
 * Logback appender that turns log events into wrslog:Log records attached to a running command.
 * When the logging thread's MDC holds a runId, it looks for the execution context with that id
 * among CommandLineToolHelper's contexts. It then adds a record carrying the event's level,
 * message and stack trace, the tool's id and name, and the context's original commands. Events
 * without a runId, or with no matching context, are not recorded. setTool must have been called
 * before such events arrive, because the record reads tool.getId().
 */
package com.ralrono.rest.webtool.tool;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.AppenderBase;

import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.util.RdfUriBuilder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.slf4j.MDC;

public class WRSLogAppender extends AppenderBase<ILoggingEvent> {

    private static final SimpleDateFormat DATE_TIME_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

    private Tool tool;


    @Override
    protected void append(ILoggingEvent eventObject) {
        // MDC values are per thread, so only events logged on a thread that set runId reach a
        // context.
        String runId = MDC.get("runId");
        if(runId != null){
            CommandLineToolHelper
                    .getExecutionContexts()
                    .stream()
                    .filter(ec -> ec.getRunId().equals(runId))
                    .findAny()

                    .ifPresent(executionContext -> {
                        MetaDomain log = new MetaDomain();
                        // A random UUID makes each log record's URI distinct, even for identical
                        // messages.
                        log.setUri(new RdfUriBuilder("wrslog:Log", UUID.randomUUID().toString()).getUri());
                        log.setType("wrslog:Log");
                        log.setProperty("wrslog:timestamp", DATE_TIME_FORMATTER.format(new Date()));
                        log.setProperty("wrslog:toolId", tool.getId());
                        log.setProperty("wrslog:toolName",  tool.getName());
                        log.setProperty("wrslog:commands",  executionContext.getOriginalCommands());
                        log.setProperty("wrslog:runId", runId);

                        log.setProperty("wrslog:level", eventObject.getLevel().toString());
                        String formattedMessage = eventObject.getFormattedMessage();
                        // Long messages are cut to their first 4999 characters plus "...", so a
                        // 6000-character message is stored as 5002 characters.
                        if(formattedMessage.length() > 5000){
                            formattedMessage = formattedMessage.substring(0, 4999) + "...";
                        }
                        log.setProperty("wrslog:message", formattedMessage);
                        // A null proxy fails instanceof, so events without a throwable get no
                        // wrslog:exception property. The stack trace is truncated the same way as
                        // the message.
                        if (eventObject.getThrowableProxy() instanceof ThrowableProxy) {
                            StringWriter sw = new StringWriter();
                            PrintWriter pw = new PrintWriter(sw);
                            ((ThrowableProxy) (eventObject.getThrowableProxy())).getThrowable().printStackTrace(pw);
                            String stackTrace = sw.toString();
                            if(stackTrace.length() > 5000){
                                stackTrace = stackTrace.substring(0, 4999) + "...";
                            }
                            log.setProperty("wrslog:exception", stackTrace);
                        }
                        executionContext.addLog(log);
                    });
            
        }
    }

    public void setTool(Tool tool) {
        this.tool = tool;
    }

}
