/*
 * Stand-in for MS SQL Server: a small TDS 7.1 endpoint over an embedded H2 database (MSSQLServer
 * mode), written for the calls this app makes through jTDS 1.3.1: login (with an optional
 * pre-login), SQL batches from Statement, and the sp_prepare / sp_execute / sp_executesql
 * requests of PreparedStatement. At start it creates the phone-book schema (phonebook.sql);
 * rows come from its caller through exec(). Parameters come in as INTN and NVARCHAR, columns go
 * out as INT, BIT, NUMERIC (for @@IDENTITY) and NVARCHAR (DATETIME2 too, as text): what the
 * app's statements send and get back. Statements run as far as H2 accepts them; it is not a
 * SQL Server.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TdsServer {

	private static final AtomicInteger INSTANCES = new AtomicInteger();
	/** SQL_Latin1_General_CP1_CI_AS: LCID 0x0409, case-insensitive, sort id 52 (code page 1252). */
	private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
	/** Procedure ids of the RPC short form (jTDS sends these instead of names). */
	private static final String[] PROC_IDS = {null, "sp_cursor", "sp_cursoropen", "sp_cursorprepare",
			"sp_cursorexecute", "sp_cursorprepexec", "sp_cursorunprepare", "sp_cursorfetch", "sp_cursoroption",
			"sp_cursorclose", "sp_executesql", "sp_prepare", "sp_execute", "sp_prepexec", "sp_prepexecrpc",
			"sp_unprepare"};

	// Tokens and DONE status bits ([MS-TDS] 2.2.7).
	private static final int DONE = 0xFD, DONEPROC = 0xFE, DONEINPROC = 0xFF;
	private static final int DONE_MORE = 0x01, DONE_ERROR = 0x02, DONE_COUNT = 0x10, DONE_ATTN = 0x20;

	// How a column goes out in COLMETADATA and ROW.
	private static final int K_INT = 0, K_BIT = 1, K_DECIMAL = 2, K_TEXT = 3;

	private final String host;
	private final int requestedPort;
	private final String database;
	private final String user;
	private final String password;
	private final String h2Url;
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	private Connection admin;
	private ServerSocket serverSocket;

	public TdsServer(String host, int port, String database, String user, String password) {
		this.host = host;
		this.requestedPort = port;
		this.database = database;
		this.user = user;
		this.password = password;
		this.h2Url = "jdbc:h2:mem:tds" + INSTANCES.incrementAndGet()
				+ ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE";
	}

	/** Opens the database, creates the schema from phonebook.sql and starts listening. */
	public synchronized void start() throws IOException, SQLException {
		admin = DriverManager.getConnection(h2Url);
		load("phonebook.sql");
		serverSocket = new ServerSocket();
		serverSocket.bind(new InetSocketAddress(host, requestedPort));
		Thread accept = new Thread(this::acceptLoop, "TdsServer-accept");
		accept.setDaemon(true);
		accept.start();
	}

	/** Closes the port and every client connection; the in-memory database goes with them. */
	public synchronized void stop() {
		closeQuietly(serverSocket);
		for (Socket s : clients) closeQuietly(s);
		closeQuietly(admin);
	}

	/** The port it listens on (the free port picked when constructed with port 0). */
	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * Runs SQL statements (separated by ';' or by the next statement's keyword) on the database.
	 * Rows may carry their own ids (SET IDENTITY_INSERT is accepted and not needed); the identity
	 * columns then go on after the highest id.
	 */
	public synchronized void exec(String sql) throws SQLException {
		try (Statement st = admin.createStatement()) {
			for (String s : split(sql)) {
				if (!s.toUpperCase(Locale.ROOT).startsWith("SET IDENTITY_INSERT ")) st.execute(s);
			}
			List<String[]> identities = new ArrayList<>();
			try (ResultSet rs = st.executeQuery("SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
					+ " WHERE IS_IDENTITY = 'YES' AND TABLE_SCHEMA = 'PUBLIC'")) {
				while (rs.next()) identities.add(new String[]{rs.getString(1), rs.getString(2)});
			}
			for (String[] id : identities) {
				try (ResultSet rs = st.executeQuery("SELECT MAX(\"" + id[1] + "\") FROM \"" + id[0] + "\"")) {
					rs.next();
					st.execute("ALTER TABLE \"" + id[0] + "\" ALTER COLUMN \"" + id[1] + "\" RESTART WITH " + (rs.getLong(1) + 1));
				}
			}
		}
	}

	/** Runs a file of SQL statements, a resource on the classpath. */
	public void load(String sqlFile) throws IOException, SQLException {
		try (InputStream in = TdsServer.class.getResourceAsStream("/" + sqlFile)) {
			if (in == null) throw new IOException("No such resource: " + sqlFile);
			exec(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				Socket s = serverSocket.accept();
				s.setTcpNoDelay(true);
				clients.add(s);
				Thread t = new Thread(() -> new Session(s).run(), "TdsServer-session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private static void closeQuietly(AutoCloseable c) {
		try {
			if (c != null) c.close();
		} catch (Exception ignored) {
		}
	}

	// ---------------------------------------------------------------- one client connection

	private final class Session {
		private final Socket socket;
		private final Map<Integer, String[]> prepared = new HashMap<>();
		private Connection h2;
		private int packetSize = 4096;
		private int maxRows;
		private int nextHandle;

		Session(Socket socket) {
			this.socket = socket;
		}

		void run() {
			try (Socket s = socket) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				OutputStream out = s.getOutputStream();
				ByteArrayOutputStream payload = new ByteArrayOutputStream();
				int type;
				while ((type = readMessage(in, payload)) >= 0) {
					byte[] p = payload.toByteArray();
					payload.reset();
					Tds o = new Tds();
					if (type == 0x12) {
						preLogin(o);
					} else if (type == 0x10) {
						boolean ok = login(p, o);
						send(out, o, 4096);
						if (!ok) return;
						continue;
					} else if (h2 == null) {
						return;
					} else if (type == 0x01) {
						batch(new String(p, StandardCharsets.UTF_16LE), o);
					} else if (type == 0x03) {
						rpc(p, o);
					} else if (type == 0x06) {
						o.done(DONE, DONE_ATTN, 0, 0);
					} else {
						o.error(50000, 16, "TDS message type 0x" + Integer.toHexString(type) + " is not supported");
						o.done(DONE, DONE_ERROR, 0, 0);
					}
					send(out, o, packetSize);
				}
			} catch (IOException | RuntimeException e) {
				if (!socket.isClosed()) System.err.println("TdsServer: session ended: " + e);
			} finally {
				clients.remove(socket);
				closeQuietly(h2);
			}
		}

		/** Reads the packets of one message; returns its type, or -1 at the end of the stream. */
		private int readMessage(DataInputStream in, ByteArrayOutputStream payload) throws IOException {
			byte[] header = new byte[8];
			while (true) {
				int type = in.read();
				if (type < 0) return -1;
				in.readFully(header, 1, 7);
				byte[] data = new byte[(((header[2] & 0xFF) << 8) | (header[3] & 0xFF)) - 8];
				in.readFully(data);
				payload.write(data);
				if ((header[1] & 0x01) != 0) return type;
			}
		}

		/** Sends a reply as TDS packets of the given size (type 4, the last one marked EOM). */
		private void send(OutputStream out, Tds o, int size) throws IOException {
			byte[] data = o.toByteArray();
			int off = 0, packetId = 1;
			boolean last;
			do {
				int n = Math.min(size - 8, data.length - off);
				last = off + n >= data.length;
				out.write(new byte[]{0x04, (byte) (last ? 1 : 0), (byte) ((n + 8) >> 8), (byte) (n + 8), 0, 0,
						(byte) packetId++, 0});
				out.write(data, off, n);
				off += n;
			} while (!last);
			out.flush();
		}

		/** PRELOGIN reply: version 15.0.2000 and ENCRYPT_NOT_SUP (no TLS here). */
		private void preLogin(Tds o) {
			o.write(new byte[]{0x00, 0x00, 0x0B, 0x00, 0x06, 0x01, 0x00, 0x11, 0x00, 0x01, (byte) 0xFF,
					0x0F, 0x00, 0x07, (byte) 0xD0, 0x00, 0x00, 0x02}, 0, 18);
		}

		/** LOGIN7: checks user, password and database, then answers as SQL Server does. */
		private boolean login(byte[] p, Tds o) {
			String u = loginString(p, 40, false), pw = loginString(p, 44, true), db = loginString(p, 68, false);
			boolean integrated = (p[25] & 0x80) != 0;
			if (integrated || !user.equalsIgnoreCase(u) || !password.equals(pw)) {
				o.error(18456, 14, "Login failed for user '" + u + "'.");
			} else if (!db.isEmpty() && !db.equalsIgnoreCase(database)) {
				o.error(4060, 11, "Cannot open database \"" + db + "\" requested by the login. The login failed.");
			} else {
				try {
					h2 = DriverManager.getConnection(h2Url);
				} catch (SQLException e) {
					o.error(4060, 11, "Cannot open database \"" + database + "\": " + e.getMessage());
				}
			}
			if (h2 == null) {
				o.done(DONE, DONE_ERROR, 0, 0);
				return false;
			}
			int requested = u32(p, 8);
			packetSize = requested == 0 ? 4096 : Math.max(512, Math.min(32767, requested));
			o.envChange(1, database, "master");
			o.b(0xE3);
			o.s(3 + COLLATION.length);
			o.b(7);
			o.b(COLLATION.length);
			o.write(COLLATION, 0, COLLATION.length);
			o.b(0);
			o.envChange(2, "us_english", "");
			o.envChange(4, Integer.toString(packetSize), "4096");
			String product = "Microsoft SQL Server";
			o.b(0xAD);
			o.s(10 + 2 * product.length());
			o.b(1);
			o.write(new byte[]{0x71, 0x00, 0x00, 0x01}, 0, 4);
			o.bVarChar(product);
			o.write(new byte[]{15, 0, 0x07, (byte) 0xD0}, 0, 4);
			o.done(DONE, 0, 0, 0);
			return true;
		}

		/** A LOGIN7 string; the password's bytes are XOR 0xA5 with their nibbles swapped. */
		private String loginString(byte[] p, int at, boolean password) {
			int offset = u16(p, at), chars = u16(p, at + 2);
			byte[] b = Arrays.copyOfRange(p, offset, offset + chars * 2);
			for (int i = 0; password && i < b.length; i++) {
				int x = (b[i] ^ 0xA5) & 0xFF;
				b[i] = (byte) ((x << 4) | (x >>> 4));
			}
			return new String(b, StandardCharsets.UTF_16LE);
		}

		// ------------------------------------------------------------ SQL batch and RPC

		private void batch(String sql, Tds o) {
			List<String> statements = split(sql);
			if (statements.isEmpty()) o.done(DONE, 0, 0, 0);
			for (int i = 0; i < statements.size(); i++) {
				if (!run(statements.get(i), null, o, DONE, i < statements.size() - 1)) break;
			}
		}

		/** One or more RPC requests (separated by a batch flag byte): name or id, flags, parameters. */
		private void rpc(byte[] p, Tds o) {
			In in = new In(p);
			while (in.pos < p.length) {
				String proc;
				List<String> names = new ArrayList<>();
				List<Object> values = new ArrayList<>();
				try {
					int nameLength = in.u16();
					proc = nameLength == 0xFFFF ? PROC_IDS[in.u16()] : in.ucs2(nameLength);
					in.u16();
					while (in.pos < p.length && (p[in.pos] & 0xFF) != 0x80 && (p[in.pos] & 0xFF) != 0xFF) {
						names.add(in.ucs2(in.u8()));
						in.u8();
						values.add(in.value());
					}
				} catch (RuntimeException e) {
					o.error(8009, 16, "The RPC request could not be read: " + e.getMessage());
					o.done(DONE, DONE_ERROR, 0, 0);
					return;
				}
				if (in.pos < p.length) in.pos++;
				procedure(String.valueOf(proc), names, values, o, in.pos < p.length);
			}
		}

		private void procedure(String proc, List<String> names, List<Object> values, Tds o, boolean more) {
			Integer handle = null;
			boolean ok = false;
			switch (proc.toLowerCase(Locale.ROOT)) {
				case "sp_executesql":
					ok = execute((String) values.get(0), (String) values.get(1), names, values, 2, o);
					break;
				case "sp_prepare": // @handle OUTPUT, @params, @stmt, @options
					handle = ++nextHandle;
					prepared.put(handle, new String[]{(String) values.get(1), (String) values.get(2)});
					ok = true;
					break;
				case "sp_execute":
					String[] p = prepared.get(((Number) values.get(0)).intValue());
					if (p != null) {
						ok = execute(p[1], p[0], names, values, 1, o);
					} else {
						o.error(8179, 16, "Could not find prepared statement with handle " + values.get(0) + ".");
						o.done(DONEINPROC, DONE_ERROR | DONE_MORE, 0, 0);
					}
					break;
				default:
					o.error(2812, 16, "Could not find stored procedure '" + proc + "'.");
					o.done(DONEINPROC, DONE_ERROR | DONE_MORE, 0, 0);
			}
			o.b(0x79);
			o.i(ok ? 0 : -6);
			if (handle != null) { // RETURNVALUE: ordinal, name, status, user type, flags, INTN(4) value
				o.b(0xAC);
				o.s(0);
				o.bVarChar(names.get(0));
				o.b(1);
				o.i(0);
				o.write(new byte[]{0x26, 4, 4}, 0, 3);
				o.i(handle);
			}
			o.done(DONEPROC, more ? DONE_MORE : 0, 0xE0, 0);
		}

		/** Runs parameterized SQL; the values from index first on belong to the declared parameters. */
		private boolean execute(String sql, String declaration, List<String> names, List<Object> values, int first,
				Tds o) {
			List<String> declared = new ArrayList<>();
			for (String d : declaration == null ? new String[0] : declaration.trim().split("\\s*,\\s*(?=@)")) {
				if (!d.isEmpty()) declared.add(d.split("\\s+")[0].toLowerCase(Locale.ROOT));
			}
			Map<String, Object> params = new HashMap<>();
			for (int i = first; i < values.size(); i++) {
				boolean positional = names.get(i).isEmpty() && i - first < declared.size();
				params.put(positional ? declared.get(i - first) : names.get(i).toLowerCase(Locale.ROOT), values.get(i));
			}
			for (String statement : split(sql)) {
				if (!run(statement, params, o, DONEINPROC, true)) return false;
			}
			return true;
		}

		/** Runs one statement and writes its result set or row count; false after an error. */
		private boolean run(String sql, Map<String, Object> params, Tds o, int doneToken, boolean more) {
			int moreBit = more ? DONE_MORE : 0;
			String upper = sql.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
			String first = upper.split(" ")[0];
			try {
				if (first.equals("SET")) { // session options: these two are kept, the rest accepted as they are
					if (upper.startsWith("SET IMPLICIT_TRANSACTIONS ")) h2.setAutoCommit(upper.endsWith(" OFF"));
					if (upper.startsWith("SET ROWCOUNT ")) maxRows = Integer.parseInt(upper.substring(13).trim());
				} else if (upper.matches("IF @@TRANCOUNT ?> ?0 (COMMIT|ROLLBACK) TRAN(SACTION)?")) {
					if (!h2.getAutoCommit() && upper.contains("COMMIT")) h2.commit();
					if (!h2.getAutoCommit() && upper.contains("ROLLBACK")) h2.rollback();
				} else if (first.equals("USE")) {
					String db = sql.trim().substring(3).trim().replaceAll("^\\[|\\]$", "");
					if (!db.equalsIgnoreCase(database)) {
						throw new SQLException("Database '" + db + "' does not exist.", "08004", 911);
					}
					o.envChange(1, database, database);
				} else if (upper.matches("EXEC(UTE)? SP_UNPREPARE \\d+")) { // how jTDS drops a cached prepare
					prepared.remove(Integer.valueOf(upper.substring(upper.lastIndexOf(' ') + 1)));
				} else {
					o.write(query(sql, params, first, doneToken, moreBit));
					return true;
				}
				o.done(doneToken, moreBit, 0, 0);
				return true;
			} catch (SQLException | RuntimeException e) {
				o.error(errorNumber(e), 16, e.getMessage() != null ? e.getMessage() : e.toString());
				o.done(doneToken, DONE_ERROR | (doneToken == DONEINPROC ? DONE_MORE : 0), 0, 0);
				return false;
			}
		}

		/** Runs a statement on H2; the reply tokens, or an exception before anything is written. */
		private byte[] query(String sql, Map<String, Object> params, String first, int doneToken, int moreBit)
				throws SQLException {
			List<String> bound = new ArrayList<>();
			// H2 knows the session's last identity as SCOPE_IDENTITY() only.
			String h2sql = sql.replaceAll("(?i)@@MAX_PRECISION", "38").replaceAll("(?i)@@IDENTITY", "SCOPE_IDENTITY()");
			if (params != null) h2sql = bindParameters(h2sql, bound);
			Tds result = new Tds();
			try (PreparedStatement ps = h2.prepareStatement(h2sql)) {
				for (int i = 0; i < bound.size(); i++) {
					if (!params.containsKey(bound.get(i))) {
						throw new SQLException("Must declare the scalar variable \"" + bound.get(i) + "\".", "42000", 137);
					}
					ps.setObject(i + 1, params.get(bound.get(i)));
				}
				if (maxRows > 0) ps.setMaxRows(maxRows);
				if (ps.execute()) {
					int rows = result.resultSet(ps.getResultSet());
					result.done(doneToken, DONE_COUNT | moreBit, 0xC1, rows);
				} else {
					int command = first.equals("INSERT") ? 0xC3 : first.equals("DELETE") ? 0xC4
							: first.equals("UPDATE") ? 0xC5 : first.equals("MERGE") ? 0x117 : 0;
					int count = command != 0 ? ps.getUpdateCount() : 0;
					result.done(doneToken, (command != 0 ? DONE_COUNT : 0) | moreBit, command, count);
				}
			}
			return result.toByteArray();
		}
	}

	/** SQL Server error numbers for H2's SQL states, so jTDS reports the matching SQLState. */
	private static int errorNumber(Exception e) {
		if (!(e instanceof SQLException)) return 50000;
		SQLException s = (SQLException) e;
		if (s.getErrorCode() == 911 || s.getErrorCode() == 137) return s.getErrorCode();
		switch (String.valueOf(s.getSQLState())) {
			case "42S02": case "42S12": return 208;
			case "42S22": return 207;
			case "42000": case "42001": return 102;
			case "23505": return 2627;
			case "23502": return 515;
			case "23503": case "23506": return 547;
			case "22018": case "22007": return 245;
			case "22001": return 8152;
			default: return 50000;
		}
	}

	/** Replaces every @name outside quotes with '?' and lists the names in order (lower case). */
	private static String bindParameters(String sql, List<String> names) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < sql.length(); ) {
			char c = sql.charAt(i);
			int end = i + 1;
			if (c == '\'' || c == '"' || c == '[') {
				end = endOfQuoted(sql, i);
				b.append(sql, i, end);
			} else if (c == '@') {
				while (end < sql.length() && isWordChar(sql.charAt(end))) end++;
				boolean variable = end > i + 1 && sql.charAt(i + 1) != '@';
				if (variable) names.add(sql.substring(i, end).toLowerCase(Locale.ROOT));
				b.append(variable ? "?" : sql.substring(i, end));
			} else {
				b.append(c);
			}
			i = end;
		}
		return b.toString();
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '#' || c == '$';
	}

	/** The index after a quoted string or [name] starting at start (doubled quotes stay inside). */
	private static int endOfQuoted(String sql, int start) {
		char close = sql.charAt(start) == '[' ? ']' : sql.charAt(start);
		for (int i = start + 1; i < sql.length(); i++) {
			if (sql.charAt(i) != close) continue;
			if (i + 1 < sql.length() && sql.charAt(i + 1) == close) i++;
			else return i + 1;
		}
		return sql.length();
	}

	private static final List<String> STARTERS = Arrays.asList("SELECT", "INSERT", "UPDATE", "DELETE", "SET", "USE",
			"EXEC", "EXECUTE", "CREATE", "DROP", "ALTER", "TRUNCATE", "DECLARE", "MERGE");
	private static final List<String> NOT_AFTER = Arrays.asList("ON", "UNION", "ALL", "EXCEPT", "INTERSECT", "AS",
			"FOR", "THEN", "DELETE", "UPDATE");

	/**
	 * Splits a T-SQL batch into statements: at ';' and where a statement keyword starts a new
	 * statement (T-SQL needs no separator), e.g. jTDS's "SELECT @@MAX_PRECISION\r\nSET ...",
	 * "INSERT ... SELECT SCOPE_IDENTITY() AS ..." for generated keys and Statement batches joined
	 * with spaces. Comments are dropped.
	 */
	static List<String> split(String sql) {
		List<String> statements = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		String first = null, previous = null;
		boolean body = false;
		int depth = 0;
		for (int i = 0; i < sql.length(); ) {
			char c = sql.charAt(i);
			char next = i + 1 < sql.length() ? sql.charAt(i + 1) : 0;
			int end = i + 1;
			if (c == '\'' || c == '"' || c == '[') {
				end = endOfQuoted(sql, i);
				previous = "'";
			} else if (c == '-' && next == '-' || c == '/' && next == '*') {
				end = c == '-' ? sql.indexOf('\n', i) : sql.indexOf("*/", i + 2) + 2;
				i = end < i + 2 ? sql.length() : end;
				current.append(' ');
				continue;
			} else if (c == ';' && depth == 0) {
				addStatement(statements, current);
				first = null;
				i = end;
				continue;
			} else if (isWordChar(c)) {
				while (end < sql.length() && isWordChar(sql.charAt(end))) end++;
				String word = sql.substring(i, end).toUpperCase(Locale.ROOT);
				if (depth == 0) {
					if (first != null && !body && bodyWords(first).contains(word)) {
						body = true;
					} else if (first != null && STARTERS.contains(word) && !NOT_AFTER.contains(previous)) {
						addStatement(statements, current);
						first = null;
					}
					if (first == null) {
						first = word;
						body = bodyWords(word).isEmpty();
					}
					previous = word;
				}
			} else {
				depth += c == '(' ? 1 : c == ')' ? -1 : 0;
				if (!Character.isWhitespace(c) && depth == 0) previous = String.valueOf(c);
			}
			current.append(sql, i, end);
			i = end;
		}
		addStatement(statements, current);
		return statements;
	}

	/** Words that belong to the statement begun by first (INSERT ... SELECT, UPDATE ... SET). */
	private static List<String> bodyWords(String first) {
		switch (first) {
			case "INSERT": return Arrays.asList("VALUES", "SELECT", "DEFAULT", "EXEC", "EXECUTE");
			case "UPDATE": return Arrays.asList("SET");
			case "WITH": return Arrays.asList("SELECT", "INSERT", "UPDATE", "DELETE", "MERGE");
			default: return Arrays.asList();
		}
	}

	private static void addStatement(List<String> statements, StringBuilder current) {
		String s = current.toString().trim();
		if (!s.isEmpty()) statements.add(s);
		current.setLength(0);
	}

	private static int u16(byte[] p, int at) {
		return (p[at] & 0xFF) | (p[at + 1] & 0xFF) << 8;
	}

	private static int u32(byte[] p, int at) {
		return u16(p, at) | u16(p, at + 2) << 16;
	}

	// ---------------------------------------------------------------- reading RPC parameters

	private static final class In {
		private final byte[] b;
		int pos;

		In(byte[] b) {
			this.b = b;
		}

		byte[] bytes(int n) {
			if (pos + n > b.length) throw new IllegalArgumentException("request ends early");
			pos += n;
			return Arrays.copyOfRange(b, pos - n, pos);
		}

		int u8() { return bytes(1)[0] & 0xFF; }

		int u16() { return TdsServer.u16(bytes(2), 0); }

		int i32() { return u32(bytes(4), 0); }

		String ucs2(int chars) { return new String(bytes(chars * 2), StandardCharsets.UTF_16LE); }

		/** One parameter's TYPE_INFO and value, as jTDS writes them for TDS 7.1. */
		Object value() {
			int type = u8();
			int n;
			switch (type) {
				case 0x26: // INTN: jTDS sends an Integer (and a null one) with length 4
					u8();
					return u8() == 0 ? null : (Object) i32();
				case 0xE7: // NVARCHAR: a String (jTDS would send one over 4000 characters as NTEXT)
					u16();
					bytes(5);
					n = u16();
					return n == 0xFFFF ? null : ucs2(n / 2);
				default:
					throw new IllegalArgumentException("parameter type 0x" + Integer.toHexString(type) + " is not supported");
			}
		}
	}

	// ---------------------------------------------------------------- writing tokens

	private static final class Tds extends ByteArrayOutputStream {

		void b(int v) { write(v); }

		void s(int v) { write(v); write(v >> 8); }

		void i(int v) { s(v); s(v >> 16); }

		void ucs2(String v) { write(v.getBytes(StandardCharsets.UTF_16LE)); }

		void bVarChar(String v) { b(v.length()); ucs2(v); }

		@Override
		public void write(byte[] bytes) {
			write(bytes, 0, bytes.length);
		}

		void envChange(int type, String newValue, String oldValue) {
			b(0xE3);
			s(3 + 2 * (newValue.length() + oldValue.length()));
			b(type);
			bVarChar(newValue);
			bVarChar(oldValue);
		}

		/** ERROR: number, state, class, message, server name, procedure name, line. */
		void error(int number, int severity, String message) {
			String server = "TdsServer";
			b(0xAA);
			s(12 + 2 * (message.length() + server.length()));
			i(number);
			b(1);
			b(severity);
			s(message.length());
			ucs2(message);
			bVarChar(server);
			b(0);
			s(1);
		}

		void done(int token, int status, int command, int count) {
			b(token);
			s(status);
			s(command);
			i(count);
		}

		/** COLMETADATA (user type, flags, TYPE_INFO, name per column) and a ROW per row; returns the row count. */
		int resultSet(ResultSet rs) throws SQLException {
			ResultSetMetaData md = rs.getMetaData();
			int n = md.getColumnCount();
			int[] kinds = new int[n];
			int[] scales = new int[n];
			b(0x81);
			s(n);
			for (int c = 1; c <= n; c++) {
				s(0);
				int flags = md.isNullable(c) == ResultSetMetaData.columnNoNulls ? 0 : 0x01;
				s(md.isAutoIncrement(c) ? flags | 0x10 : flags);
				scales[c - 1] = md.getScale(c);
				kinds[c - 1] = kindOf(md.getColumnType(c));
				switch (kinds[c - 1]) {
					case K_INT: b(0x26); b(4); break;
					case K_BIT: b(0x68); b(1); break;
					case K_DECIMAL:
						int precision = Math.max(1, Math.min(38, md.getPrecision(c)));
						scales[c - 1] = Math.max(0, Math.min(precision, scales[c - 1]));
						b(0x6A); b(17); b(precision); b(scales[c - 1]);
						break;
					default:
						b(0xE7);
						s(Math.max(2, (int) Math.min(8000L, 2L * md.getPrecision(c))));
						write(COLLATION);
				}
				bVarChar(md.getColumnLabel(c));
			}
			int rows = 0;
			while (rs.next()) {
				b(0xD1);
				for (int c = 1; c <= n; c++) value(rs, c, md.getColumnType(c), kinds[c - 1], scales[c - 1]);
				rows++;
			}
			return rows;
		}

		private void value(ResultSet rs, int c, int type, int kind, int scale) throws SQLException {
			Object v = kind == K_TEXT ? text(rs, c, type, scale) : rs.getObject(c);
			if (v == null) {
				if (kind == K_TEXT) s(0xFFFF); else b(0);
				return;
			}
			switch (kind) {
				case K_INT: b(4); i(((Number) v).intValue()); break;
				case K_BIT: b(1); b((Boolean) v ? 1 : 0); break;
				case K_DECIMAL: // length 17, sign byte, 16-byte little-endian magnitude
					BigInteger unscaled = ((BigDecimal) v).setScale(scale, RoundingMode.HALF_UP).unscaledValue();
					byte[] be = unscaled.abs().toByteArray();
					int start = be[0] == 0 ? 1 : 0;
					if (be.length - start > 16) throw new SQLException("Arithmetic overflow converting " + v + " to decimal", "22003");
					b(17);
					b(unscaled.signum() < 0 ? 0 : 1);
					for (int k = 0; k < 16; k++) b(k < be.length - start ? be[be.length - 1 - k] : 0);
					break;
				default:
					String text = (String) v;
					if (text.length() > 0x7FFF) throw new SQLException("Text value too long for this stand-in", "22001");
					s(2 * text.length());
					ucs2(text);
			}
		}
	}

	private static int kindOf(int type) {
		switch (type) {
			case Types.INTEGER: return K_INT;
			case Types.BOOLEAN: return K_BIT;
			case Types.NUMERIC: return K_DECIMAL; // SCOPE_IDENTITY(), which stands in for @@IDENTITY
			// NVARCHAR; DATETIME2 goes as text too, as SQL Server sends it to a TDS 7.1 client such as jTDS
			default: return K_TEXT;
		}
	}

	/** Text of a value; DATETIME2 in SQL Server's form ("yyyy-MM-dd HH:mm:ss[.fffffff]"). */
	private static String text(ResultSet rs, int c, int type, int scale) throws SQLException {
		if (type != Types.TIMESTAMP) return rs.getString(c);
		LocalDateTime dt = rs.getObject(c, LocalDateTime.class);
		return dt == null ? null : dt.toLocalDate() + " " + time(dt.toLocalTime(), scale);
	}

	private static String time(LocalTime t, int scale) {
		String s = String.format("%02d:%02d:%02d", t.getHour(), t.getMinute(), t.getSecond());
		return scale <= 0 ? s : s + "." + String.format("%09d", t.getNano()).substring(0, Math.min(9, scale));
	}
}
