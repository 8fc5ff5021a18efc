/*
 * Fetches the update catalog and the update archive over HTTPS through a replaceable connection
 * factory, keeping the current connection in active so cancel() on another thread can disconnect
 * it. Both requests refuse redirects, ask for uncompressed bodies, cap sizes and disconnect in
 * finally; download also hashes with SHA-256 while writing and deletes the file unless size and
 * digest match. The cancelled flag is never cleared, so after cancel() every later request fails.
 */
package com.melnevel.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

/** Cooperative: every read checks cancellation and a total deadline. */
final class UpdateTransport {
	private final AtomicBoolean cancelled = new AtomicBoolean();
	private final Connections connections;
	private volatile HttpsURLConnection active;

	interface Connections { HttpsURLConnection open(URL url) throws IOException; }
	interface Progress { void downloaded(long bytes, long total); }

	UpdateTransport(Connections connections) { this.connections = connections; }

	UpdateTransport() {
		this(url -> (HttpsURLConnection) url.openConnection());
	}

	void cancel() {
		cancelled.set(true);
		HttpsURLConnection current = active;
		// Disconnecting lets a connect or read blocked on the network end without waiting out its
		// 12-second timeout.
		if (current != null) current.disconnect();
	}

	private void check(long deadline) throws IOException {
		if (cancelled.get() || Thread.currentThread().isInterrupted())
			throw new IOException("Descarga cancelada");
		if (System.nanoTime() > deadline) throw new IOException("La descarga tardó demasiado");
	}

	private HttpsURLConnection open(String address) throws IOException {
		// A deadline of Long.MAX_VALUE can never be exceeded, so these two calls test only
		// cancellation and interruption.
		check(Long.MAX_VALUE);
		HttpsURLConnection conn = connections.open(new URL(address));
		// Published before the network calls below so cancel() can reach this connection while it
		// connects.
		active = conn;
		conn.setConnectTimeout(12_000);
		conn.setReadTimeout(12_000);
		// Redirects are not followed and any non-200 reply fails, so only the exact address is
		// fetched; identity encoding keeps the counted and hashed bytes equal to the file.
		conn.setInstanceFollowRedirects(false);
		conn.setUseCaches(false);
		conn.setRequestProperty("Accept-Encoding", "identity");
		conn.setRequestProperty("User-Agent", "Vertexly-Direct-Updater/1");
		check(Long.MAX_VALUE);
		if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK)
			throw new IOException("No se pudo obtener la actualización");
		return conn;
	}

	String catalog() throws IOException {
		long deadline = System.nanoTime() + 30_000_000_000L;
		try {
			HttpsURLConnection conn = open(UpdateSpec.CATALOG);
			// A Content-Length of -1 (unknown) passes here; the loop still enforces the same 16
			// KiB cap, so 16384 bytes pass and 16385 fail.
			if (conn.getContentLengthLong() > 16 * 1024) throw new IOException("Catálogo demasiado grande");
			try (InputStream source = conn.getInputStream();
				ByteArrayOutputStream output = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[4096];
				int read;
				while ((read = source.read(buffer)) != -1) {
					check(deadline);
					if (output.size() + read > 16 * 1024) throw new IOException("Catálogo demasiado grande");
					output.write(buffer, 0, read);
				}
				check(deadline);
				return new String(output.toByteArray(), StandardCharsets.UTF_8);
			}
		} finally {
			disconnect();
		}
	}

	void download(UpdateSpec expected, File destination, Progress progress) throws Exception {
		// Fails when the file already exists, so a download never writes into an earlier file.
		if (!destination.createNewFile()) throw new IOException("El archivo de descarga ya existe");
		boolean verified = false;
		long deadline = System.nanoTime() + 180_000_000_000L;
		try {
			HttpsURLConnection conn = open(expected.url);
			long bytes = conn.getContentLengthLong();
			if (bytes != -1 && bytes != expected.bytes)
				throw new IOException("Tamaño de descarga inesperado");
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			long downloaded = 0;
			try (InputStream source = conn.getInputStream();
				FileOutputStream output = new FileOutputStream(destination)) {
				byte[] buffer = new byte[32 * 1024];
				int read;
				while ((read = source.read(buffer)) != -1) {
					check(deadline);
					downloaded += read;
					// Checked before writing: with 1000 expected bytes, a first read of 1200
					// throws with nothing written.
					if (downloaded > expected.bytes) throw new IOException("El archivo excede su tamaño verificado");
					output.write(buffer, 0, read);
					digest.update(buffer, 0, read);
					progress.downloaded(downloaded, expected.bytes);
				}
				check(deadline);
				output.getFD().sync();
			}
			if (downloaded != expected.bytes || !hex(digest.digest()).equals(expected.sha256))
				throw new IOException("La descarga no coincide con el archivo firmado. Intenta de nuevo.");
			verified = true;
		} finally {
			disconnect();
			if (!verified && destination.exists() && !destination.delete()) destination.deleteOnExit();
		}
	}

	private void disconnect() {
		HttpsURLConnection current = active;
		// Cleared first so a later cancel() leaves a finished connection alone.
		active = null;
		if (current != null) current.disconnect();
	}

	static String hex(byte[] bytes) {
		StringBuilder output = new StringBuilder();
		// Masking yields 0 to 255, so byte -1 prints as ff and 10 as 0a.
		for (byte value : bytes) output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
		return output.toString();
	}
}
