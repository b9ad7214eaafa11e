/*
 * Sends HTTP requests on a cached thread pool through one shared DefaultHttpClient. RequestBuilder
 * turns its fields into a GET or a POST on the caller's thread. The worker thread wraps the answer
 * in a Response and passes it to the JobListener with the caller's id. The listener reads the body
 * with writeTo, which then reports onComplete, or releases it with close. setCallback has to be
 * called before download, because the worker calls the listener directly.
 */
package com.ralrevik.download;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Runs download requests in the background and hands each answer to the JobListener under the id
 * it was started with: a 2xx answer goes to onResponse, anything else or a failure to onError.
 */
public class XmlHandler {

	/**
	 * Collects url, headers and an optional body. With a body the request is a POST, else a GET.
	 */
	public static class RequestBuilder {
		private String url;
		private byte[] body;
		private String mediaType;
		/**
		 * Headers keep the order they were added in; adding the same name again replaces its
		 * value.
		 */
		private final Map<String, String> headers = new LinkedHashMap<String, String>();

		public void setUrl(String url) {
			this.url = url;
		}

		public void addHeader(String name, String value) {
			headers.put(name, value);
		}

		/**
		 * Also replaces the url from setUrl. Any non-null body, even an empty one, makes build
		 * choose POST.
		 */
		public void setBody(String url, byte[] body) {
			this.url = url;
			this.body = body;
		}

		public void setMediaType(String mediaType) {
			this.mediaType = mediaType;
		}

		HttpRequestBase build() {
			HttpRequestBase request;
			if (body != null) {
				HttpPost post = new HttpPost(url);
				ByteArrayEntity entity = new ByteArrayEntity(body);
				// Without a media type, the entity gets no Content-Type.
				if (mediaType != null) {
					entity.setContentType(mediaType);
				}
				post.setEntity(entity);
				request = post;
			} else {
				request = new HttpGet(url);
			}
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				request.setHeader(entry.getKey(), entry.getValue());
			}
			return request;
		}
	}

	/**
	 * One answer. writeTo copies its body and then reports completion for the id.
	 */
	public class Response {
		private final HttpResponse response;

		Response(HttpResponse response) {
			this.response = response;
		}

		public HttpResponse getResponse() {
			return response;
		}

		/**
		 * Gives 0 when there is no entity; an entity of unknown length reports a negative value.
		 */
		public long getContentLength() {
			HttpEntity entity = response.getEntity();
			return entity == null ? 0 : entity.getContentLength();
		}

		public void writeTo(OutputStream out, boolean close, int fileId) throws IOException {
			// Counts the bytes actually copied, which onComplete reports.
			long size = 0;
			HttpEntity entity = response.getEntity();
			try {
				if (entity != null) {
					InputStream in = entity.getContent();
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						size += count;
					}
					in.close();
				}
				out.flush();
			} finally {
				// The finally block closes the caller's stream, if asked, even when copying fails.
				if (close) {
					out.close();
				}
			}
			// Reached only after a full copy; an IOException skips onComplete and goes to the
			// caller.
			if (callback != null) {
				callback.onComplete(true, fileId, size);
			}
		}

		/**
		 * Drains the body without copying it anywhere, so that the connection goes back to the
		 * manager.
		 */
		public void close() throws IOException {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				entity.consumeContent();
			}
		}
	}

	private final DefaultHttpClient client;
	/**
	 * Concurrent downloads each get a thread, and idle threads are reused.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private JobListener callback;

	public XmlHandler() throws ClientProtocolException, IOException, KeyManagementException,
			NoSuchAlgorithmException, SecurityException, NoSuchMethodException,
			IllegalArgumentException, InstantiationException, IllegalAccessException,
			InvocationTargetException {
		// An empty KeyManager array sends no client certificate; null trust managers select the
		// platform's default trust.
		SSLContext sslcontext = SSLContext.getInstance("TLS");
		sslcontext.init(new KeyManager[0], (TrustManager[]) null, new SecureRandom());
		// Apache's SSLSocketFactory is built by reflection around the JSSE factory, which is why
		// the constructor declares the reflection exceptions.
		SSLSocketFactory factory = SSLSocketFactory.class.getConstructor(
				javax.net.ssl.SSLSocketFactory.class).newInstance(sslcontext.getSocketFactory());
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", factory, 443));
		HttpParams params = new BasicHttpParams();
		// The thread-safe connection manager lets the pool's threads share this one client.
		client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
	}

	public void setCallback(JobListener callback) {
		this.callback = callback;
	}

	public void download(RequestBuilder builder, int fileId) throws ClientProtocolException, IOException {
		// Without a MIME type, no Accept header is added.
		download(builder, fileId, null, null);
	}

	/**
	 * Title and MIME type name what is fetched; the MIME type is asked for in the Accept header.
	 */
	public void download(final RequestBuilder builder, final int fileId, String title, String mimeType)
			throws ClientProtocolException, IOException {
		// The request is built before the task is queued, so later changes to the builder do not
		// affect it.
		final HttpRequestBase request = builder.build();
		if (mimeType != null) {
			request.setHeader("Accept", mimeType);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Response response = null;
				try {
					response = new Response(client.execute(request));
					int code = response.getResponse().getStatusLine().getStatusCode();
					// The body is still unread at this point; the listener drains it with writeTo
					// or close.
					if (code >= 200 && code < 300) {
						callback.onResponse(response, fileId);
					} else {
						// A non-2xx answer passes its reason phrase and status code, together with
						// the response, so the error body can still be read.
						callback.onError(response, response.getResponse().getStatusLine().getReasonPhrase(), code, fileId);
					}
				} catch (IOException e) {
					// Here response is null if execute itself threw; code 0 marks a transport
					// failure rather than an HTTP status.
					callback.onError(response, e.toString(), 0, fileId);
				}
			}
		});
	}
}
