/*
 * Fetches an update APK into a storage directory and accepts it only once its length and SHA-256
 * match the release metadata. download first reuses a verified file named from version code and
 * hash; otherwise it empties the directory, streams the body from connect into a partial file,
 * checks it with verified, and renames it into place. connect follows redirects itself so that
 * every hop passes the same URL checks.
 */
package app.lorridor.updates;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

public final class ApkPreparation {
  public static File download(URL source, ReleaseMetadata metadata, File directory, boolean debug) throws Exception {
    // The directory must exist before the final file name is built or any deletion runs.
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create update storage");
    File apk = new File(directory, metadata.versionCode + "-" + metadata.sha256.toLowerCase() + ".apk");
    if (verified(apk, metadata)) return apk;
    // Every entry is removed, including a leftover download.part, so at most one APK remains
    // stored.
    for (File old : directory.listFiles()) if (!old.delete()) throw new IOException("Cannot clear stale APK");
    File partial = new File(directory, "download.part");
    HttpURLConnection connection = null;
    try {
      connection = connect(source, debug);
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("APK download HTTP " + connection.getResponseCode());
      long length = connection.getContentLengthLong();
      // A length of -1 means the server sent none, so only the streaming limit below applies.
      if (length >= 0 && length != metadata.fileSize) throw new IOException("APK size mismatch");
      try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
        byte[] buffer = new byte[65536]; long received = 0; int read;
        while ((read = input.read(buffer)) != -1) {
          // Interruption is checked per 64 KiB chunk, so cancellation takes effect between reads.
          if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Download cancelled");
          // Counting before writing stops an oversized body before the extra bytes reach disk.
          if ((received += read) > metadata.fileSize) throw new IOException("APK exceeds declared size");
          output.write(buffer, 0, read);
        }
        output.getFD().sync();
      }
      if (!verified(partial, metadata)) throw new IOException("APK integrity check failed");
      // The hash is checked on the partial file, so the final name only ever holds a verified APK.
      if (!partial.renameTo(apk)) throw new IOException("Cannot finalize APK");
      return apk;
    } finally { if (connection != null) connection.disconnect(); partial.delete(); }
  }

  static HttpURLConnection connect(URL source, boolean debug) throws IOException {
    // Six passes allow at most five redirects; a sixth redirect response ends the loop and throws.
    for (int hops = 0; hops <= 5; hops++) {
      // Plain http is only accepted for local hosts when debug is set.
      boolean localDebug = debug && (source.getHost().equals("localhost") || source.getHost().equals("127.0.0.1") || source.getHost().equals("10.0.2.2"));
      if (!source.getProtocol().equals("https") && !(localDebug && source.getProtocol().equals("http")) || source.getUserInfo() != null || source.getRef() != null) throw new IOException("Unsafe update URL");
      HttpURLConnection connection = (HttpURLConnection) source.openConnection();
      connection.setConnectTimeout(15000); connection.setReadTimeout(30000); connection.setInstanceFollowRedirects(false);
      int status = connection.getResponseCode();
      if (status != HttpURLConnection.HTTP_MOVED_PERM && status != HttpURLConnection.HTTP_MOVED_TEMP && status != HttpURLConnection.HTTP_SEE_OTHER && status != 307 && status != 308) return connection;
      // A relative Location is resolved against the current URL, then rechecked on the next pass.
      String location = connection.getHeaderField("Location"); connection.disconnect(); if (location == null) throw new IOException("Missing redirect location"); source = new URL(source, location);
    }
    throw new IOException("Too many update redirects");
  }

  static boolean verified(File apk, ReleaseMetadata metadata) throws Exception {
    // The size test skips hashing files that cannot match.
    if (!apk.isFile() || apk.length() != metadata.fileSize) return false;
    MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] buffer = new byte[65536]; int read;
    try (InputStream input = new FileInputStream(apk)) { while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read); }
    // Masking with 255 turns signed bytes into 00 to ff, so a byte of -1 becomes "ff".
    StringBuilder hex = new StringBuilder(); for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 255));
    return hex.toString().equalsIgnoreCase(metadata.sha256);
  }
}
