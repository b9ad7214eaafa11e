/*
 * Runs as an AsyncTask: the constructor registers the instance, onPreExecute rejects non-network
 * URLs, doInBackground calls postMultipart on a worker thread, and onPostExecute hands the body
 * text to notifyResult. postMultipart builds a new HTTP client per call, with connect and socket
 * timeouts from timeoutMs and TLS trust from the default trust store. Upload progress flows from
 * the entity's write callback through publishProgress to onProgress. storeCookies is shared with
 * the download manager: it fills the app cookie store, and postMultipart sends that store's cookie
 * string with each request.
 */
package com.ralrevik.download;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.ralrevik.mime.ApiParam;
import com.ralrevik.mime.ParseMode;
import com.ralrevik.mime.content.FilePart;
import com.ralrevik.playe.PlayeApp;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Posts files and extra parts as one multipart request in the background. It returns the response
 * body as text, or null on any failure. Each instance stays in instances from construction until
 * notifyResult, a refused URL or a cancel.
 */
public class MultipartUploadTask extends AsyncTask {
	/**
	 * Called from onPostExecute with the id from setTaskId, the body text or null, and the
	 * constructor's tag.
	 */
	public interface ResultListener {
		void onResult(int taskId, String result, Object obj);
	}

	/**
	 * The value is the percentage of contentLength written so far.
	 */
	public interface ProgressListener {
		void onProgress(int taskId, Integer value, Object obj);
	}

	/**
	 * Static and raised once per post; it only feeds the worker thread's name.
	 */
	private static int requestCounter = 0;
	/**
	 * Forwards every check to the first X509 trust manager of the default TrustManagerFactory; a
	 * null keystore makes that factory use the platform's default trust store.
	 */
	private static class DelegatingTrustManager implements X509TrustManager {

		private X509TrustManager delegate = null;

		public DelegatingTrustManager(KeyStore truststore) {
			try {
				TrustManagerFactory factory = TrustManagerFactory
						.getInstance(TrustManagerFactory
								.getDefaultAlgorithm());
				factory.init(truststore);

				TrustManager[] trustManagers = factory.getTrustManagers();
				// An empty array is turned into the same exception the factory lookup can throw,
				// so both cases share one handler.
				if (trustManagers.length == 0) {
					throw new NoSuchAlgorithmException("no trust manager found");
				}
				this.delegate = (X509TrustManager) trustManagers[0];
				
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			}
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			delegate.checkClientTrusted(chain, authType);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			delegate.checkServerTrusted(chain, authType);
		}

		public X509Certificate[] getAcceptedIssuers() {
			return delegate.getAcceptedIssuers();
		}
	}

	

	public static ArrayList<MultipartUploadTask> instances = new ArrayList<MultipartUploadTask>();
	private ProgressListener progressListener;
	private ResultListener resultListener;
	private Object tag;
	private int taskId;
	private String url;
	private String charset = "UTF-8";
	private String fieldName = "upload";
	/**
	 * Set just before the request runs and read by the progress callback as the divisor.
	 */
	private long contentLength;
	private String[] filePaths;
	private ApiParam[] extraParts;

	private HashMap<String, String> headers;
	
	/**
	 * Used for both the connect and the socket timeout: 20 s by default, or 3 min when longTime is
	 * set.
	 */
	int timeoutMs = 20 * 1000;

	/**
	 * A null or empty charset falls back to UTF-8; the charset encodes the multipart text.
	 */
	public MultipartUploadTask(String url, Object tag, String[] filePaths,
			String charset, boolean longTime, ApiParam... extraParts) {
		this.url = url;
		this.filePaths = filePaths;
		this.extraParts = extraParts;
		this.tag = tag;
		if (charset == null || charset.isEmpty())
			this.charset = "UTF-8";
		else
			this.charset = charset;
		if (longTime) {
			timeoutMs = 3 * 60 * 1000;
		}
		MultipartUploadTask.instances.add(this);
	}

	/**
	 * Same as the other constructor, but always keeps the 20 s timeout.
	 */
	public MultipartUploadTask(String url, Object tag, String[] filePaths,
			String charset, ApiParam... extraParts) {
		this.url = url;
		this.filePaths = filePaths;
		this.extraParts = extraParts;
		this.tag = tag;
		if (charset == null || charset.isEmpty())
			this.charset = "UTF-8";
		else
			this.charset = charset;
		MultipartUploadTask.instances.add(this);
	}

