/*
 * Runs a tool's commands synchronously in the calling thread and keeps a process-wide registry of
 * the command ids that are executing. A run resolves the given names through the tool and expands
 * macro commands into their leaf commands. It then loads properties from one of two sources:
 * wrstools:ToolConfig records fetched through a DataServiceRemote, or a Spring Environment, in
 * which case it also configures the tool's remote connection. runSync claims the command ids and
 * executes each command in order against one shared ExecutionContext, stopping after a failure. It
 * then logs per-command and overall summaries, releases what it claimed and flushes the tool. The
 * two static collections are shared by every concurrent run and are what getExecutionContexts and
 * getCurrentRunIds read.
 */
package com.ralrono.rest.webtool.tool;

import com.ralrono.dataservice.query.Query;
import com.ralrono.dataservice.query.SearchRequest;
import com.ralrono.rest.data.DataServiceRemote;
import com.ralrono.rest.data.DataUtils;
import com.ralrono.rest.webtool.model.PropertyDefinition;
import com.ralrono.rest.webtool.tool.utils.CommandPropertiesUtil;
import com.ralrono.tool.log.Reporter;
import com.ralrono.tool.log.impl.LogReporter;
import com.ralrono.util.EncodingUtil;
import com.ralrono.util.RdfUriBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.slf4j.MDC;
import org.springframework.core.env.Environment;

/**
 * Helper class for executing tool synchronously
 *
 */
public class CommandLineToolHelper {

    private static Log LOG = LogFactory.getLog(CommandLineToolHelper.class);
    /**
     * Formats the start and end dates written to the execution log.
     */
    private static final FastDateFormat LOG_DATE_FORMAT = FastDateFormat.getInstance("yyyy/MM/dd HH:mm:ss");

    /**
     * Keyed by command id concatenated with run id, so the same command in two runs has separate
     * entries; a run with three commands appears under three keys, all mapping to its one context.
     */
    private static final Map<String, ExecutionContext> CURRENTLY_RUNNING_TASKS = new ConcurrentHashMap<>();
    /**
     * Command ids held by runs in progress; the check-and-claim in runSync locks on this set's own
     * monitor so two runs cannot both see an id as free.
     */
    private static final Set<String> CURRENTLY_RUNNING_COMMANDS = Collections.synchronizedSet(new HashSet<>());

    /**
     * Properties come from the tool's ToolConfig records; the tool's own connection settings are
     * left as they are.
     */
    public static void run(final Tool tool, String[] commandArray, DataServiceRemote dataServiceRemote) {
        run(tool, commandArray, dataServiceRemote, null);
    }

    /**
     * Properties and connection settings both come from the Environment, which must supply rs,
     * token, rs.user and rs.password.
     */
    public static void run(final Tool tool, String[] commandArray, Environment env) {
        run(tool, commandArray, null, env);
    }

    /**
     * The run id is put in the MDC so every log line of this run carries it, and it is cleared in
     * the finally block even when a name fails to resolve or configuration throws. Exceptions
     * raised before runSync reach the caller; runSync handles its own.
     */
    private static void run(final Tool tool, String[] commandArray, DataServiceRemote dataServiceRemote, Environment env) {
        final String runId = new RdfUriBuilder("", UUID.randomUUID().toString()).getUri();
        try {
            // setStarted also moves the context to RUNNING, and the original names are recorded
            // before macro expansion.
            ExecutionContext executionContext = new ExecutionContext(runId);
            executionContext.setStarted(new Date());
            executionContext.setOriginalCommands(commandArray);
            MDC.put("runId", runId);
            Reporter thisReporter = new LogReporter(CommandLineToolHelper.class);

            // A name that getCommands() does not resolve becomes null and is reported by its
            // index in commandArray, before macros are expanded in order, depth-first.
            List<Command<?>> namedCommands = Arrays.stream(commandArray).map(cn -> tool.getCommands().get(cn))
                    .collect(Collectors.toList());

            // Only the first unresolved name is reported; for commandArray ["a", "x"] with "x"
            // unknown, the message is "Command x doesn't exist".
            for (int i = 0; i < namedCommands.size(); i++) {
                if (namedCommands.get(i) == null) {
                    throw new RuntimeException("Command " + commandArray[i] + " doesn't exist");
                }
            }
            List<Command<?>> commands = namedCommands.stream().flatMap(CommandLineToolHelper::flatten)
                    .collect(Collectors.toList());

            // The expanded names are what setProgress divides the overall percentage by, so a
            // macro of three commands counts as three slices.
            executionContext.setCommands(commands.stream().map(Command::getName).toArray(String[]::new));

            Properties properties;
            if (dataServiceRemote != null) {
                // No Environment is used on this path, and initConsoleTool is not called.
                properties = getAndValidateProperties(tool, dataServiceRemote, thisReporter);
            } else {
                // Properties are read before the tool is configured, so a missing rs, token or
                // user setting surfaces only after property loading succeeds.
                properties = getAndValidateProperties(tool, env, thisReporter);
                initConsoleTool(tool, env);
            }

            runSync(tool, commands, properties, executionContext);
        } finally {
            MDC.clear();
        }
    }

