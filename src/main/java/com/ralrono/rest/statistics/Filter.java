/*
 * Mutable query filter for statistics with fluent setters. Sort field and direction default to
 * timestamp descending, while the date range, user and file path start as null.
 */
package com.ralrono.rest.statistics;

import java.util.Date;

public class Filter {

    /**
     * Constant names are lower-case, so valueOf and name-based binding expect lower-case text such
     * as "timestamp".
     */
    public enum Sort {
        username,
        file,
        timestamp
    }

    public enum Dir {
        asc,
        desc
    }

    private Date from;
    private Date to;
    private String user;
    private String filePath;
    private Sort sortBy = Sort.timestamp;
    private Dir sorDirection = Dir.desc;

    public Date getFrom() { return from; }

    /**
     * Each setter returns this so calls chain, e.g. new Filter().setUser(u).setSortBy(Sort.file).
     */
    public Filter setFrom(Date from) {
        this.from = from;
        return this;
    }

    public Date getTo() {
        return to;
    }

    public Filter setTo(Date to) {
        this.to = to;
        return this;
    }

    public String getUser() {
        return user;
    }

    public Filter setUser(String user) {
        this.user = user;
        return this;
    }

    public String getFilePath() {
        return filePath;
    }

    public Filter setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    public Sort getSortBy() {
        return sortBy;
    }

    public Filter setSortBy(Sort sortBy) {
        this.sortBy = sortBy;
        return this;
    }

    public Dir getSorDirection() {
        return sorDirection;
    }

    public Filter setSorDirection(Dir sorDirection) {
        this.sorDirection = sorDirection;
        return this;
    }

}
