/*
 * Starts the example tool's Spring Boot application on a random port under its own config name,
 * without registering it, and checks its HTTP endpoints: the command list, the config properties
 * with their human names, the health component reporting UNREGISTERED, and the pid file. A static
 * temp directory supplies the pid file path through a dynamic property. A BeforeAll hook clears
 * ApplicationPidFileWriter's once-per-JVM flag before this class's context starts, so the last
 * test can read a pid file this start wrote.
 */
package example.tool;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.ApplicationPidFileWriter;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** The example web tool on a random port, before any registration (jobs A2, A3, A9, A15). */
@SpringBootTest(classes = ExampleToolApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.config.name=" + ExampleTool.CONFIG_NAME)
class ExampleToolApplicationTest {

    /**
     * Static so the static property supplier and the BeforeAll-time setup can both reach it; JUnit
     * fills it before any test of the class runs.
     */
    @TempDir
    static Path dir;

    @Autowired
    private TestRestTemplate rest;

    /**
     * ApplicationPidFileWriter writes once per JVM: a tool context another test class started
     * first (ExampleToolWrsTest) has used that once already.
     */
    @BeforeAll
    static void letThisStartWriteThePidFileAgain() {
        // Without this, a context that another class started earlier in the same JVM leaves the
        // writer marked as done, and theStartWritesToolPid finds no file.
        PidFileWriterReset.resetWritten();
    }

    @DynamicPropertySource
    static void pidFile(DynamicPropertyRegistry registry) {
        // PidRecorder writes tool.pid in the working directory unless spring.pid.file moves it
        registry.add("spring.pid.file", () -> dir.resolve("tool.pid").toString());
    }

    @Test
    void commandsListsTheFourCommandsWithTheirDescriptions() {
        // isEqualTo on the whole map fails on any missing, extra or renamed command, and on any
        // changed description.
        assertThat(rest.getForObject("/commands.json", Map.class)).isEqualTo(Map.of(
                "example_write", "Write example.count example:Item entities named after example.prefix",
                "store_remove_mt_example:Item", "Remove records from the store by metatype name - example:Item",
                "example_refresh", "Remove every example:Item, then write new ones",
                "oep_example:JournalPost", "Crawl the OEP journal at oep.url into example:JournalPost entities"));
    }

    @Test
    void configListsTheToolAndCommandPropertiesWithTheirHumanNames() {
        Map<String, String> humanNames = new HashMap<>();
        // Each element of the returned array is an object with propertyName and humanName; a
        // repeated propertyName would keep only its last humanName.
        rest.getForObject("/config.json", JsonNode.class)
                .forEach(p -> humanNames.put(p.get("propertyName").asText(), p.get("humanName").asText()));
        assertThat(humanNames).isEqualTo(Map.of("example.prefix", "Item name prefix", "example.count", "Number of items",
                "oep.url", "OEP list page"));
    }

    @Test
    void healthShowsTheToolUnregistered() {
        JsonNode health = rest.getForObject("/actuator/health", JsonNode.class);
        // at() follows a JSON pointer; a missing path yields a missing node whose text is empty,
        // so the assertion fails instead of throwing.
        assertThat(health.at("/components/tool/status").asText()).isEqualTo("UNREGISTERED");
    }

    /**
     * Subclassing gives access to the static reset() that ApplicationPidFileWriter keeps to its
     * own hierarchy.
     */
    private static final class PidFileWriterReset extends ApplicationPidFileWriter {
        static void resetWritten() {
            reset();
        }
    }

    @Test
    void theStartWritesToolPid() throws Exception {
        // The application runs inside the test JVM, so the file must hold exactly this process's
        // pid as decimal text, with no trailing newline.
        assertThat(Files.readString(dir.resolve("tool.pid"))).isEqualTo(String.valueOf(ProcessHandle.current().pid()));
    }
}
