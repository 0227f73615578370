/*
 * Launches ExampleConsoleToolApplication in a child JVM that uses the test's java executable and
 * class path, with a temporary directory as its working directory. Standard output and error go
 * together into one file, which is returned once the process has ended by itself. The cases check
 * the usage list, the error for a missing rs setting, and a full command run against a WrsStub set
 * up through -D properties. Afterwards the stub's stored items and CommandExecution record are
 * read back.
 */
package example.tool;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.ralrono.dataservice.query.Query;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.wrs.WrsStub;

/**
 * The console tool run as a user runs it, in its own JVM (it ends with System.exit) and in a
 * temporary working directory (job A8), the last one against the WRS stand-in.
 */
class ExampleConsoleToolApplicationTest {

    /**
     * An instance field, so each test gets its own directory and output file.
     */
    @TempDir
    Path dir;

    @Test
    void withoutACommandItPrintsTheUsageList() throws Exception {
        assertThat(run()).contains("Usage: -command1",
                " -example_write", "Write example.count example:Item entities named after example.prefix",
                " -store_remove_mt_example:Item", "Remove records from the store by metatype name - example:Item",
                " -example_refresh", "Remove every example:Item, then write new ones");
    }

    @Test
    void withACommandButNoRsItReportsTheMissingRs() throws Exception {
        assertThat(run("-example_write")).contains("rs parameter was not found");
    }

    @Test
    void aCommandRunsAgainstTheStandInWithTheSettingsGivenAsSystemProperties() throws Exception {
        // Port 0 lets the system choose a free port, which url() reports.
        WrsStub stub = WrsStub.start(0, null);
        try {
            // The password is passed Base64-encoded, the same form the encrypted ToolConfig value
            // has in CommandLineToolHelperTest.
            String output = run(List.of("-Drs=" + stub.url(), "-Dtoken=" + WrsData.TOKEN, "-Drs.user=tool",
                            "-Drs.password=" + Base64.getEncoder().encodeToString("tool".getBytes(StandardCharsets.UTF_8)),
                            "-Dexample.prefix=console", "-Dexample.count=2"),
                    "-example_write");
            assertThat(output).contains("Status: SUCCESS");
            // A new WrsData on the same stub reads what the child process wrote.
            WrsData data = new WrsData(stub);
            assertThat(data.find("example", new Query().clas(ExampleTool.ITEM_CLASS)))
                    .extracting(i -> i.getStringProperty("example:name")).containsExactlyInAnyOrder("console-1", "console-2");
            // Exactly one CommandExecution record is expected, because this stub started fresh for
            // this test.
            assertThat(data.find("wrstools", new Query().clas("wrstools:CommandExecution")))
                    .extracting(e -> e.getStringProperty("wrstools:status"), e -> e.getMultiStringProperty("wrstools:commands"))
                    .containsExactly(tuple("SUCCESS", List.of("example_write")));
        } finally {
            stub.stop();
        }
    }

    private String run(String... args) throws Exception {
        return run(List.of(), args);
    }

    /** @return the output of a run that ended by itself */
    private String run(List<String> javaOptions, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dtest.console.level=INFO"));
        // JVM options must come before the main class name; everything after it reaches the tool
        // as program arguments.
        command.addAll(javaOptions);
        command.add(ExampleConsoleToolApplication.class.getName());
        command.addAll(List.of(args));
        Path output = dir.resolve("output.txt");
        // The working directory is the temp dir, so any files the tool writes relative to it stay
        // there; error output is merged into the same file.
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(output.toFile());
        // Removing these inherited variables keeps a developer's own settings from supplying rs to
        // the child, which the missing-rs case depends on.
        builder.environment().keySet().removeAll(List.of("RS", "TOKEN", "RS_USER", "RS_PASSWORD"));
        Process process = builder.start();
        // After 60 seconds the process is killed, and the next assertion then fails the test.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        assertThat(process.isAlive()).as("the console tool ends by itself").isFalse();
        // The file is read only after the process has ended, so it holds all of the output.
        return Files.readString(output);
    }
}
