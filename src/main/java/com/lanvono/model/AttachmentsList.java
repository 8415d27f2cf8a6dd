/*
 * Wraps a JSON list of Attachment objects under the property "attachments", named by the
 * accessors; unknown properties are skipped.
 */
package com.lanvono.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AttachmentsList {

	private List<Attachment> attachmentList;

	public List<Attachment> getAttachments() {

		return attachmentList;
	}

	public void setAttachments(List<Attachment> attachments) {

		attachmentList = attachments;
	}

}
