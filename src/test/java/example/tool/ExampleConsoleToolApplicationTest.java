package example.tool;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console tool run as a user runs it, in its own JVM (it ends with System.exit) and in a
 * temporary working directory (job A8).
 */
class ExampleConsoleToolApplicationTest {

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

    /** @return the output of a run that ended by itself */
    private String run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ExampleConsoleToolApplication.class.getName()));
        command.addAll(List.of(args));
        Path output = dir.resolve("output.txt");
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(output.toFile());
        builder.environment().keySet().removeAll(List.of("RS", "TOKEN", "RS_USER", "RS_PASSWORD"));
        Process process = builder.start();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        assertThat(process.isAlive()).as("the console tool ends by itself").isFalse();
        return Files.readString(output);
    }
}
