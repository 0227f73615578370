/*
 * Runs a Spring Boot tool once as a console program. Arguments that start with a dash become
 * command names, which go to the command helper together with the Spring environment. If there is
 * no such argument, the tool's usage is printed. The JVM then exits.
 */
package com.ralrono.rest.webtool;

import com.ralrono.rest.webtool.tool.CommandLineToolHelper;
import com.ralrono.rest.webtool.tool.Tool;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

/**
 * An abstract class for a Spring Boot Application that can only be used in command-line
 */
public abstract class AbstractConsoleToolApplication implements CommandLineRunner {

    @Autowired
    private Environment env;

    @Bean
    protected abstract Tool getTool();

    @Override
    public void run(String... args) throws Exception {
        // Only dash-prefixed arguments count, and the dash is stripped: "-sync" becomes the
        // command "sync", while a bare "sync" is ignored.
        List<String> commands = new ArrayList<>();
        for (String arg : args) {
            if (arg.startsWith("-")) {
                commands.add(arg.substring(1));
            }
        }

        if (commands.isEmpty()) {
            CommandLineToolHelper.printUsage(getTool());
        } else {
            CommandLineToolHelper.run(getTool(), commands.toArray(new String[]{}), env);
        }

        // This line is reached only when the helper call returns without throwing, and the JVM
        // then ends with status 0.
        System.exit(0);
    }

}
