/*
 * Base Spring Boot configuration for the web-run tool. It scans components under the base package,
 * turns off data-source auto-configuration and enables scheduling. It makes the custom JSON mapper
 * the primary ObjectMapper and leaves the Tool bean, which ToolController receives, to subclasses.
 */
package com.ralrono.rest.webtool;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralrono.rest.utils.json.RalronoJsonMapper;
import com.ralrono.rest.webtool.tool.Tool;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Primary;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication(exclude = {DataSourceAutoConfiguration.class})
@ComponentScan(basePackages = "com.ralrono")
@EnableScheduling
public abstract class AbstractToolApplication {

    @Primary
    @Bean
    protected ObjectMapper objectMapper() {
        return new RalronoJsonMapper();
    }

    @Bean
    protected abstract Tool getTool();

}
