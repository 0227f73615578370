/*
 * Collects the parts of an email through chained calls, each returning the same builder, and
 * exposes them through getters for whatever sends or serializes the message. Every setX method has
 * a short alias x that only delegates to it. Recipients accumulate in three lists: the to, cc and
 * bcc overloads append to them, and setTo, setCc and setBcc replace them outright. Attachments
 * gather in their own list, which Jackson skips.
 */
package com.ralrono.rest.email;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Helper class which can be used to build email object with attachments.
 **/
public class EmailBuilder {
	/**
	 * Duplicates and null entries are kept as given, and nothing validates the addresses.
	 */
	protected List<String> sendTo = new ArrayList<>();
	protected List<String> cc = new ArrayList<>();
	protected List<String> bcc = new ArrayList<>();
	protected String subject;
	protected String message;
	protected String bounceAddress;
	protected String from;
	/**
	 * The message is plain text unless setHtml(true) is called.
	 */
	protected boolean html = false;
	/**
	 * Excluded from Jackson serialization, so a JSON form of the builder carries no attachment
	 * data.
	 */
	@JsonIgnore
	private List<EmailAttachment> attachments = new ArrayList<>();
	
	public EmailBuilder setBounceAddress(String bounceAddress) {
		this.bounceAddress = bounceAddress;
		return this;
	}
	
	public EmailBuilder bounceAddress(String bounceAddress) {
		return setBounceAddress(bounceAddress);
	}
	
	public EmailBuilder setSubject(String subject) {
		this.subject = subject;
		return this;
	}
	
	public EmailBuilder subject(String subject) {
		return setSubject(subject);
	}
	
	public EmailBuilder setMessage(String message) {
		this.message = message;
		return this;
	}
	
	public EmailBuilder message(String message) {
		return setMessage(message);
	}
	
	public List<EmailAttachment> getAttachments() {
		return attachments;
	}

	public boolean isHtml() {
		return html;
	}

	public EmailBuilder setHtml(boolean html) {
		this.html = html;
		return this;
	}
	
	public EmailBuilder html(boolean html) {
		return setHtml(html);
	}

	public String getFrom() {
		return from;
	}

	public EmailBuilder setFrom(String from) {
		this.from = from;
		return this;
	}
	
	public EmailBuilder from(String from) {
		return setFrom(from);
	}

	public EmailBuilder to(String email) {
		sendTo.add(email);
		return this;
	}
	
	/**
	 * A null array is ignored, but null elements inside it are appended, so to(a, b) adds a and
	 * then b in that order.
	 */
	public EmailBuilder to(String... emails) {
		if (emails != null) {
			sendTo.addAll(Arrays.asList(emails));
		}
		return this;
	}
	
	/**
	 * Unlike the varargs form, this does not check for a null collection, so ArrayList.addAll
	 * throws NullPointerException.
	 */
	public EmailBuilder to(Collection<String> emails) {
		sendTo.addAll(emails);
		return this;
	}
	
	public EmailBuilder cc(String email) {
		cc.add(email);
		return this;
	}
	
	public EmailBuilder cc(String... emails) {
		if (emails != null) {
			cc.addAll(Arrays.asList(emails));
		}
		return this;
	}
	
	public EmailBuilder cc(Collection<String> emails) {
		cc.addAll(emails);
		return this;
	}
	
	public EmailBuilder bcc(String email) {
		bcc.add(email);
		return this;
	}
	
	public EmailBuilder bcc(String... emails) {
		if (emails != null) {
			bcc.addAll(Arrays.asList(emails));
		}
		return this;
	}
	
	public EmailBuilder bcc(Collection<String> emails) {
		bcc.addAll(emails);
		return this;
	}
	
	public EmailBuilder addAttachment(EmailAttachment emailAttachment) {
		attachments.add(emailAttachment);
		return this;
	}
	
	/**
	 * Names the attachment after the file's last path segment, so /tmp/report.pdf becomes
	 * report.pdf.
	 */
	public EmailBuilder addAttachment(File file) {
		return addAttachment(new EmailAttachment(file.getName(), file));
	}

	public List<String> getTo() {
		return sendTo;
	}

	public List<String> getCc() {
		return cc;
	}

	public List<String> getBcc() {
		return bcc;
	}

	public String getSubject() {
		return subject;
	}

	public String getMessage() {
		return message;
	}

	public String getBounceAddress() {
		return bounceAddress;
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later to calls add into that list and
	 * an unmodifiable list makes them throw.
	 */
	public EmailBuilder setTo(List<String> to) {
		this.sendTo = to;
		return this;
	}

	public EmailBuilder setCc(List<String> cc) {
		this.cc = cc;
		return this;
	}

	public EmailBuilder setBcc(List<String> bcc) {
		this.bcc = bcc;
		return this;
	}
}
