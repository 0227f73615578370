/*
 * Writes the process id to "tool.pid" in the working directory once the application reports it is
 * ready, by passing the ready event on to Spring Boot's pid file writer.
 */
package com.ralrono.rest.webtool;

import org.springframework.boot.context.ApplicationPidFileWriter;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class PidRecorder implements ApplicationListener<ApplicationReadyEvent> {

    ApplicationPidFileWriter pidFileWriter = new ApplicationPidFileWriter("tool.pid");

    public PidRecorder() {
        // The writer only acts on its trigger event type, so it must be set to the ready event
        // that onApplicationEvent forwards.
        pidFileWriter.setTriggerEventType(ApplicationReadyEvent.class);
    }

    @Override
    public void onApplicationEvent(ApplicationReadyEvent applicationReadyEvent) {
        pidFileWriter.onApplicationEvent(applicationReadyEvent);
    }

}
