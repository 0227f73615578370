package com.ralrono.rest.webtool.tool;

import static example.tool.WrsData.entity;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ralrono.dataservice.query.Query;
import com.ralrono.rest.WrsTestBase;
import com.ralrono.rest.data.DataServiceRemote;
import com.ralrono.rest.webtool.tool.annotation.PropertyDefinition;
import com.ralrono.tool.log.Reporter;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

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
            tool.destroy();
        }
    }

    @Test
    void aRequiredEncryptedValueIsDecodedAndItsAbsenceFailsTheRun() {
        SecretTool tool = new SecretTool();
        try {
            tool.setId("wrstools_Tool_secret");
            DataServiceRemote remote = new DataServiceRemote(wrs.url(), "tool", "tool");
            remote.setApplicationToken(WrsData.TOKEN);
            tool.setDataServiceRemote(remote);
            data.register("wrstools", entity("wrstools:ToolConfig", "wrstools_ToolConfig_secret", "wrstools:toolId", tool.getId(),
                    "wrstools:propertyName", "secret.value",
                    "wrstools:propertyValue", Base64.getEncoder().encodeToString("s3cret".getBytes(StandardCharsets.UTF_8))));

            CommandLineToolHelper.run(tool, new String[] {"secret"}, remote);
            assertThat(tool.seen).isEqualTo("s3cret");
            assertThat(states(tool)).containsExactly("SUCCESS");

            data.delete("wrstools", new Query().clas("wrstools:ToolConfig").eq("wrstools:toolId", tool.getId()));
            tool.seen = null;
            CommandLineToolHelper.run(tool, new String[] {"secret"}, remote);
            assertThat(tool.seen).isNull();
            assertThat(states(tool)).containsExactlyInAnyOrder("SUCCESS", "FAILED");
        } finally {
            tool.destroy();
        }
    }

    private static List<String> states(Tool tool) {
        return data.find("wrstools", new Query().clas("wrstools:CommandExecution").eq("wrstools:toolId", tool.getId()))
                .stream().map(e -> e.getStringProperty("wrstools:status")).collect(java.util.stream.Collectors.toList());
    }

    /** A tool whose one command needs an encrypted value. */
    static class SecretTool extends AbstractTool {
        volatile String seen;

        @Override
        protected void defineCommands() {
            addCommand(() -> new SecretCommand(this));
        }

        @Override
        public String getOntologyNamespace() {
            return "example";
        }

        @Override
        public boolean enableValidateNamespaces() {
            return false;
        }
    }

    static class SecretCommand extends AbstractCommand<SecretTool> {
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
            getTool().seen = secret;
        }
    }
}
