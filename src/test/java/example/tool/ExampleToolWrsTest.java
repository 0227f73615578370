/*
 * Drives the tool application over HTTP against a WrsStub started once for the class, in the order
 * fixed by @Order: a refused and a working registration, health checks, runs of single commands
 * and a macro, a run whose execution record is refused and resent, scheduling, a second context
 * started from settings.json, and unregistration. The tests share static state: toolId set by the
 * registration test, the stub with its WrsData helper, and settings.json in the working directory,
 * so each later test depends on the earlier ones having passed. Helpers read entities back from
 * the stub through WrsData and poll with await until runs and logs reach the expected state.
 * AfterAll deletes settings.json, detaches the WRSLogAppenders added to the root logger and stops
 * the stub.
 */
package example.tool;

import static example.tool.WrsData.await;
import static example.tool.WrsData.entity;
import static org.assertj.core.api.Assertions.assertThat;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.core.Appender;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralrono.dataservice.query.Query;
import com.ralrono.ksearch.core.MetaClass;
import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.ksearch.core.Namespace;
import com.ralrono.rest.data.DataServiceRemote;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.schema.SchemaServiceRemote;
import com.ralrono.rest.webtool.tool.Tool;
import com.ralrono.rest.webtool.tool.WRSLogAppender;
import com.ralrono.util.RdfUriBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stub.wrs.WrsStub;

/**
 * The example web tool on a random port driven over HTTP against the WRS stand-in on a free port,
 * in the order a user goes: register (A1), health (A9), run (A4, A5, A11), schedule (A6), restart
 * with settings.json (A1), unregister (A7). ToolController writes settings.json in the working
 * directory: the tests leave none behind.
 */
