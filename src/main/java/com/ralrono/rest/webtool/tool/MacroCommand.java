/*
 * Groups other commands of the same tool under one name and description. The children are stored
 * as suppliers rather than instances, and every call to getCommands invokes each supplier again.
 */
package com.ralrono.rest.webtool.tool;

import com.ralrono.tool.log.Reporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class MacroCommand<T extends Tool> extends AbstractCommand<T>{
    
    private String name;
    private String description;
    
    
    private List<Supplier<AbstractCommand<T>>> commands = new ArrayList<>();

    public MacroCommand(T tool, String name, String description) {
        super(tool);
        this.name = name;
        this.description = description;
    }
    
    
    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }
    
    public void addCommand(Supplier<AbstractCommand<T>> command){ 
        commands.add(command);
    }
    
    /**
     * Appends the suppliers in argument order and returns this macro, so calls can be chained onto
     * the constructor.
     */
    public MacroCommand<T> addCommands(Supplier<AbstractCommand<T>>... listOfCommands){ 
        Collections.addAll(commands, listOfCommands);
        return this;
    }
    
    /**
     * Runs every stored supplier on each call, in insertion order. Whether the returned commands
     * are new objects depends on the suppliers.
     */
    public List<AbstractCommand<T>> getCommands(){ 
        return commands.stream().map(Supplier::get).collect(Collectors.toList());
    }

    @Override
    protected void execute(CommandProperties properties, Reporter reporter, ExecutionContext executionContext) throws Exception {

    }
    
}
