/*
 * Runs CommandLineToolHelper.run against tools whose commands are defined in this class. It checks
 * the error for an unknown command name, and how a required encrypted property is read from a
 * ToolConfig record and set on the command's field. It also checks how a run ends when one of its
 * commands is busy in another run. The tests expect each run to leave a wrstools:CommandExecution
 * record, and states reads their statuses back by tool id, so each test that reads states gives
 * its tool its own id. Every test destroys its tool in a finally block, so a failing assertion
 * still releases it.
 */
package com.ralrono.rest.webtool.tool;

import static example.tool.WrsData.entity;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.google.common.util.concurrent.Uninterruptibles;
import com.ralrono.dataservice.query.Query;
import com.ralrono.rest.WrsTestBase;
import com.ralrono.rest.data.DataServiceRemote;
import com.ralrono.rest.webtool.tool.annotation.PropertyDefinition;
import com.ralrono.tool.log.Reporter;
import com.ralrono.tool.log.impl.LogReporter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.tool.ExampleTool;
import example.tool.WrsData;

/**
 * CommandLineToolHelper.run, the way ToolController and the Quartz job call it: the unknown
 * command it names (also after a macro), and the values of required and encrypted properties
 * taken from the ToolConfig records in the WRS stand-in (job A4).
 */
class CommandLineToolHelperTest extends WrsTestBase {

    /**
     * Shared by all tests and built once, in connect, from the wrs server inherited from
     * WrsTestBase; states relies on it, so connect must run first.
     */
    static WrsData data;

    @BeforeAll
    static void connect() throws Exception {
        data = new WrsData(wrs);
    }

    @Test
    void anUnknownCommandAfterAMacroIsNamed() {
        ExampleTool tool = new ExampleTool();
        try {
            // example_refresh expands to two commands: the unknown name is still the second one given
            assertThatThrownBy(() -> CommandLineToolHelper.run(tool, new String[] {"example_refresh", "nope", "example_write"},
                    (DataServiceRemote) null)).hasMessage("Command nope doesn't exist");
        } finally {
            // In finally, so the tool is destroyed even when the expected exception is not thrown.
            tool.destroy();
        }
    }

    @Test
    void aRequiredEncryptedValueIsDecodedAndItsAbsenceFailsTheRun() {
        SecretTool tool = new SecretTool();
        try {
            // This id links the ToolConfig record registered below, and the CommandExecution
            // records that states looks up, to this tool.
            tool.setId("wrstools_Tool_secret");
            DataServiceRemote remote = new DataServiceRemote(wrs.url(), "tool", "tool");
            remote.setApplicationToken(WrsData.TOKEN);
            tool.setDataServiceRemote(remote);
            // The value is stored Base64-encoded because the property is declared encrypted; the
            // run is expected to decode it before it sets SecretCommand's field.
            data.register("wrstools", entity("wrstools:ToolConfig", "wrstools_ToolConfig_secret", "wrstools:toolId", tool.getId(),
                    "wrstools:propertyName", "secret.value",
                    "wrstools:propertyValue", Base64.getEncoder().encodeToString("s3cret".getBytes(StandardCharsets.UTF_8))));

            // First run: the required value is present, so execute copies it into tool.seen and
            // the run ends in SUCCESS.
            CommandLineToolHelper.run(tool, new String[] {"secret"}, remote);
            assertThat(tool.seen).isEqualTo("s3cret");
            assertThat(states(tool)).containsExactly("SUCCESS");

            // Deleting every ToolConfig record of this tool leaves the required property with no
            // value.
            data.delete("wrstools", new Query().clas("wrstools:ToolConfig").eq("wrstools:toolId", tool.getId()));
            // Reset, so a null after the second run shows that execute was not reached, rather
            // than being left over from the first run.
            tool.seen = null;
            CommandLineToolHelper.run(tool, new String[] {"secret"}, remote);
            assertThat(tool.seen).isNull();
            // The first run's SUCCESS record is still there, so two records are expected; their
            // order is not asserted.
            assertThat(states(tool)).containsExactlyInAnyOrder("SUCCESS", "FAILED");
        } finally {
            tool.destroy();
        }
    }

