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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicHeader;

/**
 * Runs requests in the background and reports them to the HttpInterface under the task id given
 * to Execute: a 2xx answer goes to net_responsesuccess, whose handler then takes the body with
 * GetAsynchronously (ending in net_streamfinish); any other status goes to net_responseerror with
 * the response, and a request that fails outright goes there with a null response and status 0.
 */
public class CostomHttpClient {

	private HttpInterface netInterface;
	private ExecutorService executor;

	public void Initialize(HttpInterface netInterface) throws ClientProtocolException, IOException {
		this.netInterface = netInterface;
		executor = Executors.newCachedThreadPool();
	}

	public void Execute(HttpUriRequestWrapper req, int iTaskId) throws ClientProtocolException, IOException {
		ExecuteCredentials(req, iTaskId, null, null);
	}

	/**
	 * With a user name and password, the request carries them as basic authorization.
	 */
	public void ExecuteCredentials(HttpUriRequestWrapper req, final int iTaskId, String sUsername,
			String sPassword) throws ClientProtocolException, IOException {
		if (executor == null) {
			throw new ClientProtocolException("client not initialized");
		}
		if (req.url == null) {
			throw new ClientProtocolException("no request");
		}
		// Taken now, as HttpDeal may set the task up again while this one runs.
		final String url = req.url;
		final String method = req.method;
		final byte[] body = req.body;
		final Map<String, String> headers = new LinkedHashMap<String, String>(req.headers);
		if (sUsername != null && sPassword != null) {
			String pair = sUsername + ":" + sPassword;
			headers.put("Authorization", "Basic " + Base64.encodeToString(pair.getBytes("UTF-8"), Base64.NO_WRAP));
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				HttpResponeWrapper response;
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod(method);
					for (Map.Entry<String, String> header : headers.entrySet()) {
						connection.setRequestProperty(header.getKey(), header.getValue());
					}
					if (body != null) {
						connection.setDoOutput(true);
						OutputStream out = connection.getOutputStream();
						out.write(body);
						out.close();
					}
					response = new HttpResponeWrapper(connection, connection.getResponseCode());
				} catch (IOException e) {
					if (connection != null) {
						connection.disconnect();
					}
					netInterface.net_responseerror(null, String.valueOf(e.getMessage()), 0, iTaskId);
					return;
				}
				int status = response.getStatusCode();
				if (status >= 200 && status < 300) {
					netInterface.net_responsesuccess(response, iTaskId);
				} else {
					netInterface.net_responseerror(response, response.reason, status, iTaskId);
				}
			}
		});
	}

	/**
	 * A GET or POST with its headers, made again by each Initialize call.
	 */
	public static class HttpUriRequestWrapper {
		private String url;
		private String method;
		private byte[] body;
		private final Map<String, String> headers = new LinkedHashMap<String, String>();

		public void InitializeGet(String url) {
			this.url = url;
			this.method = "GET";
			this.body = null;
			headers.clear();
		}

		/**
		 * A null body posts nothing.
		 */
		public void InitializePost2(String url, byte[] data) {
			this.url = url;
			this.method = "POST";
			this.body = data;
			headers.clear();
		}

		public void SetHeader(String name, String value) {
			headers.put(name, value);
		}

		public void SetContentType(String contentType) {
			headers.put("Content-Type", contentType);
		}
	}

	/**
	 * One answer of the server. Its body is read once, by GetAsynchronously; Release drops it
	 * unread.
	 */
	public class HttpResponeWrapper {
		private final HttpURLConnection connection;
		private final int status;
		private final String reason;

		HttpResponeWrapper(HttpURLConnection connection, int status) throws IOException {
			this.connection = connection;
			this.status = status;
			this.reason = connection.getResponseMessage();
		}

		public int getStatusCode() {
			return status;
		}

		/**
		 * The body length the server announced, -1 when it gave none.
		 */
		public long getContentLength() {
			return connection.getContentLengthLong();
		}

		/**
		 * The response headers of this name, in any letter case.
		 */
		public Header[] getHeaders(String name) {
			List<Header> found = new ArrayList<Header>();
			for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
				if (field.getKey() != null && field.getKey().equalsIgnoreCase(name)) {
					for (String value : field.getValue()) {
						found.add(new BasicHeader(field.getKey(), value));
					}
				}
			}
			return found.toArray(new Header[found.size()]);
		}

		/**
		 * Copies the body into out in the background, then reports net_streamfinish with the bytes
		 * copied; the stream is closed first when closeStream is set. A body cut short reports
		 * false with the bytes that came.
		 */
		public void GetAsynchronously(final OutputStream out, final boolean closeStream, final int iTaskId) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					long length = 0;
					boolean ok = true;
					try {
						InputStream in = connection.getInputStream();
						byte[] buffer = new byte[8192];
						int read;
						while ((read = in.read(buffer)) != -1) {
							out.write(buffer, 0, read);
							length += read;
						}
						in.close();
						out.flush();
					} catch (IOException e) {
						ok = false;
					}
					try {
						if (closeStream) {
							out.close();
						}
					} catch (IOException e) {
						ok = false;
					}
					connection.disconnect();
					netInterface.net_streamfinish(ok, iTaskId, length);
				}
			});
		}

		public void Release() throws IOException {
			connection.disconnect();
		}
	}
}
