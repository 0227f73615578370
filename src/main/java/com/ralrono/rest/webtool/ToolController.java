/*
 * Serves REST endpoints that register the tool with a remote WRS data service, publish its command
 * and property definitions there, run commands in the background and manage cron schedules through
 * Quartz. Registration writes the connection settings to settings.json, and initTool builds the
 * shared dataServiceRemote client from them. At startup, init reloads that file, republishes the
 * configuration and recreates one Quartz job per stored schedule. scheduledTriggerKeys links each
 * stored schedule URI to its trigger, so that scheduling, unscheduling and unregistering keep the
 * scheduler and the remote store in step. Endpoints return completed futures and report failures
 * as exceptionally completed ones.
 */
package com.ralrono.rest.webtool;

import ch.qos.logback.classic.Logger;

import com.google.common.collect.ImmutableMap;
import com.ralrono.dataservice.query.Pagination;
import com.ralrono.dataservice.query.Query;
import com.ralrono.dataservice.query.SearchRequest;
import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.data.DataServiceRemote;
import com.ralrono.rest.data.DataUtils;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.security.AuthenticationServiceRemote;
import com.ralrono.rest.utils.json.JsonUtil;
import com.ralrono.rest.webtool.model.PropertyDefinition;
import com.ralrono.rest.webtool.tool.Command;
import com.ralrono.rest.webtool.tool.CommandLineToolHelper;
import com.ralrono.rest.webtool.tool.Tool;
import com.ralrono.rest.webtool.tool.WRSLogAppender;
import com.ralrono.rest.webtool.tool.annotation.PropertyAnnotationUtil;
import com.ralrono.util.EncodingUtil;
import com.ralrono.util.RdfUriBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.info.InfoEndpoint;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ToolController {

    private static final Log LOG = LogFactory.getLog(ToolController.class);

    /**
     * The path is relative, so it resolves against the working directory, and whether the file
     * exists at startup decides whether init configures anything at all.
     */
    private static final Path SETTINGS_FILE = Paths.get("settings.json");

    private final Tool tool;

    private final Scheduler scheduler;

    private final InfoEndpoint infoEndpoint;

    /**
     * Null until initTool builds a client and null again after resetTool; retrieveSchedules relies
     * on that null to tell an unregistered tool from a real failure.
     */
    private DataServiceRemote dataServiceRemote;

    /**
     * Maps a schedule URI to its Quartz trigger key. It holds only schedules created or restored
     * by this process, so unschedule skips the scheduler step for any other URI.
     */
    private Map<String, TriggerKey> scheduledTriggerKeys = new ConcurrentHashMap<>();

    @Autowired
    public ToolController(Tool tool, Scheduler scheduler, InfoEndpoint infoEndpoint) {
        this.tool = tool;
        this.scheduler = scheduler;
        this.infoEndpoint = infoEndpoint;
        // The appender is bound to this tool and attached to the root logback logger, so every
        // logger that inherits root appenders also writes to it; it then gets the root logger's
        // context.
        WRSLogAppender wrsLogAppender = new WRSLogAppender();
        wrsLogAppender.setTool(tool);
        wrsLogAppender.start();
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).addAppender(wrsLogAppender);
        wrsLogAppender.setContext(((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).getLoggerContext());
    }

    @PostConstruct
    private void init() throws SchedulerException {
        // Load configuration from settings.json file
        if (Files.exists(SETTINGS_FILE)) {
            try {
                // Parses the saved settings and applies them. Waiting on saveConfig with join
                // means a failed publish throws an unchecked exception out of init, which aborts
                // bean creation.
                ToolSettings toolSettings = JsonUtil.toPojo(new String(Files.readAllBytes(SETTINGS_FILE), StandardCharsets.UTF_8), ToolSettings.class);
                initTool(toolSettings);
                saveConfig(toolSettings).join();
            } catch (WhereoilException | IOException e) {
                // Read and parse errors are rethrown unchecked so the controller bean fails to
                // initialize.
                throw new RuntimeException(e);
            }

            // Schedule all commands
            scheduler.start();
            // Schedules are loaded only after initTool, because the query filters by the tool id
            // and needs the client.
            List<MetaDomain> scheduleSettings = retrieveSchedules();
            for (MetaDomain scheduleDomain : scheduleSettings) {
                String cron = scheduleDomain.getStringProperty("wrstools:cron");
                JobDataMap jobDataMap = new JobDataMap();
                // This job data mirrors what schedule() builds, so restored jobs and new jobs run
                // the same way in Run.
                jobDataMap.put("commands", String.join(",", scheduleDomain.getMultiStringProperty("wrstools:commands")));
                jobDataMap.put("dataServiceRemote", dataServiceRemote);
                jobDataMap.put("tool", tool);

                // The trigger gets no explicit key, so Quartz generates one; that key is recorded
                // under the schedule URI so the job can be unscheduled later.
                CronTrigger trigger = TriggerBuilder.newTrigger()
                        .withSchedule(CronScheduleBuilder.cronSchedule(cron))
                        .build();
                scheduler.scheduleJob(JobBuilder.newJob()
                        .ofType(Run.class)
                        .setJobData(jobDataMap)
                        .build(), trigger);
                scheduledTriggerKeys.put(scheduleDomain.getUri(), trigger.getKey());
            }
        }
    }

    @PreDestroy
    protected void shutdown() throws SchedulerException {
        // Passing true makes shutdown wait for jobs that are running to finish.
        scheduler.shutdown(true);
    }

    /**
     * Apply the WRS connection settings to the tool and build a {@link DataServiceRemote}
     * @param toolSettings The settings object
     */
    private void initTool(ToolSettings toolSettings) {
        // The id and connection values come from the settings, while the name comes from the "app"
        // section of the actuator info endpoint. If that section or its "name" entry is missing,
        // this throws a NullPointerException.
        tool.setId(toolSettings.getToolId());
        Map app = (Map) infoEndpoint.info().get("app");
        tool.setName(app.get("name").toString());
        tool.setServicesUrl(toolSettings.getWrsUrl());
        tool.setApplicationToken(toolSettings.getToolToken());
        tool.setUsername(toolSettings.getToolUser());
        // The settings keep the password encoded, and only the decoded form is given to the tool.
        tool.setPassword(EncodingUtil.decode(toolSettings.getToolPassword()));
        try {
            // If building the client throws, the error is only logged and the field keeps whatever
            // it held before.
            dataServiceRemote = new DataServiceRemote(tool.getServicesUrl(), tool.getUsername(), tool.getPassword());
            dataServiceRemote.setApplicationToken(tool.getApplicationToken());
            try {
                // A failed ticket request is only logged, so the tool still receives the client.
                dataServiceRemote.requestTicket();
            } catch (WhereoilException e) {
                LOG.error("Error refreshing ticket", e);
            }
            tool.setDataServiceRemote(dataServiceRemote);
        } catch (RuntimeException e) {
            LOG.error("Error building the data service client", e);
        }
    }

    /**
     * Reset tool information
     */
    private void resetTool() {
        // Clears the tool's identity and connection values and drops the client, but leaves the
        // tool name as it was.
        tool.setId(null);
        tool.setServicesUrl(null);
        tool.setApplicationToken(null);
        tool.setUsername(null);
        tool.setPassword(null);
        dataServiceRemote = null;
        try {
            // Removing settings.json stops the next startup from reloading the registration; if
            // the delete fails, that is only logged.
            Files.delete(SETTINGS_FILE);
        } catch (IOException e) {
            LOG.warn("The tool  couldn't delete the settings.json file", e);
        }
        LOG.info("Tool unregistered");
    }

    /**
     * @return A list of all scheduled commands
     */
    private List<MetaDomain> retrieveSchedules() {
        try {
            // Selects every ToolSchedule entity whose toolId equals this tool's current id.
            SearchRequest sr = new SearchRequest(
                    new Query()
                            .clas("wrstools:ToolSchedule")
                            .eq("wrstools:toolId", tool.getId())
            );

            return DataUtils
                    .stream("wrstools", sr, dataServiceRemote)
                    .collect(Collectors.toList());
        } catch (RuntimeException e) {
            // A RuntimeException is rethrown when a client exists, because then it is a real
            // failure; with a null client the tool is unregistered and the empty list below is
            // returned.
            if (dataServiceRemote != null) {
                throw e;
            }
            // Not initialized yet
            return new ArrayList<>();
        }
    }

    /**
     * @return Scheduled commands for the next 15 days
     */
    @GetMapping("calendar.json")
    public CompletableFuture<List<Map<String, Date>>> getCalendar() throws ParseException {
        // Each entry is a single-pair map from the comma-joined command list to one fire time, so
        // a schedule adds one entry per fire inside the window.
        List<Map<String, Date>> res = new ArrayList<>();
        List<MetaDomain> schedules = retrieveSchedules();

        for (MetaDomain schedule : schedules) {
            Date date = new Date();
            String cron = schedule.getStringProperty("wrstools:cron");
            // A stored cron string that cannot be parsed raises ParseException out of this
            // endpoint.
            CronExpression cronExpression = new CronExpression(cron);
            Date next = cronExpression.getNextValidTimeAfter(date);
            Date plus15Days = DateUtils.addDays(date, 15);
            // Steps from now through the fire times, moving date to the last fire found each time,
            // and stops on null or at 15 days. For example, a daily noon cron queried at 10:00
            // yields 15 entries, from today's noon through the noon 14 days later.
            for (; next != null && next.before(plus15Days); next = cronExpression.getNextValidTimeAfter(date)) {
                res.add(ImmutableMap.of(
                        String.join(",", schedule.getMultiStringProperty("wrstools:commands")),
                        next
                ));
                date = next;
            }
        }

        return CompletableFuture.completedFuture(res);
    }

    /**
     * @return The tool configuration
     */
    @GetMapping("config.json")
    public CompletableFuture<Set<PropertyDefinition>> getConfigDefinition() {
        // Starts from the properties declared by annotations on the tool itself and adds the
        // definitions of each command, giving one set that saveConfig also publishes.
        Set<PropertyDefinition> props = PropertyAnnotationUtil.processAnnotations(tool);
        for (Command<? extends Tool> command : tool.getCommandDefinitions().values()) {
            props.addAll(command.getPropertyDefinitions());
        }
        return CompletableFuture.completedFuture(props);
    }

    /**
     * @return A map of the tool commands mapped with their description
     */
    @GetMapping("commands.json")
    public CompletableFuture<Map<String, String>> getCommands() {
        // Keys are the names from the tool's command-definition map and values are the
        // descriptions of those commands.
        return CompletableFuture.completedFuture(
                tool.getCommandDefinitions()
                        .entrySet()
                        .stream()
                        .map(e -> new AbstractMap.SimpleEntry<>(e.getKey(), e.getValue().getDescription()))
                        .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue))
        );
    }

    /**
     * @return A list of the currently running commands
     */
    @GetMapping("runIds.json")
    public CompletableFuture<List<String>> getRunningCommandRunIds() {
        // The run ids come straight from the command helper's record of runs in progress.
        return CompletableFuture.completedFuture(CommandLineToolHelper.getCurrentRunIds());
    }

    /**
     * Execute the chosen commands
     * @param commands The commands the user wants to execute
     * @return When the commands will have been executed
     */
    @PostMapping("run.json")
    public CompletableFuture<Void> run(@RequestParam String... commands) {
        // runAsync without an executor runs the commands on the common ForkJoin pool, and the
        // response completes at once. The caller is never told the outcome; CommandTask only logs
        // failures.
        CompletableFuture.runAsync(new CommandTask(() -> CommandLineToolHelper.run(tool, commands, dataServiceRemote)));
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Schedule a command
     * @param commandSchedule A {@link CommandSchedule} indicating which command to run and at which interval
     * @return When the command will have been scheduled
     */
    @PostMapping("schedule.json")
    public CompletableFuture<Void> schedule(@RequestBody CommandSchedule commandSchedule) {
        String[] commands = commandSchedule.getCommands();
        // Invalid input is reported through an exceptionally completed future rather than a thrown
        // exception.
        if (commands.length == 0) {
            CompletableFuture<Void> f = new CompletableFuture<>();
            f.completeExceptionally(new IllegalArgumentException("At least one command needs to be scheduled"));
            return f;
        }
        try {
            // The built schedule is discarded; this call only checks the expression, since Quartz
            // throws a runtime exception for malformed cron text.
            CronScheduleBuilder.cronSchedule(commandSchedule.getCron());
        } catch (RuntimeException re) {
            CompletableFuture<Void> f = new CompletableFuture<>();
            f.completeExceptionally(new WhereoilException("SCH_1", "Invalid cron expression. Please refer to http://www.quartz-scheduler.org/documentation/quartz-2.x/tutorials/crontrigger.html for detailed explanations."));
            return f;
        }

        MetaDomain scheduleDomain = new MetaDomain();
        Map app = (Map) infoEndpoint.info().get("app");
        scheduleDomain.setType("wrstools:ToolSchedule");
        // The random URI is both the stored entity's id and the scheduledTriggerKeys key, and it
        // is what unschedule expects as its path variable.
        scheduleDomain.setUri(new RdfUriBuilder("wrstools:ToolSchedule", UUID.randomUUID().toString()).getUri());
        scheduleDomain.setProperty("wrstools:commands", Arrays.asList(commands));
        scheduleDomain.setProperty("wrstools:toolId", tool.getId());
        scheduleDomain.setProperty("wrstools:cron", commandSchedule.getCron());
        scheduleDomain.setProperty("wrstools:toolName", app.get("name"));

        JobDataMap jobDataMap = new JobDataMap();
        jobDataMap.put("commands", String.join(",", commands));
        jobDataMap.put("dataServiceRemote", dataServiceRemote);
        jobDataMap.put("tool", tool);

        // Schedule
        CronTrigger trigger = TriggerBuilder.newTrigger()
                .withSchedule(CronScheduleBuilder.cronSchedule(commandSchedule.getCron()))
                .build();
        // The job is scheduled in Quartz before the entity is saved, so that a failed save can be
        // undone by unscheduling it.
        try {
            scheduler.scheduleJob(JobBuilder.newJob()
                    .ofType(Run.class)
                    .setJobData(jobDataMap)
                    .build(), trigger);
            scheduledTriggerKeys.put(scheduleDomain.getUri(), trigger.getKey());
        } catch (SchedulerException e) {
            CompletableFuture<Void> f = new CompletableFuture<>();
            f.completeExceptionally(e);
            return f;
        }

        // Save schedule
        try {
            dataServiceRemote.registerEntities("wrstools", true, scheduleDomain);
        } catch (WhereoilException e) {
            // Rolls back by unscheduling the trigger just created, ignoring scheduler errors so
            // that the save error is the one reported.
            TriggerKey triggerKey = scheduledTriggerKeys.get(scheduleDomain.getUri());
            try {
                scheduler.unscheduleJob(triggerKey);
            } catch (SchedulerException se) {
                // Ignore
            }
            CompletableFuture<Void> f = new CompletableFuture<>();
            f.completeExceptionally(e);
            return f;
        }

        LOG.info("Cron added: " + commandSchedule.getCron() + " - " + Arrays.asList(commands));
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Unschedule a command
     * @param scheduleUri The URI of the command scheduling
     * @return When the command will have been deleted
     */
    @DeleteMapping("unschedule/{scheduleUri}.json")
    public CompletableFuture<Void> unschedule(@PathVariable String scheduleUri) {
        // For URIs not in the map, the scheduler step is skipped, but deleting the stored entity
        // is still attempted.
        TriggerKey triggerKey = scheduledTriggerKeys.get(scheduleUri);
        if (triggerKey != null) {
            try {
                scheduler.unscheduleJob(triggerKey);
            } catch (SchedulerException e) {
                CompletableFuture<Void> f = new CompletableFuture<>();
                f.completeExceptionally(e);
                return f;
            }
        }

        try {
            // Deletes the stored ToolSchedule whose id is the given URI.
            dataServiceRemote.deleteEntities(
                    "wrstools",
                    new Query().clas("wrstools:ToolSchedule").setId(scheduleUri),
                    true);
        } catch (WhereoilException e) {
            CompletableFuture<Void> f = new CompletableFuture<>();
            f.completeExceptionally(e);
            return f;
        }

        LOG.info("Cron removed: " + scheduleUri);

        return CompletableFuture.completedFuture(null);
    }

    /**
     * Register the tool on the WRS instance specified into the connection settings
     * @param toolSettings Connection settings to the tool
     * @return When the tool has be registered
     */
    @PostMapping("register.json")
    public CompletableFuture<Void> registerWRS(@RequestBody ToolSettings toolSettings) {
        LOG.info("Registering tool at: " + toolSettings.getWrsUrl());

        // Authenticate to WRS
        AuthenticationServiceRemote authenticationServiceRemote = new AuthenticationServiceRemote(toolSettings.getWrsUrl());
        authenticationServiceRemote.setApplicationToken(toolSettings.getToolToken());
        try {
            authenticationServiceRemote.login(toolSettings.getToolUser(), EncodingUtil.decode(toolSettings.getToolPassword()));
        } catch (WhereoilException e) {
            CompletableFuture<Void> f = new CompletableFuture<>();
            f.completeExceptionally(e);
            return f;
        }

        // An id the tool already holds wins over the one in the request; otherwise a blank id is
        // replaced with a new random Tool URI. Registering again therefore keeps the same id.
        if (tool.getId() != null) {
            toolSettings.setToolId(tool.getId());
        } else if (StringUtils.isBlank(toolSettings.getToolId())) {
            toolSettings.setToolId(new RdfUriBuilder("wrstools:Tool", UUID.randomUUID().toString()).getUri());
        }

        // initTool runs before anything is written, so the tool and client carry the new settings
        // even if the later steps fail.
        initTool(toolSettings);

        return CompletableFuture
                .completedFuture(null)
                .thenCompose(__ -> {
                    try {
                        // The settings are stored as JSON in the same file that init reads at
                        // startup.
                        Files.write(SETTINGS_FILE, JsonUtil.toJson(toolSettings).getBytes(StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        CompletableFuture<Void> f = new CompletableFuture<>();
                        f.completeExceptionally(e);
                        return f;
                    }
                    return CompletableFuture.completedFuture(null);
                })
                .thenCompose(__ -> saveConfig(toolSettings).exceptionally(error -> {
                    // Roll back
                    try {
                        // If publishing fails, the file is deleted so the next startup does not
                        // reload a registration that was never completed.
                        Files.delete(SETTINGS_FILE);
                    } catch (IOException e) {
                        LOG.warn("The tool was not registered properly but the settings.json file couldn't be rolled back", e);
                    }
                    // The error is wrapped again so the returned future still completes
                    // exceptionally after the rollback.
                    throw new CompletionException(error);
                }));
    }

    /**
     * Store the {@link PropertyDefinition}s and the tool description in the wrstools data store
     * @param toolSettings Connection settings to the tool
     * @return When the PropertyDefinitions will have been stored
     */
    private CompletableFuture<Void> saveConfig(ToolSettings toolSettings) {
        // Get tool old configuration
        SearchRequest sr = new SearchRequest(
                new Query()
                        .clas("wrstools:ToolConfig")
                        .eq("wrstools:toolId", tool.getId())
        ).setPagination(new Pagination(0, 10_000));

        // Indexes the existing ToolConfig entities by property name, keeping the first of any
        // duplicates; the request asks for at most 10 000 of them. tool.getId() matches
        // toolSettings.getToolId() here because both callers run initTool first.
        Map<String, MetaDomain> oldConfig = DataUtils
                .stream("wrstools", sr, dataServiceRemote)
                .collect(Collectors.toMap(d -> d.getStringProperty("wrstools:propertyName"),
                        d -> d,
                        (d1, d2) -> d1));
        // Taking JAVA_OPTS out of oldConfig keeps it from being treated as removed, so it is never
        // deleted, even though no definition declares it.
        oldConfig.remove("JAVA_OPTS");

        // getConfigDefinition returns an already completed future, so this composition runs on the
        // calling thread.
        return getConfigDefinition().thenCompose(propDefs -> {
            Map app = (Map) infoEndpoint.info().get("app");
            Set<MetaDomain> config = propDefs
                    .stream()
                    .map(propDef -> {
                        // An existing entity is reused, which keeps its URI and stored value; only
                        // new properties get a fresh URI and the default value.
                        MetaDomain d = oldConfig.get(propDef.getPropertyName());
                        if (d == null) {
                            // New property: create new MetaDomain
                            d = new MetaDomain();
                            d.setType("wrstools:ToolConfig");
                            d.setUri(new RdfUriBuilder("wrstools:ToolConfig", UUID.randomUUID().toString()).getUri());
                            d.setProperty("wrstools:propertyName", propDef.getPropertyName());
                            d.setProperty("wrstools:propertyValue", propDef.getDefaultValue());
                            d.setProperty("wrstools:toolId", toolSettings.getToolId());
                        } else {
                            // Still defined: only removed properties stay in oldConfig
                            oldConfig.remove(propDef.getPropertyName());
                        }

                        // Save property modifications
                        d.setProperty("wrstools:description", propDef.getDescription());
                        // These descriptive fields are overwritten on every save, so changes to a
                        // definition reach the store while the stored value is kept.
                        d.setProperty("wrstools:humanName", propDef.getHumanName());
                        d.setProperty("wrstools:required", propDef.isRequired());
                        d.setProperty("wrstools:encrypted", propDef.isEncrypted());
                        d.setProperty("wrstools:regexValidator", propDef.getRegexValidator());
                        d.setProperty("wrstools:example", propDef.getExampleValue());
                        d.setProperty("wrstools:acceptedValues", Arrays.asList(propDef.getAcceptedValues()));
                        d.setProperty("wrstools:toolName", app.get("name"));

                        return d;
                    })
                    .collect(Collectors.toSet());

            // Delete old properties
            if (!oldConfig.isEmpty()) {
                // The delete query is limited to this tool's ToolConfig entities and gets one
                // or-clause per leftover name; leftovers "A" and "B", for example, add two
                // clauses.
                Query deleteQuery = new Query()
                        .clas("wrstools:ToolConfig")
                        .eq("wrstools:toolId", tool.getId());
                oldConfig.forEach((propName, __) -> deleteQuery.or(new Query().eq("wrstools:propertyName", propName)));
                try {
                    dataServiceRemote.deleteMetadataEntities("wrstools", deleteQuery, true);
                } catch (WhereoilException e) {
                    CompletableFuture<Void> f = new CompletableFuture<>();
                    f.completeExceptionally(e);
                    return f;
                }
            }

            // Retrieve tool information
            SearchRequest sr1 = new SearchRequest(new Query()
                    .clas("wrstools:Tool")
                    .eq("wrstools:toolId", toolSettings.getToolId())
            );
            // Reuses this tool's Tool entity if one exists, or creates one whose URI is the tool
            // id. toolUrl is set only when the entity is created, while name, version and
            // description are refreshed from the info endpoint every time.
            MetaDomain toolDomain = DataUtils
                    .stream("wrstools", sr1, dataServiceRemote)
                    .findAny()
                    .orElseGet(() -> {
                        MetaDomain domain = new MetaDomain();
                        domain.setType("wrstools:Tool");
                        domain.setUri(toolSettings.getToolId());
                        domain.setProperty("wrstools:toolName", app.get("name"));
                        domain.setProperty("wrstools:version", app.get("version"));
                        domain.setProperty("wrstools:description", app.get("description"));
                        domain.setProperty("wrstools:toolId", toolSettings.getToolId());
                        domain.setProperty("wrstools:toolUrl", toolSettings.getToolUrl());
                        return domain;
                    });
            toolDomain.setProperty("wrstools:toolName", app.get("name"));
            toolDomain.setProperty("wrstools:version", app.get("version"));
            toolDomain.setProperty("wrstools:description", app.get("description"));
            // The tool entity joins the property set, so one registerEntities call stores both.
            config.add(toolDomain);

            // Store everything
            try {
                dataServiceRemote.registerEntities("wrstools", config, true);
            } catch (WhereoilException e) {
                CompletableFuture<Void> f = new CompletableFuture<>();
                f.completeExceptionally(e);
                return f;
            }

            return CompletableFuture.completedFuture(null);
        });
    }

    /**
     * Unregister the tool
     * @return When the tool will have been unregistered
     */
    @DeleteMapping("unregister.json")
    public CompletableFuture<Void> unregister() {
        try {
            // This one query selects this tool's schedules. Each schedule is first passed to
            // unschedule, which stops its Quartz trigger, and then the same query deletes the
            // stored schedules.
            Query query = new Query()
                    .clas("wrstools:ToolSchedule")
                    .eq("wrstools:toolId", tool.getId());
            DataUtils
                    .stream("wrstools", query, dataServiceRemote)
                    .forEach(d -> unschedule(d.getUri()));
            dataServiceRemote.deleteEntities("wrstools", query, true);
            // Local settings and the client are cleared only if the remote delete succeeded;
            // otherwise the tool stays registered.
            resetTool();
        } catch (WhereoilException e) {
            CompletableFuture<Void> f = new CompletableFuture<>();
            f.completeExceptionally(e);
            return f;
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Wraps a runnable so that any exception it throws is logged, because the future created by
     * runAsync in run() is discarded.
     */
    class CommandTask implements Runnable {

        private Runnable delegate;

        CommandTask(Runnable delegate) {
            this.delegate = delegate;
        }

        @Override
        public void run() {
            try {
                delegate.run();
            } catch (Exception e) {
                LOG.error("Error caught while running command", e);
            }
        }

    }
}
