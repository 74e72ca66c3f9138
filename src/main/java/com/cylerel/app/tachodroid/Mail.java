/*
 * Builds and sends one mail through JavaMail. The constructor takes the server and the login, and
 * the setters and addAttachment fill in the message. send then builds a session and a multipart
 * message, body text first and attachments after, and sends it. The object is its own
 * Authenticator, so the session gets the stored user and password from getPasswordAuthentication.
 * Attachments build up across calls and nothing here clears them, so a second send repeats them.
 */
package com.cylerel.app.tachodroid;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * One message sent through an SMTP server with login, optionally over SSL, with files attached.
 */
public class Mail extends Authenticator
{
	private final String host, port, user, password;
	private final boolean ssl;
	private String from;
	/**
	 * Starts empty, so send refuses until setTo supplies at least one address.
	 */
	private String[] to = new String[0];
	private String subject = "", body = "";
	private final List<MimeBodyPart> attachments = new ArrayList<MimeBodyPart>();

	public Mail(String host, String port, String user, String password, boolean ssl, String from)
	{
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.ssl = ssl;
		this.from = from;
	}

	public void setTo(String[] to)
	{
		this.to = to;
	}

	public void setFrom(String from)
	{
		this.from = from;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	public void addAttachment(String filename, String name) throws MessagingException
	{
		MimeBodyPart part = new MimeBodyPart();
		part.setDataHandler(new DataHandler(new FileDataSource(filename)));
		// The name is what the recipient sees as the file name; it is independent of the path the
		// data is read from.
		part.setFileName(name);
		attachments.add(part);
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication()
	{
		return new PasswordAuthentication(user, password);
	}

	/**
	 * @return false when there is no recipient, sender or subject; a server that refuses or cannot
	 *         be reached throws.
	 */
	public boolean send() throws MessagingException
	{
		// Checked before any session is built, so a refused message causes no network traffic.
		if (to.length == 0 || from == null || from.isEmpty() || subject.isEmpty())
			return false;

		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", port);
		props.put("mail.smtp.auth", "true");
		// Both timeouts are in milliseconds (10 s), so an unreachable or silent server ends in an
		// exception instead of a hang.
		props.put("mail.smtp.connectiontimeout", "10000");
		props.put("mail.smtp.timeout", "10000");
		if (ssl)
		{
			// With ssl set, the connection uses TLS from the start on the given port; otherwise it
			// is plain SMTP.
			props.put("mail.smtp.ssl.enable", "true");
		}

		MimeMessage msg = new MimeMessage(Session.getInstance(props, this));
		msg.setFrom(new InternetAddress(from));
		InternetAddress[] addresses = new InternetAddress[to.length];
		for (int i = 0; i < to.length; i++)
			addresses[i] = new InternetAddress(to[i].trim());
		msg.setRecipients(Message.RecipientType.TO, addresses);
		msg.setSubject(subject);

		Multipart multipart = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText(body);
		multipart.addBodyPart(text);
		for (MimeBodyPart part : attachments)
			multipart.addBodyPart(part);
		msg.setContent(multipart);

		// Transport.send connects with the session's properties and authenticator and throws
		// MessagingException when the server refuses, so reaching true means the message was
		// accepted.
		Transport.send(msg);
		return true;
	}
}
