package com.weldero.monorail.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.jupiter.api.Test;

class MailingUtilTest {

	/** Sends through the SMTP stand-in (stubs/start, port 587) and reads the mail back over its IMAP port 3143. */
	@Test
	void sendsOneMail() throws Exception {
		String to = "i12-" + System.nanoTime() + "@localhost";
		MailingUtil.main(new String[] { "-sh", "127.0.0.1", "-su", "monorail", "-sp", "monorail", "-s", "monorail@localhost",
				"-r", to, "-t", "i12 subject", "-m", "i12 body" });
		Store store = Session.getInstance(new Properties()).getStore("imap");
		store.connect("127.0.0.1", 3143, to, to);
		try {
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_ONLY);
			Message[] messages = inbox.getMessages();
			assertEquals(1, messages.length);
			assertEquals("i12 subject", messages[0].getSubject());
			assertEquals("monorail@localhost", messages[0].getFrom()[0].toString());
			assertEquals("i12 body", messages[0].getContent().toString().trim());
		} finally {
			store.close();
		}
	}
}
