package com.elvalia.request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP exchange of a NetTask: the payload says what to send, the task runs it and stores the
 * answer's body in a file.
 */
public class Request {

	/** A GET of url, or a POST of postData to it when postData is set. */
	public static class RequestPayload {
		public String url;
		public byte[] postData;
		public String contentType;

		public void setUrl(String url) {
			this.url = url;
			this.postData = null;
		}

		public void setPostData(String url, byte[] data) {
			this.url = url;
			this.postData = data;
		}

		public void setContentType(String contentType) {
			this.contentType = contentType;
		}
	}

	/** Sends a payload and writes the body of a 2xx answer to the result file. */
	public static class RequestTask {
		private final RequestPayload payload;
		private final File resultFile;

		public RequestTask(RequestPayload payload, File resultFile) {
			this.payload = payload;
			this.resultFile = resultFile;
		}

		/** Returns true when the answer was stored; on any failure no file is left. */
		public boolean run() {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(payload.url).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(30000);
				if (payload.postData != null) {
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					if (payload.contentType != null) {
						conn.setRequestProperty("Content-Type", payload.contentType);
					}
					OutputStream os = conn.getOutputStream();
					os.write(payload.postData);
					os.close();
				}
				int code = conn.getResponseCode();
				if (code < 200 || code >= 300) {
					return false;
				}
				try (InputStream is = conn.getInputStream();
						FileOutputStream fos = new FileOutputStream(resultFile)) {
					byte[] buffer = new byte[4096];
					int n;
					while ((n = is.read(buffer)) != -1) {
						fos.write(buffer, 0, n);
					}
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				resultFile.delete();
				return false;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}
}