    /**
     * Checks the four required settings in order and throws on the first blank one; the password
     * is decoded only after all four are present.
     */
    private static void initConsoleTool(Tool tool, Environment env) {
        String rs = env.getProperty("rs");
        if (StringUtils.isBlank(rs)) {
            throw new RuntimeException("rs parameter was not found");
        }
        String token = env.getProperty("token");
        if (StringUtils.isBlank(token)) {
            throw new RuntimeException("token parameter was not found");
        }
        String username = env.getProperty("rs.user");
        if (StringUtils.isBlank(username)) {
            throw new RuntimeException("rs.user parameter was not found");
        }
        String password = env.getProperty("rs.password");
        if (StringUtils.isBlank(password)) {
            throw new RuntimeException("rs.password parameter was not found");
        }
        password = EncodingUtil.decode(password);

        tool.setServicesUrl(rs);
        tool.setApplicationToken(token);
        tool.setUsername(username);
        tool.setPassword(password);
        // Unlike the four settings above, a missing info.app.name is not rejected and leaves the
        // name null.
        tool.setName(env.getProperty("info.app.name"));
        try {
            // The connection is built from the values just set on the tool; a construction failure
            // is logged and rethrown, so the run never reaches runSync.
            DataServiceRemote dataServiceRemote = new DataServiceRemote(tool.getServicesUrl(),
                    tool.getUsername(), tool.getPassword());
            dataServiceRemote.setApplicationToken(tool.getApplicationToken());
            tool.setDataServiceRemote(dataServiceRemote);
        } catch (RuntimeException e) {
            LOG.error("Error creating dataService for the tool", e);
            throw e;
        }
    }

    /**
     * Depth-first and recursive: a macro M = [A, N] with N = [B, C] yields A, B, C, and a macro
     * with no commands yields nothing.
     */
    private static Stream<Command<?>> flatten(Command<?> c) {
        if (c instanceof MacroCommand) {
            return ((MacroCommand<?>)c).getCommands().stream().flatMap(CommandLineToolHelper::flatten);
        } else {
            return Stream.of(c);
        }
    }

