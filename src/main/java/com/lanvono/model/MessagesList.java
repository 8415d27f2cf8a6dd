/*
 * Wraps a JSON list of Message objects under the property "messages", named by the accessors;
 * unknown properties are ignored.
 */
package com.lanvono.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MessagesList {

	private List<Message> messagesList;

	public List<Message> getMessages() {

		return messagesList;
	}

	public void setMessages(List<Message> messages) {

		messagesList = messages;

	}
}