    @Test
    void aRunCancelledBehindABusyCommandLeavesItsOtherCommandFree() throws Exception {
        SecretTool tool = new SecretTool();
        try {
            tool.setId("wrstools_Tool_held");
            tool.setDataServiceRemote(data.remote());
            // The first run, on its own thread, enters the held step, which blocks until release
            // is counted down.
            Thread first = new Thread(() -> CommandLineToolHelper.run(tool, new String[] {"held"}, data.remote()));
            first.start();
            // Waits until the held step has started, so the first run surely holds the command
            // when the second run asks for it.
            tool.holding.await();
            // This run names both held and free; the test expects it to end CANCELLED because held
            // is busy.
            CommandLineToolHelper.run(tool, new String[] {"held", "free"}, data.remote());
            // Lets the first run's step return, so that run can finish with SUCCESS before join.
            tool.release.countDown();
            first.join();
            // A run of free alone succeeds, which shows that the cancelled run did not keep free.
            CommandLineToolHelper.run(tool, new String[] {"free"}, data.remote());
            // The expected records are the first run's SUCCESS, the CANCELLED one and this last
            // SUCCESS.
            assertThat(states(tool)).containsExactlyInAnyOrder("SUCCESS", "CANCELLED", "SUCCESS");
        } finally {
            tool.destroy();
        }
    }

    @Test
    void aCommandReportsToTheReporterItIsGiven() {
        SecretTool tool = new SecretTool();
        try {
            List<String> infos = new ArrayList<>();
            // Calls the command's executeSync directly, without run, with a reporter that collects
            // info messages in a list.
            tool.getCommands().get("free").executeSync(new CommandProperties(), new LogReporter(getClass()) {
                @Override
                public void reportInfo(String message) {
                    infos.add(message);
                }
            }, new ExecutionContext("run"));
            // Only the step's own message is expected, so executeSync passes this reporter to the
            // command without adding info messages of its own.
            assertThat(infos).containsExactly("free ran");
        } finally {
            tool.destroy();
        }
    }

    /**
     * Maps every CommandExecution record of the tool to its wrstools:status, in the order find
     * returns them.
     */
    private static List<String> states(Tool tool) {
        return data.find("wrstools", new Query().clas("wrstools:CommandExecution").eq("wrstools:toolId", tool.getId()))
                .stream().map(e -> e.getStringProperty("wrstools:status")).collect(java.util.stream.Collectors.toList());
    }

    /** A tool whose one command needs an encrypted value. */
    static class SecretTool extends AbstractTool {
        /**
         * Volatile, so a value that execute writes on another thread is visible to the test
         * thread.
         */
        volatile String seen;
        /**
         * holding is counted down by the held step once it has started; release is awaited by that
         * same step, which makes it block until the test lets it go.
         */
        final CountDownLatch holding = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);

        @Override
        protected void defineCommands() {
            addCommand(() -> new SecretCommand(this));
            // Waits uninterruptibly, so an interrupt cannot end the held step before the test
            // counts release down.
            addCommand(() -> new StepCommand(this, "held", r -> {
                holding.countDown();
                Uninterruptibles.awaitUninterruptibly(release);
            }));
            addCommand(() -> new StepCommand(this, "free", r -> r.reportInfo("free ran")));
        }

        @Override
        public String getOntologyNamespace() {
            return "example";
        }

        @Override
        public boolean enableValidateNamespaces() {
            // Returning false makes runs of this tool skip the namespace check.
            return false;
        }
    }

    static class SecretCommand extends AbstractCommand<SecretTool> {
        /**
         * required makes a run fail when no ToolConfig value exists; encrypted means the stored
         * value is expected to be Base64 and is decoded before injection.
         */
        @PropertyDefinition(propertyName = "secret.value", required = true, encrypted = true)
        private String secret;

        SecretCommand(SecretTool tool) {
            super(tool);
        }

        @Override
        public String getName() {
            return "secret";
        }

        @Override
        public String getDescription() {
            return "Keeps the secret it was given";
        }

        @Override
        protected void execute(CommandProperties properties, Reporter reporter, ExecutionContext executionContext) {
            // Hands the injected value to the tool, where the test reads it.
            getTool().seen = secret;
        }
    }

    /** A command that takes its step, given the reporter it runs with. */
    static class StepCommand extends AbstractCommand<SecretTool> {
        private final String name;
        /**
         * The action execute performs; it receives the reporter the command was run with.
         */
        private final Consumer<Reporter> step;

        StepCommand(SecretTool tool, String name, Consumer<Reporter> step) {
            super(tool);
            this.name = name;
            this.step = step;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return "Takes its step";
        }

        @Override
        protected void execute(CommandProperties properties, Reporter reporter, ExecutionContext executionContext) {
            // Passing the reporter on is what lets the reporter test see the step's message.
            step.accept(reporter);
        }
    }
}
