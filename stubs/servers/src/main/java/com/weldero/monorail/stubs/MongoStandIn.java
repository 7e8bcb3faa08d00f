/*
 * Stand-in for a MongoDB server, used for runs and tests (not a real MongoDB): mongo-java-server's
 * in-memory backend on 127.0.0.1, with plain and TLS connections on the same port and SCRAM-SHA-1
 * for one configured user.
 *
 *   java [-Dmongo.keystore=stubs/target/mongo-keystore.p12] [-Dmongo.keystore.password=changeit]
 *        [-Dtruststore=<path>] [-Dmongo.user=<user> -Dmongo.password=<password>]
 *        com.weldero.monorail.stubs.MongoStandIn [port [user [password]]]
 *
 *   port                    args[0], default 27017
 *   user, password          args[1], args[2]; else -Dmongo.user, -Dmongo.password. The one user that
 *                           saslStart/saslContinue (SCRAM-SHA-1, database admin) accept; without them
 *                           every authentication fails. Connections that don't authenticate work anyway.
 *   -Dmongo.keystore        PKCS12 with the TLS key and certificate (default stubs/target/mongo-keystore.p12,
 *                           relative to the working directory); stubs/servers/mongo-cert.sh makes it,
 *                           and stubs/target/truststore.p12 beside it.
 *   -Dmongo.keystore.password  default changeit
 *   -Dtruststore            optional: (re)write a PKCS12 trust store (password changeit) holding the
 *                           certificate there, for clients' -Djavax.net.ssl.trustStore.
 *   -Dlog4j2.level=INFO     log4j2 without a configuration shows errors only; this also shows the
 *                           start-up line and authentications.
 */
package com.weldero.monorail.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.wire.MongoDatabaseHandler;
import de.bwaldvogel.mongo.wire.MongoExceptionHandler;
import de.bwaldvogel.mongo.wire.MongoWireMessageEncoder;
import de.bwaldvogel.mongo.wire.MongoWireProtocolHandler;
import de.bwaldvogel.mongo.wire.MongoWireReplyEncoder;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.ssl.OptionalSslHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

public final class MongoStandIn {

	private static final Logger LOG = LogManager.getLogger(MongoStandIn.class);

