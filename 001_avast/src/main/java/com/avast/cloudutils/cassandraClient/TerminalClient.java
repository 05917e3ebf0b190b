/*
 * Interactive loop over a CassandraClient. The optional arguments pick host, port and keyspace,
 * and any that are left out fall back to the client's constants. Each input line is then trimmed,
 * split on whitespace and dispatched by run. A failing command prints its error and the loop goes
 * on.
 */
package com.avast.cloudutils.cassandraClient;

import com.avast.cloudutils.serialization.Bytes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Terminal for a {@link CassandraClient}: connects to [host [port [keyspace]]] and runs one command a
 * line from standard input until its end or "quit".
 */
public class TerminalClient {

	private static final String COMMANDS = "commands: describe | use <ks> | create_keyspace <ks> | "
			+ "set <cf> <key> <column> <value> | get <cf> <key> | count <cf> <key> | del <cf> <key> | quit";

	public static void exec(String[] args) {
		String host = args.length > 0 ? args[0] : CassandraClient.HOST;
		int port = args.length > 1 ? Integer.parseInt(args[1]) : CassandraClient.PORT;
		CassandraClient client = new CassandraClient(args.length > 2 ? args[2] : null, host, port, 0);
		System.out.println("connected to " + host + ":" + port + "; " + COMMANDS);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		try {
			String line;
			// Ends at end of input or when a trimmed line reads exactly quit.
			while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
				try {
					// A blank line splits to one empty token, which matches no command and so
					// prints the command list.
					run(client, line.trim().split("\\s+"));
				} catch (Exception e) {
					System.out.println("error: " + e);
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void run(CassandraClient client, String[] c) throws Exception {
		// Each command needs its exact token count; for example, get users with no key has two
		// tokens and falls through to the usage message.
		if (c[0].equals("describe") && c.length == 1) {
			client.describeCluster();
		} else if (c[0].equals("use") && c.length == 2) {
			client.setActiveKeyspace(c[1]);
			System.out.println("using " + c[1]);
		} else if (c[0].equals("create_keyspace") && c.length == 2) {
			client.createKeyspace(c[1]);
			System.out.println("created " + c[1]);
		} else if (c[0].equals("set") && c.length == 5) {
			client.setColumn(c[1], c[2], c[3], null, ByteBuffer.wrap(Bytes.toBytes(c[4])));
			System.out.println("set " + c[3]);
		} else if (c[0].equals("get") && c.length == 3) {
			for (NameValue nv : client.getRow(c[1], c[2])) {
				System.out.println(CassandraClient.fromByteBuffer(nv.name) + "=" + CassandraClient.fromByteBuffer(nv.value));
			}
		} else if (c[0].equals("count") && c.length == 3) {
			// Unlike get and del, count passes the key as its UTF-8 bytes.
			System.out.println(client.getColumnsCount(c[1], Bytes.toBytes(c[2])));
		} else if (c[0].equals("del") && c.length == 3) {
			client.deleteRow(c[1], c[2]);
			System.out.println("deleted " + c[2]);
		} else {
			System.out.println(COMMANDS);
		}
	}
}