@SpringBootTest(classes = ExampleToolApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.config.name=" + ExampleTool.CONFIG_NAME, "spring.quartz.scheduler-name=wrsTestScheduler"})
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@ExtendWith(OutputCaptureExtension.class)
class ExampleToolWrsTest {

    // Relative, so it resolves against the working directory, the same place the application
    // writes and reads settings.json.
    private static final Path SETTINGS = Paths.get("settings.json");
    // finishedRun treats a CommandExecution as done only once its status is one of these; any
    // other status keeps it polling.
    private static final Set<String> FINAL_STATES = Set.of("SUCCESS", "FAILED", "CANCELLED");
    // Matches every entity of the item class; used both to clear items before a test and to read
    // their names back.
    private static final Query ITEMS = new Query().clas(ExampleTool.ITEM_CLASS);

    @TempDir
    static Path dir;

    // Shared by all tests and by the restarted context in the Order(8) test.
    static WrsStub stub;
    static WrsData data;
    // Appenders on the root logger when startStandIn ran; cleanUp leaves these attached and
    // detaches only the WRSLogAppenders added later.
    static Set<Appender<?>> appendersBefore = new HashSet<>();
    // Set by the Order(1) test from settings.json; every helper query filters on it, so all later
    // tests fail if registration failed.
    static String toolId;

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private Tool tool;

    @Autowired
    private Scheduler scheduler;

    @LocalServerPort
    private int port;

    @DynamicPropertySource
    static void pidFile(DynamicPropertyRegistry registry) {
        // The supplier is read when the context starts, after JUnit has filled the static temp
        // directory.
        registry.add("spring.pid.file", () -> dir.resolve("tool.pid").toString());
    }

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port 0 lets the stub take a free port; stub.url() carries it into registrations and
        // remotes.
        stub = WrsStub.start(0, null);
        data = new WrsData(stub);
        // Taken before any test, so cleanUp can tell the tool's own appenders from those the
        // logging setup attached.
        root().iteratorForAppenders().forEachRemaining(appendersBefore::add);
    }

    @AfterAll
    static void cleanUp() throws Exception {
        // Deleted even when the unregister test failed first, so no settings.json is left for a
        // later start in this directory to read.
        Files.deleteIfExists(SETTINGS);
        // each ToolController (this context's, the restarted one's) hangs a WRSLogAppender on the root logger
        List<Appender<?>> added = new ArrayList<>();
        root().iteratorForAppenders().forEachRemaining(a -> {
            // Only WRSLogAppenders missing from the earlier snapshot are detached; appenders
            // present before the tests stay.
            if (a instanceof WRSLogAppender && !appendersBefore.contains(a)) {
                added.add(a);
            }
        });
        added.forEach(a -> root().detachAppender((Appender) a)); // raw: the root takes Appender<ILoggingEvent>
        stub.stop();
    }

    @Test
    @Order(0)
    void registerFailsAndLeavesNoSettingsWhenWrsRefusesToStoreTheTool() throws Exception {
        // A schema remote of its own edits the stub's wrstools namespace directly; the override
        // returns -1 so createSchema does not poll for reindex progress.
        SchemaServiceRemote schema = new SchemaServiceRemote(stub.url(), "admin", "admin") {
            @Override
            public int getSchemaReindexProgress(String namespace) {
                return -1; // nothing to wait for: the stand-in holds no index
            }
        };
        schema.setApplicationToken(WrsData.TOKEN);
        Namespace wrstools = schema.getNamespace("wrstools");
        // Copied first so the finally block can put the Tool class back with setClasses after
        // removeIf drops it.
        Set<MetaClass> classes = new LinkedHashSet<>(wrstools.getClasses());
        wrstools.getClasses().removeIf(c -> "wrstools:Tool".equals(c.getName()));
        // Storing the namespace without wrstools:Tool makes the stub refuse the tool entity that
        // registration stores.
        schema.createSchema(wrstools, 1, 0, true);
        try {
            // The refused store must surface as a 500 and leave no settings.json behind.
            ResponseEntity<String> refused = rest.postForEntity("/register.json", registration("tool"), String.class);
            assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
            assertThat(SETTINGS).doesNotExist();
        } finally {
            // Restored in finally so the following ordered tests find wrstools:Tool even when an
            // assertion above failed.
            wrstools.setClasses(classes);
            schema.createSchema(wrstools, 1, 0, true);
        }
    }

    @Test
    @Order(1)
    void registerChecksTheLoginWritesSettingsAndStoresToolAndConfig() throws Exception {
        // The wrong password is base64-encoded exactly like the right one, so the login itself is
        // what fails: 500, no settings.json, and nothing in wrstools.
        ResponseEntity<String> refused = rest.postForEntity("/register.json", registration("not-the-password"), String.class);
        assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(SETTINGS).doesNotExist();
        assertThat(data.find("wrstools", new Query())).isEmpty();

        assertThat(rest.postForEntity("/register.json", registration("tool"), String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        // settings.json is read back to learn the toolId the application generated; later tests
        // use it.
        JsonNode settings = new ObjectMapper().readTree(SETTINGS.toFile());
        toolId = settings.get("toolId").asText();
        assertThat(settings.get("wrsUrl").asText()).isEqualTo(stub.url());
        assertThat(settings.get("toolUser").asText()).isEqualTo("tool");
        // The password is kept in the same base64 form the registration body sent, not as plain
        // text.
        assertThat(settings.get("toolPassword").asText()).isEqualTo(encode("tool"));

        List<MetaDomain> tools = data.find("wrstools", new Query().clas("wrstools:Tool").eq("wrstools:toolId", toolId));
        assertThat(tools).hasSize(1);
        assertThat(tools.get(0).getStringProperty("wrstools:toolName")).isEqualTo("example-tool");
        assertThat(tools.get(0).getStringProperty("wrstools:version")).isEqualTo("1.0.0");
        // toolUrl holds the random port the registration body sent.
        assertThat(tools.get(0).getStringProperty("wrstools:toolUrl")).isEqualTo("http://localhost:" + port);
        Map<String, String> values = new HashMap<>();
        Map<String, String> humanNames = new HashMap<>();
        for (MetaDomain config : data.find("wrstools", new Query().clas("wrstools:ToolConfig").eq("wrstools:toolId", toolId))) {
            values.put(config.getStringProperty("wrstools:propertyName"), config.getStringProperty("wrstools:propertyValue"));
            humanNames.put(config.getStringProperty("wrstools:propertyName"), config.getStringProperty("wrstools:humanName"));
        }
        // oep.url is stored as an empty string, and example.count as the text "3".
        assertThat(values).isEqualTo(Map.of("example.prefix", "item", "example.count", "3", "oep.url", ""));
        assertThat(humanNames).isEqualTo(Map.of("example.prefix", "Item name prefix", "example.count", "Number of items",
                "oep.url", "OEP list page"));
    }

    @Test
    @Order(2)
    void healthIsUpAfterRegistrationDownWhenTheLoginIsRefusedAndLogsInAnewAfterAuth3() {
        // tickets issued now are expired at once: every later check meets AUTH_3 and logs in again
        stub.setTicketLifetimeSeconds(0);
        // Saved so the finally block can put back the login the later tests need, even when an
        // assertion fails.
        String password = tool.getPassword();
        try {
            assertThat(health().path("status").asText()).isEqualTo("UP");
            // Changing the password on the injected Tool bean changes the login the next health
            // check uses, which the stub then refuses.
            tool.setPassword("not-the-password");
            JsonNode down = health();
            assertThat(down.path("status").asText()).isEqualTo("DOWN");
            assertThat(down.at("/details/error").asText()).contains("Wrong user name or password");
            // UP again after restoring shows the check logs in anew instead of staying DOWN.
            tool.setPassword(password);
            assertThat(health().path("status").asText()).isEqualTo("UP");
        } finally {
            tool.setPassword(password);
            // 1800 seconds again, so tickets in the later tests do not expire at once.
            stub.setTicketLifetimeSeconds(1800);
        }
        assertThat(health().path("status").asText()).isEqualTo("UP");
    }

    @Test
    @Order(3)
    void runTakesTheStoredConfigWritesItemsLogsAndExecutionAndListsTheRunWhileItRuns() {
        // Cleared so itemNames shows only what this run writes.
        data.delete("example", ITEMS);
        // With these three values, example.prefix "${example.base}-a" resolves to "run-a" and the
        // "enc:"-prefixed base64 of "2" gives a count of 2, so the run writes run-a-1 and run-a-2.
        setConfig("example.base", "run");
        setConfig("example.prefix", "${example.base}-a");
        setConfig("example.count", "enc:" + encode("2"));
        // URIs of earlier executions, so finishedRun ignores them.
        Set<String> before = executionUris();

        // /run.json answers before the command finishes; the run is then found by polling.
        assertThat(rest.postForEntity("/run.json?commands=example_write", null, String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        // runIds lists runs still going; the first non-empty answer gives this run's id.
        String runId = await(this::runIds, ids -> !ids.isEmpty()).get(0);
        MetaDomain execution = finishedRun(before, "example_write");
        // The execution record's URI equals the id runIds reported.
        assertThat(execution.getUri()).isEqualTo(runId);
        assertThat(execution.getStringProperty("wrstools:status")).isEqualTo("SUCCESS");
        assertThat(execution.getStringProperty("wrstools:progress")).isEqualTo("100");
        assertThat(execution.getStringProperty("wrstools:toolName")).isEqualTo("example-tool");
        assertThat(execution.getProperty("wrstools:startDate")).isNotNull();
        assertThat(execution.getProperty("wrstools:endDate")).isNotNull();
        // Once final, the run drops out of runIds.
        assertThat(await(this::runIds, List::isEmpty)).doesNotContain(runId);

        assertThat(itemNames()).containsExactly("run-a-1", "run-a-2");
        // Polls the run's wrslog records until both message beginnings appear.
        List<MetaDomain> logs = awaitLogs(runId, "Execution context: ExampleTool example.prefix=run-a",
                "Wrote 2 example:Item entities to the store example");
        // At least one log record must carry this tool's id, INFO level and the run's command
        // list.
        assertThat(logs).anyMatch(l -> toolId.equals(l.getStringProperty("wrslog:toolId"))
                && "INFO".equals(l.getStringProperty("wrslog:level"))
                && List.of("example_write").equals(l.getMultiStringProperty("wrslog:commands")));
    }

    @Test
    @Order(4)
    void aRunWithABadValueFailsAndAnUnknownCommandFailsNamingIt(CapturedOutput output) {
        // A count that is not a number makes example_write fail, and the parse error's text lands
        // in the log's exception field.
        setConfig("example.count", "many");
        Set<String> before = executionUris();
        rest.postForEntity("/run.json?commands=example_write", null, String.class);
        MetaDomain execution = finishedRun(before, "example_write");
        assertThat(execution.getStringProperty("wrstools:status")).isEqualTo("FAILED");
        assertThat(awaitLogs(execution.getUri(), "Unexpected error occurred"))
                .anyMatch(l -> String.valueOf(l.getStringProperty("wrslog:exception")).contains("For input string: \"many\""));
        // A numeric count again before the following runs of example_write.
        setConfig("example.count", "3");

        // An unknown command is still answered with 200; the failure shows only in the captured
        // console output.
        assertThat(rest.postForEntity("/run.json?commands=nope", null, String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        await(output::getOut, out -> out.contains("Command nope doesn't exist"));
    }

    @Test
    @Order(5)
    void aMacroRunsItsCommandsInOrder() {
        data.delete("example", ITEMS);
        // Three old items are stored straight into the stub for the macro to remove.
        for (String name : List.of("old-1", "old-2", "old-3")) {
            data.register("example", item(name));
        }
        setConfig("example.prefix", "new");
        setConfig("example.count", "2");
        Set<String> before = executionUris();

        // example_refresh removes every item and then writes example.count new ones, leaving new-1
        // and new-2.
        rest.postForEntity("/run.json?commands=example_refresh", null, String.class);
        MetaDomain execution = finishedRun(before, "example_refresh");
        assertThat(execution.getStringProperty("wrstools:status")).isEqualTo("SUCCESS");
        // the old items went first, then the new ones were written
        assertThat(itemNames()).containsExactly("new-1", "new-2");
        List<MetaDomain> logs = awaitLogs(execution.getUri(), "Removed 3 records from example:Item", "Wrote 2 example:Item");
        // wrslog:sequence orders the records: the first removal log must come before the first
        // write log.
        assertThat(sequenceOf(logs, "Removed 3 records")).isLessThan(sequenceOf(logs, "Wrote 2 example:Item"));
    }

    @Test
    @Order(6)
    void storeRemoveByMetaTypeRemovesOnlyThatMetaclass() {
        data.delete("example", ITEMS);
        // A kmeta:Resource in the same namespace must survive the removal of example:Item records.
        data.register("example", item("a"), item("b"),
                entity("kmeta:Resource", "kmeta_Resource_keep", "kmeta:ResourcePath", "/keep.txt"));
        Set<String> before = executionUris();

        // The command name goes in as a URI variable, so RestTemplate encodes it into the query
        // string.
        rest.postForEntity("/run.json?commands={c}", null, String.class, "store_remove_mt_example:Item");
        MetaDomain execution = finishedRun(before, "store_remove_mt_example:Item");
        assertThat(execution.getStringProperty("wrstools:status")).isEqualTo("SUCCESS");
        // Exactly the kmeta entity remains, showing both items went.
        assertThat(data.find("example", new Query())).extracting(MetaDomain::getUri).containsExactly("kmeta_Resource_keep");
        awaitLogs(execution.getUri(), "Removed 2 records from example:Item");
    }

    @Test
    @Order(6)
    void aFinishedRunWrsRefusedIsSentOnceWrsTakesItAgain(CapturedOutput output) {
        // Kept to restore in finally, so later tests use the tool's own remote again.
        DataServiceRemote remote = tool.getDataServiceRemote();
        // Refuses every store into wrstools, where execution records live, while item writes still
        // reach the stub.
        DataServiceRemote refusesExecutions = new DataServiceRemote(stub.url(), "tool", "tool") {
            @Override
            public void registerEntities(String ns, Collection<MetaDomain> entities, boolean refresh) throws WhereoilException {
                if ("wrstools".equals(ns)) {
                    throw new WhereoilException("DATA_1", "refused");
                }
                super.registerEntities(ns, entities, refresh);
            }
        };
        refusesExecutions.setApplicationToken(WrsData.TOKEN);
        Set<String> before = executionUris();
        try {
            // From here the run's execution record cannot be stored and is kept for resending.
            tool.setDataServiceRemote(refusesExecutions);
            rest.postForEntity("/run.json?commands=example_write", null, String.class);
            // the push loop's resend of the parked execution is refused as well
            await(output::getOut, out -> out.contains("in finished state"));
            // a pass with no data service meets a NullPointerException and the loop goes on
            tool.setDataServiceRemote(null);
            await(output::getOut, out -> out.contains("NullPointerException"));
        } finally {
            // Restoring the working remote lets the loop send the kept execution, which
            // finishedRun then finds with status SUCCESS.
            tool.setDataServiceRemote(remote);
        }
        assertThat(finishedRun(before, "example_write").getStringProperty("wrstools:status")).isEqualTo("SUCCESS");
    }

    @Test
    @Order(7)
    void scheduleFiresOnTheCronStoresTheScheduleListsTheCalendarAndRefusesBadInput() throws Exception {
        Set<String> before = executionUris();
        // Six fields with seconds first: "* * * * * ?" fires every second.
        assertThat(schedule("* * * * * ?", "example_write").getStatusCode()).isEqualTo(HttpStatus.OK);
        List<MetaDomain> schedules = schedules();
        assertThat(schedules).hasSize(1);
        assertThat(schedules.get(0).getStringProperty("wrstools:cron")).isEqualTo("* * * * * ?");
        assertThat(schedules.get(0).getMultiStringProperty("wrstools:commands")).containsExactly("example_write");
        // Exactly one trigger in this context's scheduler, named wrsTestScheduler by the class
        // properties.
        assertThat(triggers(scheduler)).hasSize(1);
        // Quartz runs the command within a second or so
        assertThat(finishedRun(before, "example_write").getStringProperty("wrstools:status")).isIn("SUCCESS", "CANCELLED");

        // Unscheduling by the stored schedule's URI must remove both the record and the trigger.
        ResponseEntity<String> unscheduled = rest.exchange("/unschedule/{uri}.json", HttpMethod.DELETE, null, String.class,
                schedules.get(0).getUri());
        assertThat(unscheduled.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(schedules()).isEmpty();
        assertThat(triggers(scheduler)).isEmpty();

        // Both a cron that does not parse and a schedule with no commands give 500 and store
        // nothing.
        assertThat(schedule("every second", "example_write").getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(schedule("0 0 12 * * ?").getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(schedules()).isEmpty();
        assertThat(triggers(scheduler)).isEmpty();

        // A daily noon schedule that stays stored for the restart and unregister tests.
        assertThat(schedule("0 0 12 * * ?", "example_write").getStatusCode()).isEqualTo(HttpStatus.OK);
        // Each calendar entry maps a command name to a fire time in offset date-time text.
        List<Map<String, String>> calendar = rest.exchange("/calendar.json", HttpMethod.GET, null,
                new ParameterizedTypeReference<List<Map<String, String>>>() { }).getBody();
        // noon on each of the next 15 days
        assertThat(calendar).hasSize(15);
        List<ZonedDateTime> times = calendar.stream()
                .peek(fire -> assertThat(fire.keySet()).containsExactly("example_write"))
                .map(fire -> OffsetDateTime.parse(fire.get("example_write")).atZoneSameInstant(ZoneId.systemDefault()))
                .collect(Collectors.toList());
        // Converted to the local zone, each fire is at 12:00, in order, one per date.
        assertThat(times).allMatch(t -> t.getHour() == 12 && t.getMinute() == 0).isSorted()
                .extracting(ZonedDateTime::toLocalDate).doesNotHaveDuplicates();
    }

    @Test
    @Order(7)
    void theCalendarReadsTheCronAsQuartzDoes() {
        // Quartz counts weekdays from Sunday = 1: this is noon on Mondays
        assertThat(schedule("0 0 12 ? * 2", "example_refresh").getStatusCode()).isEqualTo(HttpStatus.OK);
        try {
            List<Map<String, String>> calendar = rest.exchange("/calendar.json", HttpMethod.GET, null,
                    new ParameterizedTypeReference<List<Map<String, String>>>() { }).getBody();
            // A daily schedule yields 15 entries, so the calendar spans about 15 days, which hold
            // 2 or 3 Mondays.
            assertThat(calendar.stream().filter(fire -> fire.containsKey("example_refresh"))
                    .map(fire -> OffsetDateTime.parse(fire.get("example_refresh")).atZoneSameInstant(ZoneId.systemDefault()))
                    .map(ZonedDateTime::getDayOfWeek)).hasSizeBetween(2, 3).containsOnly(DayOfWeek.MONDAY);
        } finally {
            // Removed in finally so the Order(8) test finds only the noon schedule.
            schedules().stream().filter(s -> "0 0 12 ? * 2".equals(s.getStringProperty("wrstools:cron")))
                    .forEach(s -> rest.delete("/unschedule/{uri}.json", s.getUri()));
        }
    }

    @Test
    @Order(8)
    void aRestartWithSettingsJsonReadsItAndSchedulesTheStoredSchedulesAgain() throws Exception {
        // Left by the Order(1) registration, so the restart has settings to read.
        assertThat(SETTINGS).exists();
        // A second context in the same JVM; port 0, its own scheduler name and its own pid file
        // keep it from clashing with the test context.
        ConfigurableApplicationContext restarted = new SpringApplicationBuilder(ExampleToolApplication.class)
                .properties("spring.config.name=" + ExampleTool.CONFIG_NAME, "server.port=0",
                        "spring.quartz.scheduler-name=restartedScheduler", "spring.pid.file=" + dir.resolve("restarted.pid"))
                .run();
        try {
            Tool restartedTool = restarted.getBean(Tool.class);
            // Id, URL and password come from settings.json; the password reads back as plain
            // "tool".
            assertThat(restartedTool.getId()).isEqualTo(toolId);
            assertThat(restartedTool.getServicesUrl()).isEqualTo(stub.url());
            assertThat(restartedTool.getPassword()).isEqualTo("tool");
            Scheduler restartedScheduler = restarted.getBean(Scheduler.class);
            List<TriggerKey> keys = triggers(restartedScheduler);
            assertThat(keys).hasSize(1);
            // The single stored schedule, the daily noon one, is scheduled again in the new
            // context.
            assertThat(((CronTrigger) restartedScheduler.getTrigger(keys.get(0))).getCronExpression()).isEqualTo("0 0 12 * * ?");
        } finally {
            // Closed in finally so its server and scheduler stop even when an assertion fails.
            restarted.close();
        }
    }

    @Test
    @Order(9)
    void unregisterRemovesTheSchedulesAndSettingsJsonAndResetsTheTool() throws Exception {
        // The noon schedule from the Order(7) test.
        assertThat(schedules()).hasSize(1);
        assertThat(rest.exchange("/unregister.json", HttpMethod.DELETE, null, String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(SETTINGS).doesNotExist();
        assertThat(schedules()).isEmpty();
        assertThat(triggers(scheduler)).isEmpty();
        // After the reset, health reports UNREGISTERED as before any registration.
        assertThat(health().path("status").asText()).isEqualTo("UNREGISTERED");
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static Logger root() {
        // The logback Logger cast gives the appender iteration and detach that the SLF4J interface
        // lacks.
        return (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
    }

    // Base64 of the UTF-8 bytes: the form the registration body and the "enc:" config values use.
    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, String> registration(String password) {
        return Map.of("wrsUrl", stub.url(), "toolToken", WrsData.TOKEN, "toolUser", "tool",
                "toolPassword", encode(password), "toolUrl", "http://localhost:" + port);
    }

    private JsonNode health() {
        // path() yields missing nodes instead of null, so callers' asText gives empty text when
        // the tool component is absent.
        return rest.getForObject("/actuator/health", JsonNode.class).path("components").path("tool");
    }

    private List<String> runIds() {
        // The type reference keeps List<String> as the body type instead of a raw list.
        return rest.exchange("/runIds.json", HttpMethod.GET, null, new ParameterizedTypeReference<List<String>>() { }).getBody();
    }

    private ResponseEntity<String> schedule(String cron, String... commands) {
        // Sent as a JSON body with commands as an array; with no commands the array is empty.
        return rest.postForEntity("/schedule.json", Map.of("commands", commands, "cron", cron), String.class);
    }

    private List<MetaDomain> schedules() {
        return data.find("wrstools", new Query().clas("wrstools:ToolSchedule").eq("wrstools:toolId", toolId));
    }

    private static List<TriggerKey> triggers(Scheduler scheduler) throws Exception {
        // Trigger keys of every group, copied into a list so callers can count and index them.
        return new ArrayList<>(scheduler.getTriggerKeys(GroupMatcher.anyTriggerGroup()));
    }

    /** Stores a value as the tool's ToolConfig record of that property (WRS users edit these). */
    private void setConfig(String property, String value) {
        // Reuses the tool's existing record of the property if there is one, else builds a new
        // record whose URI comes from the property name; registering it then stores the value.
        MetaDomain config = data.find("wrstools", new Query().clas("wrstools:ToolConfig")
                        .eq("wrstools:toolId", toolId).eq("wrstools:propertyName", property))
                .stream().findFirst()
                .orElseGet(() -> entity("wrstools:ToolConfig", new RdfUriBuilder("wrstools:ToolConfig", property).getUri(),
                        "wrstools:toolId", toolId, "wrstools:propertyName", property));
        config.setProperty("wrstools:propertyValue", value);
        data.register("wrstools", config);
    }

    private static MetaDomain item(String name) {
        // The URI is derived from the class and the name, so a repeated name gives the same URI.
        return entity(ExampleTool.ITEM_CLASS, new RdfUriBuilder(ExampleTool.ITEM_CLASS, name).getUri(), "example:name", name);
    }

    private List<String> itemNames() {
        // Sorted so containsExactly does not depend on the order the stub returns entities in.
        return data.find("example", ITEMS).stream().map(i -> i.getStringProperty("example:name")).sorted()
                .collect(Collectors.toList());
    }

    private Set<String> executionUris() {
        // URIs of all execution records in the stub, whichever tool wrote them.
        return data.find("wrstools", new Query().clas("wrstools:CommandExecution")).stream().map(MetaDomain::getUri)
                .collect(Collectors.toSet());
    }

    /** The record of the first run of these commands started after before was taken, once it is final. */
    private MetaDomain finishedRun(Set<String> before, String... commands) {
        // The command list must match in order; await polls until some record passes all three
        // filters.
        return await(() -> data.find("wrstools", new Query().clas("wrstools:CommandExecution").eq("wrstools:toolId", toolId))
                        .stream()
                        .filter(e -> !before.contains(e.getUri()))
                        .filter(e -> List.of(commands).equals(e.getMultiStringProperty("wrstools:commands")))
                        .filter(e -> FINAL_STATES.contains(e.getStringProperty("wrstools:status")))
                        .findFirst(),
                Optional::isPresent).get();
    }

    /** The run's wrslog:Log records, once there is one for each of the message beginnings. */
    private List<MetaDomain> awaitLogs(String runId, String... messageStarts) {
        // Polls until every message beginning has a matching record; String.valueOf turns a
        // missing message into "null" instead of throwing.
        return await(() -> data.find("wrslog", new Query().clas("wrslog:Log").eq("wrslog:runId", runId)),
                logs -> List.of(messageStarts).stream().allMatch(m -> logs.stream()
                        .anyMatch(l -> String.valueOf(l.getStringProperty("wrslog:message")).startsWith(m))));
    }

    private static long sequenceOf(List<MetaDomain> logs, String messageStart) {
        // The smallest sequence number among the logs starting with messageStart; get() throws
        // when none match.
        return logs.stream().filter(l -> l.getStringProperty("wrslog:message").startsWith(messageStart))
                .map(l -> Long.parseLong(l.getStringProperty("wrslog:sequence"))).min(Comparator.naturalOrder()).get();
    }
}
