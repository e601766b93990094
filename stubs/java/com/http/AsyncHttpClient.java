// Stand-in for the com.http AsyncHttpClient class, written for this app (on java.net.HttpURLConnection).
package com.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/** Sends each POST on a thread of its own and calls the handler there. */
public class AsyncHttpClient {
	private static final String BOUNDARY = "----ObvoRaFormBoundary7d4a1f";

	private int timeout = 10000;

	/** Connect and read timeout in milliseconds. */
	public void setTimeout(int millis) {
		timeout = millis;
	}

	/** Retries are not made: every request is sent once. */
	public void setMaxRetriesAndTimeout(int retries, int timeoutMillis) {
	}

	public void post(final String url, final RequestParams params, final AsyncHttpResponseHandler handler) {
		new Thread(new Runnable() {
			public void run() {
				send(url, params, handler);
			}
		}).start();
	}

	private void send(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		int status = 0;
		Header[] headers = null;
		byte[] body = null;
		Throwable error = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			if (params.files.isEmpty()) {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(formBody(params).getBytes("UTF-8"));
				out.close();
			} else {
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				OutputStream out = conn.getOutputStream();
				writeMultipart(out, params);
				out.close();
			}
			status = conn.getResponseCode();
			headers = headersOf(conn);
			if (status >= 200 && status < 300) {
				body = readAll(conn.getInputStream());
			} else {
				body = readAll(conn.getErrorStream());
				error = new IOException("HTTP status " + status);
			}
		} catch (Throwable e) {
			error = e;
		} finally {
			if (conn != null) conn.disconnect();
		}

		if (error == null) {
			handler.onSuccess(status, headers, body);
		} else {
			handler.onFailure(status, headers, body, error);
		}
	}

	private static String formBody(RequestParams params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.fields.entrySet()) {
			if (sb.length() > 0) sb.append('&');
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
			sb.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	private static void writeMultipart(OutputStream out, RequestParams params) throws IOException {
		for (Map.Entry<String, String> e : params.fields.entrySet()) {
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
					+ "\"\r\n\r\n").getBytes("UTF-8"));
			out.write((e.getValue() == null ? "" : e.getValue()).getBytes("UTF-8"));
			out.write("\r\n".getBytes("UTF-8"));
		}
		for (Map.Entry<String, File> e : params.files.entrySet()) {
			File file = e.getValue();
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
					+ "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
					.getBytes("UTF-8"));
			out.write(readAll(new FileInputStream(file)));
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
	}

	private static Header[] headersOf(HttpURLConnection conn) {
		List<Header> list = new ArrayList<Header>();
		for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
			if (e.getKey() == null) continue;
			for (String value : e.getValue()) list.add(new BasicHeader(e.getKey(), value));
		}
		return list.toArray(new Header[0]);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in == null) return bytes.toByteArray();
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) bytes.write(buf, 0, n);
		} finally {
			in.close();
		}
		return bytes.toByteArray();
	}
}
