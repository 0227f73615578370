/*
 * Reports whether the configured tool can authenticate against the remote services, for Spring
 * Boot health checks. The `health` method signs in on the first call and keeps the ticket in a
 * field. Later calls validate that ticket and sign in again only when validation fails with code
 * AUTH_3. A blank services URL skips all remote calls and yields a custom UNREGISTERED status.
 */
package com.ralrono.rest.webtool;

import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.security.AuthenticationServiceRemote;
import com.ralrono.rest.security.TicketContextHolder;
import com.ralrono.rest.webtool.tool.Tool;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.actuate.health.Status;
import org.springframework.stereotype.Component;

@Component
@Endpoint(id = "tool")
public class ToolHealthIndicator implements HealthIndicator {

  private final Tool tool;
  /**
   * Ticket shared across health checks: null until the first successful login, then reused so that
   * later checks validate rather than sign in again.
   */
  private String ticket;

  @Autowired
  public ToolHealthIndicator(Tool tool) {
    this.tool = tool;
  }

  @Override
  public Health health() {
    if (StringUtils.isNotBlank(tool.getServicesUrl())) {
      // A fresh remote client is built on every check from the current URL and application token,
      // so changed tool values take effect on the next call.
      AuthenticationServiceRemote authenticationService = new AuthenticationServiceRemote(tool.getServicesUrl());
      authenticationService.setApplicationToken(tool.getApplicationToken());
      try {
        if (StringUtils.isNotBlank(ticket)) {
          try {
            // `validateTicket` takes no argument, so the cached ticket is put into the holder just
            // before it is called.
            TicketContextHolder.setTicket(ticket);
            authenticationService.validateTicket();
          } catch (WhereoilException whe) {
            // Only code AUTH_3 leads to a new login with the configured credentials. Any other
            // code, or a failing login, goes to the outer catch and is reported as DOWN.
            if ("AUTH_3".equals(whe.getCode())) {
              ticket = authenticationService.login(tool.getUsername(), tool.getPassword());
            } else {
              throw whe;
            }
          } finally {
            // Clears the holder after success, re-login or rethrow alike, so the ticket does not
            // stay in this thread's context.
            TicketContextHolder.clear();
          }
        } else {
          ticket = authenticationService.login(tool.getUsername(), tool.getPassword());
        }
      } catch (WhereoilException whe) {
        return Health.down(whe).withDetail("message", "WRS is not reachable or credentials are invalid.").build();
      }

      return Health.up().build();
    }
    // Reached when the URL is null, empty or whitespace-only.
    return Health.status(new Status("UNREGISTERED", "The connector is not configured (it cannot connect to WRS without it)")).build();
  }

}
