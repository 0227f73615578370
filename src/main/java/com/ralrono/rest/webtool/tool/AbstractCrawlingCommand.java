/*
 * Ties a command to one metaclass name and appends that name to the id, so one command name used
 * with different metaclasses yields distinct ids and command definitions.
 */
package com.ralrono.rest.webtool.tool;

/**
 * Class representing abstract Whereoil metaclasses processing commands
 *
 */
public abstract class AbstractCrawlingCommand<T extends Tool> extends AbstractCommand<T> implements CrawlingCommand<T> {

    private final String metaclass;

    public AbstractCrawlingCommand(T tool, String metaclass) {
        super(tool);
        this.metaclass = metaclass;
    }

    @Override
    public String getMetaclass() {
        return metaclass;
    }

    @Override
    public String getId() {
        // Example: name crawl with metaclass Well gives the id crawl_Well.
        return super.getId() + "_" + metaclass;
    }

}
