package com.ixvidex.network;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicHeader;

/**
 * Sends requests on worker threads and reports to its HttpInterface by task id: the response
 * (2xx) or the error, then, once the body is fetched with GetAsynchronously, the end of the
 * stream. Callbacks run on the worker threads.
 */
public class CostomHttpClient {
	private HttpInterface callback;

	/** A GET, or a POST of a byte body, with its headers. */
	public static class HttpUriRequestWrapper {
		String url;
		byte[] body;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		public void InitializeGet(String url) {
			this.url = url;
			this.body = null;
			headers.clear();
		}

		/** A null body is posted as an empty one. */
		public void InitializePost2(String url, byte[] data) {
			this.url = url;
			this.body = data == null ? new byte[0] : data;
			headers.clear();
		}

		public void SetHeader(String name, String value) {
			headers.put(name, value);
		}

		public void SetContentType(String contentType) {
			headers.put("Content-Type", contentType);
		}
	}

	/** The status and headers of an answer, with its body still to be read. */
	public class HttpResponeWrapper {
		private final HttpURLConnection conn;
		private final int statusCode;

		HttpResponeWrapper(HttpURLConnection conn, int statusCode) {
			this.conn = conn;
			this.statusCode = statusCode;
		}

		public long getContentLength() {
			return conn.getContentLengthLong();
		}

		public int getStatusCode() {
			return statusCode;
		}

		public Header[] getHeaders(String name) {
			List<Header> found = new ArrayList<Header>();
			for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
				if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) {
					for (String v : e.getValue()) {
						found.add(new BasicHeader(e.getKey(), v));
					}
				}
			}
			return found.toArray(new Header[0]);
		}

		/**
		 * Copies the body into out on a worker thread, closes out when asked, then reports
		 * net_streamfinish with the byte count.
		 */
		public void GetAsynchronously(final OutputStream out, final boolean close, final int taskId) throws IOException {
			final InputStream in = conn.getInputStream();
			new Thread(new Runnable() {
				@Override
				public void run() {
					long total = 0;
					boolean ok = true;
					try {
						byte[] buffer = new byte[8192];
						int n;
						while ((n = in.read(buffer)) != -1) {
							out.write(buffer, 0, n);
							total += n;
						}
						out.flush();
					} catch (IOException e) {
						e.printStackTrace();
						ok = false;
					} finally {
						try {
							in.close();
							if (close) {
								out.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						conn.disconnect();
					}
					callback.net_streamfinish(ok, taskId, total);
				}
			}).start();
		}

		public void Release() throws IOException {
			conn.disconnect();
		}
	}

	public void Initialize(HttpInterface callback) throws ClientProtocolException, IOException {
		this.callback = callback;
	}

	public void Execute(HttpUriRequestWrapper req, int taskId) throws ClientProtocolException, IOException {
		send(req, taskId, null);
	}

	/** The same request with HTTP basic authentication. */
	public void ExecuteCredentials(HttpUriRequestWrapper req, int taskId, String user, String password) throws ClientProtocolException, IOException {
		String token = Base64.encodeToString((user + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP);
		send(req, taskId, "Basic " + token);
	}

	private void send(final HttpUriRequestWrapper req, final int taskId, final String authorization) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(req.url).openConnection();
					for (Map.Entry<String, String> h : req.headers.entrySet()) {
						conn.setRequestProperty(h.getKey(), h.getValue());
					}
					if (authorization != null) {
						conn.setRequestProperty("Authorization", authorization);
					}
					if (req.body != null) {
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						OutputStream os = conn.getOutputStream();
						os.write(req.body);
						os.close();
					}
					int code = conn.getResponseCode();
					HttpResponeWrapper response = new HttpResponeWrapper(conn, code);
					if (code >= 200 && code < 300) {
						callback.net_responsesuccess(response, taskId);
					} else {
						callback.net_responseerror(response, conn.getResponseMessage(), code, taskId);
					}
				} catch (IOException e) {
					if (conn != null) {
						conn.disconnect();
					}
					callback.net_responseerror(null, e.toString(), -1, taskId);
				}
			}
		}).start();
	}
}