    /**
     * Executes the expanded commands one after another in this thread, sharing one
     * CommandProperties and one ExecutionContext across them.
     */
    private static void runSync(final Tool tool, List<Command<?>> commands, Properties properties, ExecutionContext executionContext) {
        Reporter thisReporter = new LogReporter(CommandLineToolHelper.class);
        final StopWatch stopWatch = new StopWatch();
        stopWatch.start();

        // Reached when no names were given or every macro expanded to nothing; only usage is
        // printed, so nothing is registered or flushed and the state stays RUNNING.
        if (commands.isEmpty()) {
            printUsage(tool);
        } else {
            List<String> commandIds = commands.stream().map(Command::getId).collect(Collectors.toList());
            boolean isCommandAbsent = false;
            try {
                // Every merged property is copied in as a string, so commands see both tool-level
                // and command-level values.
                final CommandProperties props = new CommandProperties();
                for (final Entry<Object, Object> prop : properties.entrySet()) {
                    props.set(prop.getKey().toString(), prop.getValue().toString());
                }
                // Only names from the tool's own property definitions are injected into the tool,
                // grouped under the "tool" key.
                CommandPropertiesUtil.injectToolProperties(tool, convertToMap(props, tool.getPropertyDefinitions()));

                executionContext.setTool(tool);

                // A run goes ahead, and claims its command ids in the same step, only if none of
                // them is held by another run. Its tasks are still registered so the cancelled run
                // shows in getExecutionContexts() until the finally block.
                synchronized (CURRENTLY_RUNNING_COMMANDS) {
                    // Any single id already held by another run blocks the whole run, even if its
                    // other ids are free.
                    isCommandAbsent = commandIds.stream().noneMatch(CURRENTLY_RUNNING_COMMANDS::contains);
                    if (isCommandAbsent) {
                        CURRENTLY_RUNNING_COMMANDS.addAll(commandIds);
                    }
                }
                // Registered whether or not the claim succeeded.
                commandIds.forEach(commandId -> {
                    CURRENTLY_RUNNING_TASKS.put(commandId + executionContext.getRunId(), executionContext);
                });
                if (isCommandAbsent) {
                    // Holds the state left by the last executed command.
                    ExecutionContext.State lastState = null;
                    for (Command<? extends Tool> command : commands) {
                        try {
                            // If a command rejects its properties, the run is marked FAILED,
                            // summarized and ended; the finally block still releases the claimed
                            // ids and flushes.
                            command.injectCommandProperties(props.getProperties());
                        } catch (RuntimeException e) {
                            thisReporter.reportError("Invalid configuration", e);
                            executionContext.setState(ExecutionContext.State.FAILED);
                            reportFinishInformation(tool, (List) commands, executionContext, stopWatch);
                            return;
                        }
                        reportInitialInformation(tool, command, props);
                        StopWatch cWatch = new StopWatch();
                        cWatch.start();

                        executionContext.setCurrentCommand(command.getName());
                        // The command may change the context's state itself, for example to FAILED
                        // or INTERRUPTED.
                        command.executeSync(props, new LogReporter(command.getClass()), executionContext);

                        lastState = executionContext.getState();
                        // A command that leaves the run RUNNING is moved to the end of its slice:
                        // with 4 commands and the second just finished, setProgress(100) gives 25
                        // * 1 + 25 = 50.
                        if (ExecutionContext.State.RUNNING.equals(executionContext.getState())) {
                            executionContext.setProgress(100);
                        }
                        cWatch.stop();

                        LOG.info("--------------------------------------------------");
                        LOG.info("Execution summary:");
                        LOG.info("Command: " + command.getName());
                        LOG.info("Duration: " + cWatch.toString());
                        // A command that left the state RUNNING is logged as SUCCESS.
                        LOG.info("Status: "
                                + (ExecutionContext.State.RUNNING.equals(lastState) ? ExecutionContext.State.SUCCESS
                                        : lastState));
                        LOG.info("--------------------------------------------------");

                        // Only FAILED ends the loop early; any other state continues with the next
                        // command.
                        if (ExecutionContext.State.FAILED.equals(lastState)) {
                            break;
                        }
                    }
                    // The run becomes SUCCESS only if the last executed command left it RUNNING.
                    if (ExecutionContext.State.RUNNING.equals(lastState)) {
                        executionContext.setState(ExecutionContext.State.SUCCESS);
                    }
                } else {
                    LOG.warn("The command(s) didn't run because the previous run did not finish");
                    // Another run holds at least one of these ids, so nothing is executed.
                    executionContext.setState(ExecutionContext.State.CANCELLED);
                }
                reportFinishInformation(tool, (List) commands, executionContext, stopWatch);
            } catch (Exception e) {
                thisReporter.reportError("Unexpected error occurred", e);
                executionContext.setState(ExecutionContext.State.FAILED);
                reportFinishInformation(tool, (List) commands, executionContext, stopWatch);
            } finally {
                // only release the commands this run actually claimed
                boolean releaseCommands = isCommandAbsent;
                // Every task entry of this run is removed, so getExecutionContexts no longer shows
                // it, while command ids are freed only when this run claimed them.
                commandIds.forEach(commandId -> {
                    CURRENTLY_RUNNING_TASKS.remove(commandId + executionContext.getRunId());
                    if (releaseCommands) {
                        CURRENTLY_RUNNING_COMMANDS.remove(commandId);
                    }
                });
                // Flush runs on every path that got past the empty-list check, including cancelled
                // and failed runs.
                tool.flush(executionContext);
            }
        }
    }

    /**
     * A run with several commands has several map entries; ExecutionContext does not override
     * equals, so the set reduces them to one per context by identity.
     */
    static Set<ExecutionContext> getExecutionContexts() {
        return new HashSet<>(CURRENTLY_RUNNING_TASKS.values());
    }

