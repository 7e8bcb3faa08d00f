package com.weldero.monorail.util;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;

/** Issue 5 tests' access to the stand-ins: the MongoDB stand-in, option lists and the tools' log. */
public final class I5 {

	public static final MongoClient MONGO = new MongoClient("127.0.0.1", 27017);

	private I5() {
	}

	/** A fresh Mongo database of this issue. */
	public static MongoDatabase db(String name) {
		MongoDatabase db = MONGO.getDatabase(name);
		db.drop();
		return db;
	}

	public static String[] mongo(String db) {
		return new String[] { "-mh", "localhost", "-mp", "27017", "-md", db, "-mu", "monorail", "-mpw", "monorail" };
	}

	public static String[] args(String[]... parts) {
		return Arrays.stream(parts).flatMap(Stream::of).toArray(String[]::new);
	}

	/** What the tools logged (message text only) while action ran. */
	public static String logged(Runnable action) {
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		StringWriter out = new StringWriter();
		WriterAppender app = WriterAppender.createAppender(PatternLayout.newBuilder().withPattern("%msg%n").build(), null, out, "i5", false, true);
		app.start();
		ctx.getConfiguration().getRootLogger().addAppender(app, null, null);
		ctx.updateLoggers();
		try {
			action.run();
		} finally {
			ctx.getConfiguration().getRootLogger().removeAppender("i5");
			ctx.updateLoggers();
			app.stop();
		}
		return out.toString();
	}
}
