/*
 * Polls shell commands on a schedule and reports each one's numeric output to the subclass's
 * monitor method. Commands are registered under value names. start() creates a single-thread
 * scheduler that calls run() at once and then again delay milliseconds after each previous run
 * ends; stop() shuts the scheduler down. Each run executes every command through bash -c, parses
 * the first line of its standard output as a long, and logs a failing command without skipping the
 * remaining ones.
 */
package com.avast.cloudutils.net;

import com.avast.syringe.config.ConfigProperty;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple implement of monitoring, that periodically measures values of shell
 * commands and passes them to the monitor method.
 * 
 */
public abstract class ShellMonitor implements Runnable {
	private static Logger LOGGER = LoggerFactory.getLogger(ShellMonitor.class);

	/**
	 * The delay is read only when start() schedules the task, so changing it afterwards does not
	 * affect a running scheduler.
	 */
	@ConfigProperty
	private long delay = 1000;

	private Map<String, String> commands = Maps.newHashMap();

	private ScheduledExecutorService scheduler;

	public void addCommand(String valueName, String command) {
		commands.put(valueName, command);
	}

	public void start() {
		scheduler = Executors.newScheduledThreadPool(1);
		scheduler.scheduleWithFixedDelay(this, 0, delay, TimeUnit.MILLISECONDS);
	}

	public void stop() {
		if (scheduler != null) {
			scheduler.shutdown();
		}
	}

	@Override
	public void run() {
		for (Map.Entry<String, String> commandEntry : commands.entrySet()) {
			try {
				monitor(commandEntry.getKey(), runCmd(commandEntry.getValue()));
			} catch (Exception e) {
				LOGGER.error("Running command failed", e);
			}
		}
	}

	protected abstract void monitor(String key, long value);

	public long runCmd(String command) throws Exception {
		String[] cmd = { "bash", "-c", command };

		// stderr is never read, so it is discarded rather than left to fill its pipe
		Process pr = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();

		BufferedReader buf = new BufferedReader(new InputStreamReader(pr.getInputStream()));

		try {
			String line;
			if ((line = buf.readLine()) == null) {
				throw new IllegalArgumentException("No result for command " + command);
			}
			// Surrounding whitespace is trimmed, so " 42" gives 42, while output such as "4.2"
			// throws NumberFormatException and run() logs it.
			return Long.parseLong(line.trim());
		} finally {
			buf.close();
			// ends a command still writing and closes its other streams
			pr.destroy();
			pr.waitFor();
		}
	}

	/**
	 * Exits with -1 unless given exactly a value name and a command; otherwise it prints
	 * "name:value" lines at the default one-second delay.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.out.println("<value-name> <command>");
			System.exit(-1);
		}
		ShellMonitor shellMonitor = new ShellMonitor() {

			@Override
			protected void monitor(String key, long value) {
				System.out.println(key + ":" + value);
			}
		};
		shellMonitor.commands.put(args[0], args[1]);
		shellMonitor.start();
	}

}