    /**
     * Unlike getExecutionContexts, the list repeats a run id once for each of that run's commands.
     */
    public static List<String> getCurrentRunIds() {
        return CURRENTLY_RUNNING_TASKS.values().stream().map(ExecutionContext::getRunId).collect(Collectors.toList());
    }

    /**
     * Produces {"tool": {name -> value}} for the tool's declared properties, with null for any
     * name not set in props.
     */
    private static Map<String, Map<String, String>> convertToMap(CommandProperties props, Set<PropertyDefinition> propertyDefinitions) {
        Map<String, Map<String, String>> res = new HashMap<>();

        Map<String, String> map = new HashMap<>();
        res.put("tool", map);

        for (PropertyDefinition propertyDefinition : propertyDefinitions) {
            map.put(propertyDefinition.getPropertyName(), props.get(propertyDefinition.getPropertyName(), String.class));
        }

        return res;
    }

    /**
     * Values already in properties win and only missing keys are filled from fileProperties. For
     * example, a configured batch=10 with a JVM property batch=20 keeps 10 and logs a warning.
     */
    private static void mergeProperties(Properties properties, Properties fileProperties, Reporter reporter) {
        for (final Entry<Object, Object> entry : fileProperties.entrySet()) {
            if (properties.containsKey(entry.getKey())) {
                reporter.reportWarning("Property " + entry.getKey() + " is overridden by command line (" + entry.getKey() + "=" + properties.get(entry.getKey()) + ")");
            } else {
                properties.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Looks up every property name declared by any command definition or by the tool itself,
     * keeping only those the Environment returns a non-null value for.
     */
    private static Properties getAndValidateProperties(Tool tool, Environment env, Reporter reporter) {
        Properties properties = new Properties();

        Stream.concat(tool.getCommandDefinitions().values().stream().map(Command::getPropertyDefinitions).flatMap(Collection::stream),
                tool.getPropertyDefinitions().stream())
                .map(PropertyDefinition::getPropertyName)
                .map(prop -> ImmutablePair.of(prop, env.getProperty(prop)))
                .filter(pair -> pair.getRight() != null)
                .forEach(pair -> properties.setProperty(pair.getLeft(), pair.getRight()));
        // Placeholders are resolved before system properties are merged, so a reference to a JVM
        // property is found through the System.getProperty fallback in resolveProperty.
        resolveSystemPlaceholders(properties);
        mergeProperties(properties, System.getProperties(), reporter);
        return properties;
    }

    /**
     * Each ToolConfig record for this tool id supplies one name/value pair; a later record with
     * the same name overwrites an earlier one.
     */
    private static Properties getAndValidateProperties(Tool tool, DataServiceRemote dataServiceRemote, Reporter reporter) {
        Properties properties = new Properties();
        SearchRequest sr = new SearchRequest(
                new Query()
                        .clas("wrstools:ToolConfig")
                        .eq("wrstools:toolId", tool.getId())
        );
        DataUtils.stream("wrstools", sr, dataServiceRemote).map(d -> ImmutablePair.of(
                d.getStringProperty("wrstools:propertyName"),
                d.getStringProperty("wrstools:propertyValue")
        )).forEach(pair -> properties.setProperty(pair.getLeft(), pair.getRight()));
        resolveSystemPlaceholders(properties);
        mergeProperties(properties, System.getProperties(), reporter);
        return properties;
    }

    /**
     * Each entry's value is rewritten in place with its placeholders substituted.
     */
    private static void resolveSystemPlaceholders(Properties properties) {
        for (final Entry<Object, Object> entry : properties.entrySet()) {
            resolveProperty(entry.getKey().toString(), properties);
        }
    }

    //Check for nested properties like TestProp = ${TestProp1}${TestProp1} or ${TestProp1}
    private static String resolveProperty(String property, Properties properties) {
        // Group 1 captures the name between "${" and the next "}".
        String regexPattern = "\\$\\{([^}]+)}";
        Pattern pattern = Pattern.compile(regexPattern);

        String value = properties.getProperty(property);
        // Blank while it is resolved, so a placeholder that leads back to it is not followed again.
        properties.setProperty(property, "");
        // Collected by full token, so a value such as "${A}${A}" looks A up once and
        // String.replace substitutes both occurrences.
        Matcher matcher = pattern.matcher(value);
        Map<String, String> patternToMatch = new HashMap<>();
        while (matcher.find()) {
            patternToMatch.put(matcher.group(0), matcher.group(1));
        }

        for (Entry<String, String> entry : patternToMatch.entrySet()) {
            String referencedProperty = entry.getValue();
            String propertyValue = properties.getProperty(referencedProperty);
            if (StringUtils.isBlank(propertyValue)) {
                //fall back to the system property
                propertyValue = System.getProperty(referencedProperty);
            } else if (Pattern.compile(regexPattern).matcher(propertyValue).find()) {
                propertyValue = resolveProperty(entry.getValue(), properties);
            }
            // A placeholder that resolves to nothing stays in the value as written; for a
            // self-reference A="${A}" the lookup sees the blanked "", so only a system property A
            // can replace it.
            if (!StringUtils.isBlank(propertyValue)) {
                value = value.replace(entry.getKey(), propertyValue);
            }
        }

        properties.setProperty(property, value);
        return value;
    }

    /**
     * Writes to standard error, sorting commands by id and padding each name to column 70. For
     * example, " -import" is 8 characters and is followed by 62 spaces; names of 70 or more
     * characters get no padding.
     */
    public static void printUsage(Tool tool) {
        System.err.println("Usage: -command1 [-command2 [...]] [key1=value1 [key2=value2 [...]]]");

        // display tool commands and their descriptions
        final StringBuilder sb = new StringBuilder();
        List<Command<? extends Tool>> commands = new ArrayList<>(tool.getCommandDefinitions().values());
        commands.sort(Comparator.comparing(Command::getId));
        for (final Command<? extends Tool> command : commands) {
            String commandName = " -" + command.getId();
            sb.append(commandName);
            int commandNameLength = commandName.length();
            for (int i = commandNameLength; i < 70; i++) {
                sb.append(" ");
            }
            sb.append(command.getDescription());
            sb.append("\n");
        }
        System.err.println(sb.toString());
    }

    /**
     * Logs the union of tool and command property definitions, marking required ones with (*). A
     * property with no value is printed as "null".
     */
    private static void reportInitialInformation(Tool tool, Command<? extends Tool> command, CommandProperties properties) {
        final String toolClassName = tool.getClass().getSimpleName();
        boolean isMacro = command instanceof MacroCommand;

        LOG.info("--------------------------------------------------");
        LOG.info("Execution information:");
        LOG.info("Tool: " + tool.getClass().getSimpleName());
        LOG.info("Command: " + command.getName() + (isMacro ? " (macro)" : ""));
        LOG.info("Command: " + command.getDescription());
        LOG.info("Start date: " + LOG_DATE_FORMAT.format(new Date()));
        LOG.info("--------------------------------------------------");

        final Set<PropertyDefinition> propertyDefinitions = new HashSet<PropertyDefinition>(tool.getPropertyDefinitions());
        propertyDefinitions.addAll(command.getPropertyDefinitions());
        for (final PropertyDefinition propDef : propertyDefinitions) {
            final String propertyName = propDef.getPropertyName();
            String report = "Execution context: " + toolClassName + " " + propertyName;
            if (propDef.isRequired()) {
                report += "(*)";
            }
            report += "=" + properties.get(propertyName, String.class);
            LOG.info(report);
        }

        LOG.info("--------------------------------------------------");
    }

    private static void reportFinishInformation(Tool tool,
                                                List<Command<? extends Tool>> commands, ExecutionContext executionContext, StopWatch stopWatch) {
        // setCompleted also sets the record's progress to 100, and stopping the watch here fixes
        // the total duration reported below.
        executionContext.setCompleted(new Date());
        stopWatch.stop();

        LOG.info("--------------------------------------------------");
        LOG.info("Execution summary:");
        LOG.info("Tool: " + tool.getClass().getSimpleName());

        // Names are joined in execution order, e.g. "a -> b -> c".
        LOG.info("Command: " + commands.stream().map(Command::getName).collect(Collectors.joining(" -> ")));

        LOG.info("End date: " + LOG_DATE_FORMAT.format(executionContext.getCompleted()));
        LOG.info("Execution time: " + stopWatch.toString());
        LOG.info("Status: " + executionContext.getState());
    }

}
