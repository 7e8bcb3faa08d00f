package com.weldero.monorail.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.jupiter.api.Test;

class MailingUtilTest {

	/** Each mail of the mailbox to (whose password is its address) as subject, sender and body, read back over IMAP (port 3143). */
	static List<List<String>> inbox(String to) throws Exception {
		Store store = Session.getInstance(new Properties()).getStore("imap");
		store.connect("127.0.0.1", 3143, to, to);
		try {
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_ONLY);
			List<List<String>> mails = new ArrayList<>();
			for (Message m : inbox.getMessages())
				mails.add(List.of(String.valueOf(m.getSubject()), m.getFrom()[0].toString(), m.getContent().toString().trim()));
			return mails;
		} finally {
			store.close();
		}
	}

	/** Sends through the SMTP stand-in (stubs/start, port 587). */
	@Test
	void sendsOneMail() throws Exception {
		// Without the optional -m, -su and -sp: an empty body, sent without a login. This send comes first, as the
		// tool's mail session is the JVM's default one.
		String plain = "i12-" + System.nanoTime() + "@localhost";
		MailingUtil.main(new String[] { "-sh", "127.0.0.1", "-s", "monorail@localhost", "-r", plain });
		assertEquals(List.of(List.of("null", "monorail@localhost", "")), inbox(plain));

		String to = "i12-" + System.nanoTime() + "@localhost";
		MailingUtil.main(new String[] { "-sh", "127.0.0.1", "-su", "monorail", "-sp", "monorail", "-s", "monorail@localhost",
				"-r", to, "-t", "i12 subject", "-m", "i12 body" });
		assertEquals(List.of(List.of("i12 subject", "monorail@localhost", "i12 body")), inbox(to));
	}
}
