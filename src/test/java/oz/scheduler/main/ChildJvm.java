package oz.scheduler.main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a main class run in a JVM of its own with this JVM's classpath, its standard input
 * given, its output collected.
 */
public class ChildJvm implements AutoCloseable {
	public final Process process;
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private final Thread reader;

	public ChildJvm(File dir, String input, String mainClass, String... args) throws IOException {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-Djava.io.tmpdir=" + dir.getAbsolutePath());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(mainClass);
		cmd.addAll(Arrays.asList(args));
		process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		process.getOutputStream().write(input.getBytes("UTF-8"));
		process.getOutputStream().close();
		final InputStream in = process.getInputStream();
		reader = new Thread(new Runnable() {
			public void run() {
				byte[] b = new byte[8192];
				int n;
				try {
					while ((n = in.read(b)) > 0) {
						synchronized (output) {
							output.write(b, 0, n);
						}
					}
				} catch (IOException e) {
					// the process ended
				}
			}
		});
		reader.start();
	}

	/** Runs a main class to its end (at most the given time) and returns its output. */
	public static String run(File dir, String input, long millis, String mainClass, String... args) throws Exception {
		try (ChildJvm child = new ChildJvm(dir, input, mainClass, args)) {
			if (!child.awaitExit(millis)) {
				throw new AssertionError(mainClass + " did not end:\n" + child.output());
			}
			return child.output();
		}
	}

	public String output() {
		synchronized (output) {
			try {
				return output.toString("UTF-8");
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Waits until the output holds the text; false when the time runs out or the process ends first. */
	public boolean awaitOutput(String text, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (output().contains(text)) {
				return true;
			}
			if (!process.isAlive()) {
				return output().contains(text);
			}
			Thread.sleep(100);
		}
		return false;
	}

	public boolean awaitExit(long millis) throws InterruptedException {
		boolean ended = process.waitFor(millis, TimeUnit.MILLISECONDS);
		if (ended) {
			reader.join(5000);
		}
		return ended;
	}

	public void close() throws InterruptedException {
		if (process.isAlive()) {
			process.destroy();
			if (!process.waitFor(10, TimeUnit.SECONDS)) {
				process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
			}
		}
		reader.join(5000);
	}
}
