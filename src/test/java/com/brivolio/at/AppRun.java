/*
 * Helpers for tests that run the app. They provide a lazily started local server reached through
 * the JVM HTTP proxy properties, and a one-shot server that cuts its reply short. There is also a
 * loop that advances Robolectric's main looper in step with real time, and helpers to find and
 * remove folders a test created. vendor and cutShort change global system properties, so a test
 * using cutShort should restore the port it returns.
 */
package com.brivolio.at;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import vendor.VendorServer;

/** Runs the app as the host does: the vendor stand-in behind the JVM's HTTP proxy, and time. */
public final class AppRun {
	private static VendorServer vendor;

	private AppRun() {
	}

	/** Starts the stand-in once and points every plain-HTTP request of the app at it. */
	public static synchronized VendorServer vendor() throws IOException {
		// Together with synchronized, this keeps one server for all tests in the JVM.
		if (vendor == null) {
			vendor = VendorServer.start(0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(vendor.port()));
		}
		return vendor;
	}

	/**
	 * Points the app's HTTP at a server that answers one request with its headers and 5000 of the
	 * 100000 bytes it announces, then resets the connection. Returns the proxy port to restore.
	 */
	public static String cutShort(String contentType) throws IOException {
		String port = System.getProperty("http.proxyPort");
		ServerSocket server = new ServerSocket(0);
		// Only the port is replaced, so the proxy host must already be set, as vendor() does.
		System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
		Thread reply = new Thread(() -> {
			// Only one connection is accepted; both sockets close after the reply.
			try (ServerSocket s = server; Socket c = s.accept()) {
				// The request is read once and never parsed.
				c.getInputStream().read(new byte[8192]);
				c.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: " + contentType
						+ "\r\nContent-Length: 100000\r\n\r\n").getBytes());
				c.getOutputStream().write(new byte[5000]);
				// The pause lets the client read the 5000 bytes before the connection drops.
				Thread.sleep(500);
				// A linger time of zero makes close send a reset, so the client sees the body cut
				// off instead of a clean end of stream.
				c.setSoLinger(true, 0);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// A daemon thread does not keep the JVM alive if no request ever comes.
		reply.setDaemon(true);
		reply.start();
		return port;
	}

	/** Lets background threads and the main looper (its clock too) run until done or ms pass. */
	public static boolean runUntil(BooleanSupplier done, long ms) throws InterruptedException {
		// With ms 100, done is checked about five times, each after 20 ms of looper time, then
		// once more at the end.
		for (long t = 0; t < ms; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return done.getAsBoolean();
	}

	/** The outermost folder of f's path that does not exist yet, or null: what a test creates. */
	public static File topmostMissing(File f) {
		File top = null;
		// If only /tmp exists, /tmp/a/b/c gives /tmp/a. If f already exists, the result is null.
		for (; f != null && !f.exists(); f = f.getParentFile()) {
			top = f;
		}
		return top;
	}

	/** Deletes f and all below it; null is nothing. */
	public static void delete(File f) {
		// listFiles gives null for a plain file, which ends the recursion there.
		File[] children = f == null ? null : f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		if (f != null) {
			f.delete();
		}
	}
}