	private MongoStandIn() {
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		String user = args.length > 1 ? args[1] : System.getProperty("mongo.user");
		String password = args.length > 2 ? args[2] : System.getProperty("mongo.password");
		Path keystore = Path.of(System.getProperty("mongo.keystore", "stubs/target/mongo-keystore.p12"));
		char[] storePassword = System.getProperty("mongo.keystore.password", "changeit").toCharArray();
		if (!Files.isRegularFile(keystore))
			throw new IllegalStateException("No key store " + keystore.toAbsolutePath()
					+ "; run stubs/servers/mongo-cert.sh or set -Dmongo.keystore");

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keystore)) {
			keys.load(in, storePassword);
		}
		String alias = Collections.list(keys.aliases()).stream().filter(a -> isKeyEntry(keys, a)).findFirst()
				.orElseThrow(() -> new IllegalStateException("No private key in " + keystore));
		Certificate[] chain = keys.getCertificateChain(alias);
		SslContext ssl = SslContextBuilder.forServer((PrivateKey) keys.getKey(alias, storePassword),
				Arrays.copyOf(chain, chain.length, X509Certificate[].class)).build();

		String truststore = System.getProperty("truststore");
		if (truststore != null)
			writeTrustStore(Path.of(truststore), chain[0]);

		ScramBackend backend = new ScramBackend(user, password);
		EventLoopGroup boss = new NioEventLoopGroup(1);
		EventLoopGroup workers = new NioEventLoopGroup();
		ChannelGroup clients = new DefaultChannelGroup("mongo-stand-in", workers.next());
		// The pipeline of mongo-java-server's MongoServer, with an OptionalSslHandler first: it looks
		// at the first bytes of a connection and puts an SslHandler in its place for a TLS client
		// hello, or just removes itself for plain MongoDB wire messages.
		Channel server = new ServerBootstrap().group(boss, workers).channel(NioServerSocketChannel.class)
				.option(ChannelOption.SO_BACKLOG, 100).childOption(ChannelOption.TCP_NODELAY, true)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						ch.pipeline().addLast(new OptionalSslHandler(ssl), new MongoWireReplyEncoder(),
								new MongoWireMessageEncoder(), new MongoWireProtocolHandler(),
								new MongoDatabaseHandler(backend, clients), new MongoExceptionHandler());
					}
				}).bind("127.0.0.1", port).syncUninterruptibly().channel();

		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			server.close().awaitUninterruptibly();
			clients.close().awaitUninterruptibly();
			backend.close();
			boss.shutdownGracefully();
			workers.shutdownGracefully();
		}, "mongo-stand-in-shutdown"));
		LOG.info("MongoDB stand-in listening on {} (plain and TLS), user {}, key store {}", server.localAddress(),
				user, keystore.toAbsolutePath());
		server.closeFuture().syncUninterruptibly();
	}

	private static boolean isKeyEntry(KeyStore keys, String alias) {
		try {
			return keys.isKeyEntry(alias);
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	private static void writeTrustStore(Path path, Certificate certificate) throws Exception {
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("mongo-stand-in", certificate);
		if (path.toAbsolutePath().getParent() != null)
			Files.createDirectories(path.toAbsolutePath().getParent());
		try (OutputStream out = Files.newOutputStream(path)) {
			trust.store(out, "changeit".toCharArray());
		}
		LOG.info("Trust store written to {}", path.toAbsolutePath());
	}

	/**
	 * Memory backend that also answers saslStart/saslContinue with SCRAM-SHA-1 (RFC 5802; MongoDB feeds
	 * hex(MD5(user + ":mongo:" + password)) to PBKDF2) for one user of database admin, and hello.
	 */
	static final class ScramBackend extends MemoryBackend {

		private static final String MECHANISM = "SCRAM-SHA-1";
		private static final int ITERATIONS = 10000;
		private static final SecureRandom RANDOM = new SecureRandom();

		/** gs2: client's GS2 header; verified: client proof checked, only the closing step left. */
		private record Conversation(String gs2, String clientFirstBare, String serverFirst, String nonce,
				boolean verified) {
		}

		private final String user;
		/**
		 * The salt is drawn again on every start and the salted password is derived from it,
		 * whereas mongod keeps a user's salt and iteration count stored with the user, so they
		 * stay the same across restarts.
		 */
		private final byte[] salt = random(16);
		private final byte[] saltedPassword;
		private final Map<Channel, Conversation> conversations = new ConcurrentHashMap<>();

		ScramBackend(String user, String password) {
			this.user = user;
			this.saltedPassword = user == null || password == null ? null : saltedPassword(user, password, salt);
		}

		@Override
		public Document handleCommand(Channel channel, String db, String command, Document query) {
			switch (command) {
			case "saslStart":
				return saslStart(channel, db, query);
			case "saslContinue":
				return saslContinue(channel, query);
			case "hello": {
				// mongod's hello answer carries isWritablePrimary in place of the ismaster field
				// of its isMaster answer; here every field of the backend's isMaster reply stays
				// and isWritablePrimary is added beside them.
				Document reply = super.handleCommand(channel, db, "isMaster", query);
				reply.put("isWritablePrimary", Boolean.TRUE);
				return reply;
			}
			default:
				Document reply = super.handleCommand(channel, db, command, query);
				if (command.equalsIgnoreCase("isMaster") && user != null
						&& ("admin." + user).equals(query.get("saslSupportedMechs")))
					reply.put("saslSupportedMechs", List.of(MECHANISM));
				return reply;
			}
		}

		@Override
		public void handleClose(Channel channel) {
			conversations.remove(channel);
			super.handleClose(channel);
		}

		private Document saslStart(Channel channel, String db, Document query) {
			conversations.remove(channel);
			String first = payload(query);
			int headerEnd = first.indexOf(',', first.indexOf(',') + 1) + 1;
			if (!MECHANISM.equals(query.get("mechanism")) || !"admin".equals(db) || saltedPassword == null
					|| headerEnd <= 0)
				return authenticationFailed("saslStart with mechanism " + query.get("mechanism") + " on " + db);
			String bare = first.substring(headerEnd);
			Map<String, String> attributes = attributes(bare);
			String name = attributes.getOrDefault("n", "").replace("=2C", ",").replace("=3D", "=");
			if (!user.equals(name) || attributes.get("r") == null)
				return authenticationFailed("unknown user " + name);
			String nonce = attributes.get("r") + Base64.getEncoder().encodeToString(random(18));
			String serverFirst = "r=" + nonce + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
			conversations.put(channel, new Conversation(first.substring(0, headerEnd), bare, serverFirst, nonce, false));
			return reply(false, serverFirst);
		}

		private Document saslContinue(Channel channel, Document query) {
			Conversation conversation = conversations.remove(channel);
			if (conversation == null)
				return authenticationFailed("saslContinue without saslStart");
			if (conversation.verified())
				return reply(true, "");
			String clientFinal = payload(query);
			int proofAt = clientFinal.lastIndexOf(",p=");
			if (proofAt < 0)
				return authenticationFailed("client final message without proof");
			String withoutProof = clientFinal.substring(0, proofAt);
			Map<String, String> attributes = attributes(withoutProof);
			String channelBinding = Base64.getEncoder()
					.encodeToString(conversation.gs2().getBytes(StandardCharsets.UTF_8));
			if (!conversation.nonce().equals(attributes.get("r")) || !channelBinding.equals(attributes.get("c")))
				return authenticationFailed("nonce or channel binding mismatch");
			String authMessage = conversation.clientFirstBare() + "," + conversation.serverFirst() + "," + withoutProof;
			byte[] clientKey = hmac(saltedPassword, "Client Key");
			byte[] clientSignature = hmac(sha1(clientKey), authMessage);
			byte[] expectedProof = new byte[clientKey.length];
			for (int i = 0; i < clientKey.length; i++)
				expectedProof[i] = (byte) (clientKey[i] ^ clientSignature[i]);
			byte[] proof;
			try {
				proof = Base64.getDecoder().decode(clientFinal.substring(proofAt + 3));
			} catch (IllegalArgumentException e) {
				return authenticationFailed("client proof is not Base64");
			}
			if (!MessageDigest.isEqual(expectedProof, proof))
				return authenticationFailed("wrong password for user " + user);
			LOG.info("User {} authenticated on {}", user, channel.remoteAddress());
			conversations.put(channel, new Conversation(null, null, null, null, true));
			// Like mongod, the server signature goes out with done:false; the driver's empty reply ends it.
			byte[] serverSignature = hmac(hmac(saltedPassword, "Server Key"), authMessage);
			return reply(false, "v=" + Base64.getEncoder().encodeToString(serverSignature));
		}

		private static Document reply(boolean done, String payload) {
			Document reply = new Document("conversationId", 1);
			reply.put("done", done);
			reply.put("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8)));
			reply.put("ok", 1.0);
			return reply;
		}

		/**
		 * A reply, not a MongoServerError: mongo-java-server turns thrown errors into replies only for
		 * OP_MSG, while the driver authenticates with OP_QUERY, where a throw closes the connection.
		 */
		private static Document authenticationFailed(String why) {
			LOG.warn("Authentication failed: {}", why);
			Document reply = new Document("ok", 0.0);
			reply.put("errmsg", "Authentication failed.");
			reply.put("code", 18);
			reply.put("codeName", "AuthenticationFailed");
			return reply;
		}

		private static String payload(Document query) {
			Object payload = query.get("payload");
			byte[] bytes = payload instanceof BinData bin ? bin.getData()
					: payload instanceof byte[] raw ? raw : new byte[0];
			return new String(bytes, StandardCharsets.UTF_8);
		}

		/** SCRAM attributes "k=v,k=v"; values may hold '=' (Base64), never ','. */
		private static Map<String, String> attributes(String message) {
			Map<String, String> attributes = new HashMap<>();
			for (String part : message.split(",")) {
				int eq = part.indexOf('=');
				if (eq > 0)
					attributes.putIfAbsent(part.substring(0, eq), part.substring(eq + 1));
			}
			return attributes;
		}

		private static byte[] saltedPassword(String user, String password, byte[] salt) {
			try {
				byte[] md5 = MessageDigest.getInstance("MD5")
						.digest((user + ":mongo:" + password).getBytes(StandardCharsets.UTF_8));
				PBEKeySpec spec = new PBEKeySpec(HexFormat.of().formatHex(md5).toCharArray(), salt, ITERATIONS, 160);
				return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		private static byte[] hmac(byte[] key, String text) {
			try {
				Mac mac = Mac.getInstance("HmacSHA1");
				mac.init(new SecretKeySpec(key, "HmacSHA1"));
				return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		private static byte[] sha1(byte[] bytes) {
			try {
				return MessageDigest.getInstance("SHA-1").digest(bytes);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		private static byte[] random(int length) {
			byte[] bytes = new byte[length];
			RANDOM.nextBytes(bytes);
			return bytes;
		}
	}
}
