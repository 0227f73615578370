package com.ralrono.rest.webtool;

/**
 * The body of schedule.json: the commands to run and the Quartz cron expression to run them on.
 */
public class CommandSchedule {

    private String[] commands;
    private String cron;

    public String[] getCommands() {
        return commands;
    }

    public void setCommands(String[] commands) {
        this.commands = commands;
    }

    public String getCron() {
        return cron;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }
}