	/**
	 * Every file part gets this name; the default is "upload". It takes effect only if set before
	 * execute.
	 */
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * AsyncTask calls this on the calling thread inside execute, so the exception reaches the
	 * caller of execute; the instance is removed first so it does not stay registered.
	 */
	protected void onPreExecute() {
		if (!URLUtil.isNetworkUrl(url)) {
			MultipartUploadTask.instances.remove(this);
			throw new IllegalArgumentException("unvalid url for post!");
		}
	}

	@Override
	protected void onCancelled() {
		MultipartUploadTask.instances.remove(this);
	}

	protected void onPostExecute(Object result) {
		notifyResult((String) result);
	}

	
	@Override
	protected void onProgressUpdate(Object[] values) {
		// publishProgress is only ever given an Integer[], so this cast holds.
		onProgress((Integer[])values);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return postMultipart();
	}

	/**
	 * Returns the response body, or null when the client cannot be built, read permission is
	 * missing for files, or an I/O error occurs. Once the client exists, every exit shuts down its
	 * connection manager in finally.
	 */
	protected String postMultipart(HttpResponse... responses) {
		++MultipartUploadTask.requestCounter;
		Thread.currentThread().setName("HttpMultipartPost"+String.valueOf(MultipartUploadTask.requestCounter));
		HttpClient httpclient = null;
		try {
			httpclient = this.createSslClient();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// Client construction errors are only printed, so a null client is the sign that setup
		// failed.
		if (httpclient == null) {
			return null;
		}

		String response = null;
		HttpContext httpContext = new BasicHttpContext(); 
		HttpPost httppost = new HttpPost(url);
		HttpResponse httpresponse= null;
		HttpEntity entity = null;
		try {
			MultipartEntity mpEntity = new MultipartEntity(
					ParseMode.BROWSER_COMPATIBLE,
					null,
					Charset.forName(charset),
					new MultipartEntity.ProgressCallback() {

						@Override
						public void onWritten(long transfered) {
							// The float division avoids integer truncation: 5000 of 20000 bytes
							// gives 25. A contentLength of 0 gives 0 when nothing is written yet,
							// and Integer.MAX_VALUE once bytes are written.
							float local = transfered;
							float total = contentLength;
							int val = (int) ((local / total) * 100);
							MultipartUploadTask.this.publishProgress(new Integer[] { val });
						}
					});

			// The permission is checked only when there are files to read; the early return still
			// passes through finally.
			if(this.filePaths.length>0&&ActivityCompat.checkSelfPermission(PlayeApp.instance,
					Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
				return null;
			}
			for (String filePath : this.filePaths) {
				// The MIME type comes from the path's extension, e.g. "photo.jpg" gives
				// "image/jpeg"; unknown extensions fall back to application/octet-stream.
				String mimeType = MimeTypeMap.getSingleton()
						.getMimeTypeFromExtension(
								MimeTypeMap.getFileExtensionFromUrl(filePath));

				if (mimeType == null || mimeType.trim() == "") {
					mimeType = "application/octet-stream";
				}

				mpEntity.addPart(this.fieldName,
						new FilePart(new File(filePath), mimeType));
			}
			// Sends the cookies that earlier storeCookies calls, from uploads or downloads, put
			// into the app store.
			String cookie = PlayeApp.instance.getCookieString();
			if(cookie!=null){
				httppost.setHeader("cookie",cookie);
			}
			
			if (extraParts != null) {
				for (ApiParam part : extraParts) {
					mpEntity.addPart(part);
				}
			}
			// Custom headers are set after the cookie header, so a "cookie" entry replaces it;
			// User-Agent is set afterwards and overrides any custom value.
			if(this.headers!=null){
				for(Map.Entry<String, String> entry:this.headers.entrySet()){
					httppost.setHeader(entry.getKey(),entry.getValue());
				}
			}
			// Computed before execute so the progress callback divides by the real total.
			contentLength = mpEntity.getContentLength();
			httppost.setEntity(mpEntity);
			httppost.setHeader("User-Agent", "zipchat");

			httpresponse = httpclient.execute(httppost, httpContext);

			int statusCode = httpresponse.getStatusLine().getStatusCode();

			// Cookies are stored only from a 200 response.
			if (statusCode == 200) {
				MultipartUploadTask.storeCookies(httpresponse);
			}

			entity = httpresponse.getEntity();

			if (entity != null) {
				response = EntityUtils.toString(entity);

				// Consuming the entity after reading it releases the connection.
				entity.consumeContent();
			}

		} catch (IOException e) {
			// An entity obtained before the failure is still consumed, and the result becomes
			// null.
			if(entity!=null){
				try {
					entity.consumeContent();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			e.printStackTrace();
			response = null;
		} finally {
			// The client is built per call, so shutting it down here closes all of its
			// connections.
			httpclient.getConnectionManager().shutdown();
		}

		return response;

	}

	/**
	 * Stores the first pair of each Set-Cookie value, split at its first '=': the parts after ';'
	 * are the cookie's attributes (Path, HttpOnly, ...), not cookies. A pair without '=' is stored
	 * with an empty value. For "a=b=c" the value is "b=c".
	 */
	public static void storeCookies(HttpResponse httpresponse) {
		Header[] cookies = httpresponse.getHeaders("Set-Cookie");

		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {

				
				String cookie = cookies[i].getValue();

				
				String[] pairs = cookie.split(";");
				String[] tokens = pairs[0].split("=", 2);

				String key = tokens[0].trim();
				String value="";
				if(tokens.length>1){
					value =  tokens[1].trim();
				}
				PlayeApp.instance.setCookie(key, value);
			}
		}
	}

	
	/**
	 * Only the first value is forwarded, together with taskId and tag.
	 */
	protected void onProgress(Integer... values) {
		if (progressListener != null)
			progressListener.onProgress(taskId, values[0], tag);
	}

	/**
	 * Removes the instance after the listener runs, ending its stay in instances.
	 */
	protected void notifyResult(String result) {
		if (resultListener != null)
			resultListener.onResult(taskId, result, tag);
		MultipartUploadTask.instances.remove(this);
	}

	public void setProgressListener(ProgressListener listener) {
		progressListener = listener;
	}

	public void setResultListener(ResultListener listener) {
		resultListener = listener;
	}

	
	/**
	 * http goes on port 80 over plain sockets and https on port 443 through the given factory. The
	 * pool allows 5 connections per route and waits 100 ms for a free one. The retry handler
	 * allows 0 retries, so each request is attempted once.
	 */
	private DefaultHttpClient createClient(SSLSocketFactory factory) {

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));

		schemeRegistry.register(new Scheme("https", factory, 443));

		HttpParams params = new BasicHttpParams();

		ConnManagerParams.setMaxConnectionsPerRoute(params,
				new ConnPerRoute() {

					public int getMaxForRoute(HttpRoute route) {
						return 5;
					}

				});
		ConnManagerParams.setTimeout(params, 100);
		HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
		HttpConnectionParams.setSoTimeout(params, timeoutMs);
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
				schemeRegistry);

		DefaultHttpClient httpclient = new DefaultHttpClient(cm, params);
		httpclient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(
				0, false));
		return httpclient;
	}

	private DefaultHttpClient createSslClient() throws KeyManagementException,
			NoSuchAlgorithmException, SecurityException,
			NoSuchMethodException, IllegalArgumentException,
			InstantiationException, IllegalAccessException,
			InvocationTargetException {
		// The TLS context has no client keys, so only the server is authenticated, through
		// DelegatingTrustManager.
		SSLContext sslcontext = SSLContext.getInstance("TLS");
		TrustManager dtm = new DelegatingTrustManager(null);
		TrustManager[] managers = new TrustManager[] { dtm };
		sslcontext.init(new KeyManager[0], managers, new SecureRandom());
		// Apache's SSLSocketFactory is built by reflection from the JSSE factory, which is why the
		// reflection exceptions are declared.
		SSLSocketFactory factory = SSLSocketFactory.class.getConstructor(
				javax.net.ssl.SSLSocketFactory.class).newInstance(
				sslcontext.getSocketFactory());
		return createClient(factory);
	}

	/**
	 * Only passed back to the listeners; nothing else here reads it.
	 */
	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}
}
