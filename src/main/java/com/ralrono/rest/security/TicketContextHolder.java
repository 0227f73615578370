/*
 * Keeps one ticket string per thread, and clear removes it so a pooled thread does not carry it
 * into later work.
 */
package com.ralrono.rest.security;

public class TicketContextHolder {

    private static final ThreadLocal<String> TICKET = new ThreadLocal<String>();

    public static void setTicket(String ticket) {
        TICKET.set(ticket);
    }

    public static String getTicket() {
        return TICKET.get();
    }

    public static void clear() {
        TICKET.remove();
    }

}
