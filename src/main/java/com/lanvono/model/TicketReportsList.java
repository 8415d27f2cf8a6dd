/*
 * Wraps a JSON list of TicketReport objects under the property "ticketReports", named by the
 * accessors; unknown properties are skipped.
 */
package com.lanvono.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TicketReportsList {

	private List<TicketReport> ticketReportsList;

	public List<TicketReport> getTicketReports() {

		return ticketReportsList;
	}

	public void setTicketReports(List<TicketReport> ticketReports) {

		ticketReportsList = ticketReports;
	}

}
