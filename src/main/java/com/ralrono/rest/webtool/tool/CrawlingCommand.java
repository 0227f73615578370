package com.ralrono.rest.webtool.tool;

/**
 * Interface which is parent for all commands which work with crawl-configs. To create your own command for crawling, extend this interface.
 * 
 */
public interface CrawlingCommand<T extends Tool> extends Command<T> {

    /**
     * Return meta class of crawled data (ex. wrslayout:Company)
     */
    public String getMetaclass();

}
