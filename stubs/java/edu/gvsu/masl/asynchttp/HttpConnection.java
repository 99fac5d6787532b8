// Stand-in for HttpConnection of the edu.gvsu.masl.asynchttp library, which no package registry
// serves. It posts for real with java.net.HttpURLConnection on a worker thread and reports to the
// caller's Handler as the callers read it: what=0 when started, then what=2 with the response
// body as a String (for any HTTP status), or what=1 with the Exception.
package edu.gvsu.masl.asynchttp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import android.os.Handler;
import android.os.Message;

public class HttpConnection implements Runnable {

	public static final int DID_START = 0;
	public static final int DID_ERROR = 1;
	public static final int DID_SUCCEED = 2;

	private final Handler handler;
	private String url;
	private String data;

	public HttpConnection(Handler handler) {
		this.handler = handler;
	}

	public void post(String url, String data) {
		this.url = url;
		this.data = data;
		new Thread(this, "HttpConnection").start();
	}

	public void run() {
		handler.sendMessage(Message.obtain(handler, DID_START));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			byte[] body = (data == null ? "" : data).getBytes(StandardCharsets.UTF_8);
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			// The body is passed on whatever the status, as the library did.
			InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) {
				byte[] tmp = new byte[8192];
				int n;
				while ((n = in.read(tmp)) != -1)
					buf.write(tmp, 0, n);
				in.close();
			}
			handler.sendMessage(Message.obtain(handler, DID_SUCCEED, new String(buf.toByteArray(), StandardCharsets.UTF_8)));
		} catch (Exception e) {
			handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
