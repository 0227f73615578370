package example.tool;

import com.ralrono.rest.webtool.AbstractConsoleToolApplication;
import com.ralrono.rest.webtool.tool.Tool;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnNotWebApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;

/**
 * The example tool from the command line, without a web server: "-example_write" runs that
 * command (no command prints the usage list). rs, token, rs.user, rs.password (Base64-encoded) and
 * the property values (example.prefix, example.count) come from the Spring environment: system
 * properties (-Drs=...), environment variables (RS, RS_USER, ...) or example-tool.properties.
 */
@SpringBootApplication(scanBasePackages = "com.ralrono", exclude = {DataSourceAutoConfiguration.class})
// The web application's scan of example.tool finds this class too: it must stay out of a web context.
@ConditionalOnNotWebApplication
public class ExampleConsoleToolApplication extends AbstractConsoleToolApplication {

    public static void main(String[] args) {
        SpringApplication application = new SpringApplication(ExampleConsoleToolApplication.class);
        application.setWebApplicationType(WebApplicationType.NONE);
        application.setDefaultProperties(Map.of("spring.config.name", ExampleTool.CONFIG_NAME));
        application.run(args);
    }

    @Override
    protected Tool getTool() {
        return new ExampleTool();
    }
}
