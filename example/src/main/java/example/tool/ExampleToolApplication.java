package example.tool;

import com.ralrono.rest.webtool.AbstractToolApplication;
import com.ralrono.rest.webtool.tool.Tool;

import java.util.Map;

import org.springframework.boot.SpringApplication;

/**
 * The example tool as a web application: ToolController serves it (commands.json, config.json,
 * register.json, run.json, ...), /actuator/health shows its status, tool.pid is written at start.
 * Settings: example-tool.properties.
 */
public class ExampleToolApplication extends AbstractToolApplication {

    public static void main(String[] args) {
        SpringApplication application = new SpringApplication(ExampleToolApplication.class);
        application.setDefaultProperties(Map.of("spring.config.name", ExampleTool.CONFIG_NAME));
        application.run(args);
    }

    @Override
    protected Tool getTool() {
        return new ExampleTool();
    }
}
