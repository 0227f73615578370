/*
 * Quartz job that runs a stored command list each time its trigger fires. It reads the
 * comma-joined "commands" string, the data service client and the tool from the job data map that
 * ToolController fills, and passes them to the command helper.
 */
package com.ralrono.rest.webtool;

import com.ralrono.rest.data.DataServiceRemote;
import com.ralrono.rest.webtool.tool.CommandLineToolHelper;
import com.ralrono.rest.webtool.tool.Tool;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

public class Run implements Job {

    private static final Log LOG = LogFactory.getLog(Run.class);

    @Override
    public void execute(JobExecutionContext jobExecutionContext) {
        JobDataMap jobDataMap = jobExecutionContext.getJobDetail().getJobDataMap();
        // Commands are stored as one comma-joined string, so "a,b" is split back into ["a", "b"].
        String[] commands = jobDataMap.getString("commands").split(",");
        DataServiceRemote dataServiceRemote = (DataServiceRemote) jobDataMap.get("dataServiceRemote");
        Tool tool = (Tool) jobDataMap.get("tool");
        try {
            CommandLineToolHelper.run(tool, commands, dataServiceRemote);
        } catch (Exception e) {
            // Any failure is logged and swallowed here, so no exception from the commands reaches
            // the scheduler.
            LOG.error("Error caught while running commands " + Arrays.asList(commands), e);
        }
    }

}
