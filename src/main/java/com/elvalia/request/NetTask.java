/*
 * Builds one network request, queues it, and then turns its stored response into a result code for
 * a callback. submitUrl or submitForm fills the RequestPayload and hands the task to
 * PayConfig.addTask. Later, execute(taskId) posts a message to the handler. Using the action, the
 * handler reads the response file named by taskId under PayConfig.dir, sets result, calls the
 * listener, and deletes the file. The taskId, result and values fields are shared between the
 * submit step, the handler and the XML callbacks, so execute must run after the response file has
 * been written.
 */
package com.elvalia.request;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.webkit.MimeTypeMap;

import com.elvalia.netipay.AppLog;
import com.elvalia.netipay.XmlParser;
import com.elvalia.pattern.NetipayApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.util.EncodingUtils;
import org.xml.sax.Attributes;

public class NetTask {
	/**
	 * Receives the result code, the tag given to the constructor, and an optional object such as
	 * the status text, the page URL or the task id string.
	 */
	public interface TaskCallback {
		public void onComplete(int code, Object tag, Object result);
	}
	
	public String name, description, url;
	private boolean started;
	private Request.RequestPayload request;
	public int taskId;
	public int action, result;
	public String message;
	public Object tag;
	/**
	 * Scratch map that the XML end-element callbacks fill and that is read after parsing; each
	 * parse clears it first, so no keys are left over from an earlier response.
	 */
	HashMap<String, Object> values = null;
	
	private TaskCallback listener = null;
	
	/**
	 * action picks which branch of the handler checks the stored response; tag is passed back
	 * unchanged in onComplete.
	 */
	public NetTask(int action, Object tag, TaskCallback listener) {
		this.action = action;
		this.tag = tag;
		request = new Request.RequestPayload();
		this.listener = listener;
		
		if (this.values == null) {
			this.values = new HashMap<String, Object>();
		}
	}
	
	private void clearValues() {
		this.values.clear();
	}
	
	/**
	 * Returns 3 when status is 1 or more, 1 when the file, the status or (for a lower status) the
	 * balance is missing or parsing throws, and otherwise 0; for example, status "0" with a
	 * balance present gives 0.
	 */
	private int queryStatus() {
		int result = 0;
		InputStream is = null;
		this.clearValues();
		XmlParser.ElementHandler taskHandler = new XmlParser.ElementHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
			}
			
			@Override
			public void endElement(String uri, String localName, String content) {
				if (localName.equalsIgnoreCase("status")) {
					NetTask.this.values.put("status", content);
				} else if (localName.equalsIgnoreCase("money")) {
					NetTask.this.values.put("money", content);
				} else if (localName.equalsIgnoreCase("balance")) {
					NetTask.this.values.put("balance", content);
				}
			}
		};
		
		try {
			is = NetipayApp.getInstance().openFileStream(PayConfig.dir, String.valueOf(this.taskId));
			if (is == null) {
				return 1;
			}
			XmlParser xml = new XmlParser(taskHandler);
			xml.parse(is);
			is.close();
			if (this.values.containsKey("status")) {
				if (AppLog.toInt(String.valueOf(this.values.get("status"))) >= 1) {
					result = 3;
				} else {
					String balance = (String)this.values.get("balance");
					if (balance == null) {
						result = 1;
					}
				}
			} else {
				result = 1;
			}
		} catch(Exception e) {
			if (is != null) {
				try {
					is.close();
				} catch(IOException closeError) {
					closeError.printStackTrace();
				}
			}
			e.printStackTrace();
			result = 1;
		}
		return result;
	}
	
	public Request.RequestPayload getRequest() {
		return this.request;
	}
	
	/**
	 * Returns false when the response file does not exist or cannot be removed.
	 */
	public boolean deleteResult() {
		File file = new File(PayConfig.dir, String.valueOf(this.taskId));
		return file.delete();
	}
	
	public boolean isStarted() {
		return this.started;
	}
	
	/**
	 * When PayConfig.available is false, the listener gets code 2 at once and the task is never
	 * queued; otherwise started is set before addTask.
	 */
	public void submitUrl(String url, PayConfig config) {
		if (!PayConfig.available) {
			this.listener.onComplete(2, this.tag, null);
			return;
		}
		
		this.url = url;
		this.started = true;
		this.request.setUrl(this.url);
		config.addTask(this);
	}
	
	/**
	 * Builds the POST body in memory and queues the task; if anything throws, the task is not
	 * queued and the listener is not called.
	 */
	public void submitForm(Context context, String url, String rootdir, String infile, int method, String contentType, HashMap<String,String> values, PayConfig config) {
		if (!PayConfig.available) {
			this.listener.onComplete(2, this.tag, null);
			return;
		}
		
		this.url = url;
		this.started = true;
		
		String boundary = "----------------------------4794b066d046";
		String boundaryPrefix = "--";
		String lineEnd = "\r\n";
		
		InputStream fs = null;
		int bytesAvailable = 0;
		
		try {
			// "AssetsDir" reads a lowercased asset name, "ContentDir" treats infile as a content
			// Uri, and any other value is a directory; with no file, bytesAvailable stays 0 and
			// the body holds only the form text.
			if (AppLog.fileExists(rootdir, infile)) {
				if (rootdir.equals("AssetsDir")) {
					fs = context.getApplicationContext().getAssets().open(infile.toLowerCase(Locale.US));
					bytesAvailable = fs.available();
				} else if (rootdir.equals("ContentDir")) {
					ContentResolver resolver = context.getApplicationContext().getContentResolver();
					fs = resolver.openInputStream(Uri.parse(infile));
					bytesAvailable = fs.available();
				} else {
					FileInputStream ins = new FileInputStream(new File(rootdir, infile));
					BufferedInputStream bis = new BufferedInputStream(ins, 4096);
					bytesAvailable = bis.available();
					fs = bis;
				}
			}
			
			byte[] data;
			if (method == 0) {
				String param = "";
				int offset = url.indexOf("?");
				if (offset > -1) {
					param = url.substring((offset + 1));
					url = url.substring(0, offset);
				}
				byte[] bytes = param.getBytes("utf8");
				// The buffer size relies on available() as the file length, so the file bytes are
				// copied in right after the query bytes.
				data = new byte[bytes.length + bytesAvailable];
				for (int i = 0; i < bytes.length; i++) {
					data[i] = bytes[i];
				}
				if (fs != null) {
					fs.read(data, bytes.length, bytesAvailable);
				}
				contentType = "application/x-www-form-urlencoded";
			} else {
				// Closing delimiter CRLF--boundary--, which ends the multipart body after the file
				// bytes.
				String end = lineEnd + boundaryPrefix + boundary + boundaryPrefix;
				// With no content type given, it is guessed from infile's extension, falling back
				// to application/octet-stream.
				if (contentType == null) {
					String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
							MimeTypeMap.getFileExtensionFromUrl(infile));
					if (mimeType == null || mimeType.trim() == "") {
						mimeType = "application/octet-stream";
					}
					contentType = mimeType;
				}
				StringBuilder prefix = new StringBuilder();
				// Each form entry becomes its own part, written before the file part.
				Set<Entry<String,String>> formset = values.entrySet();
				for (Iterator<Entry<String, String>> it = formset.iterator(); it.hasNext();) {
					Entry<String, String> ent = it.next();
					prefix.append(boundaryPrefix);
					prefix.append(boundary);
					prefix.append(lineEnd);
					prefix.append("Content-Disposition: form-data; name=\"");
					prefix.append(ent.getKey());
					prefix.append("\"");
					prefix.append(lineEnd);
					prefix.append(lineEnd);
					prefix.append(ent.getValue());
					prefix.append(lineEnd);
				}
				// The file always goes in a part named "upload", with infile as the filename.
				prefix.append(boundaryPrefix);prefix.append(boundary);prefix.append(lineEnd);
				prefix.append("Content-Disposition: form-data; name=\"");
				prefix.append("upload");
				prefix.append("\"; filename=\"");
				prefix.append(infile);
				prefix.append("\"");
				prefix.append(lineEnd);
				prefix.append("Content-Type: ");
				prefix.append(contentType);
				prefix.append(lineEnd);
				prefix.append(lineEnd);
				
				byte[] bytes = prefix.toString().getBytes("utf8");
				byte[] endBytes = end.getBytes("utf8");
				// Layout is prefix bytes, then file bytes, then closing delimiter, so the offsets
				// below add up to exactly data.length.
				data = new byte[bytes.length + bytesAvailable + endBytes.length];
				for (int i = 0; i < bytes.length; i++) {
					data[i] = bytes[i];
				}
				if (fs != null) {
					fs.read(data, bytes.length, bytesAvailable);
				}
				for (int i = 0; i < endBytes.length; i++) {
					data[bytes.length + bytesAvailable + i] = endBytes[i];
				}
				// The request header must carry the boundary, so the per-file content type is
				// replaced here.
				contentType = "multipart/form-data; boundary=" + boundary;
			}
			if (fs != null) {
				fs.close();
			}
			
			// For method 0, url has already had its query string removed above.
			this.request.setPostData(url, data);
			this.request.setContentType(contentType);
			config.addTask(this);
		} catch(Exception e) {
			if (fs != null) {
				try {
					fs.close();
				} catch(IOException closeError) {
					closeError.printStackTrace();
				}
			}
			e.printStackTrace();
			return;
		}
	}
	
	/**
	 * Created with no Looper argument, so it runs on the thread that constructed the task;
	 * messages other than what 0 are ignored.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != 0) {
				return;
			}
			
			Object resultObject = null;
			// Most branches evaluate only while result is still 0; actions 5, 6, 7, 10, 11 and any
			// unlisted action report result unchanged.
			switch (NetTask.this.action) {
			case 0:
				{
					if (NetTask.this.result == 0) {
						NetTask.this.result = this.fetchPhoneNumber();
					}
				}
				break;
			case 1:
				{
					if (NetTask.this.result == 0) {
						// A missing response file gives 1; an existing one must contain OK.
						String testOkFilename = String.valueOf(NetTask.this.taskId);
						if (!AppLog.fileExists(PayConfig.dir, testOkFilename)) {
							NetTask.this.result = 1;
						} else {
							NetTask.this.result = this.checkOkFile();
						}
					}
				}
				break;
			case 2:
				{
					if (NetTask.this.result == 0) {
						NetTask.this.result = NetTask.this.queryStatus();
						if (NetTask.this.result == 3) {
							// The status text is passed to the listener only when queryStatus
							// gives 3.
							resultObject = NetTask.this.values.get("status");
						}
					}
				}
				break;
			case 5:
				break;
			case 6:
				break;
			case 7:
				break;
			case 8:
				{
					if (NetTask.this.result == 0) {
						NetTask.this.result = this.checkStoredResult();
					}
				}
				break;
			case 9:
				{
					if (NetTask.this.result == 0) {
						NetTask.this.result = this.checkStoredResult();
					}
				}
				break;
			case 10:
				break;
			case 11:
				break;
			case 13:
				{
					if (NetTask.this.result == 0) {
						NetTask.this.result = this.checkResultText();
					}
				}
				break;
			case 14:
				{
					if (NetTask.this.result == 0) {
						NetTask.this.values.clear();
						NetTask.this.result = this.fetchTid();
						// The full webview URL goes to the listener, while fetchTid stores only
						// its tid part.
						resultObject = NetTask.this.values.containsKey("url") ? NetTask.this.values.get("url") : null;
					}
				}
				break;
			case 15:
				{
					if (NetTask.this.result == 0) {
						NetTask.this.result = this.checkResultText();
					}
				}
				break;
			case 16:
				{
					if (NetTask.this.result == 0) {
						// The task id is passed back as text so the caller can find its response.
						resultObject = String.valueOf(NetTask.this.taskId);
					}
				}
				break;
			case 17:
				{
					// Unlike the other branches, this one always overwrites result: a file whose
					// text is "1" (any case) gives 0, and an empty, missing or unreadable file
					// gives 3.
					StringBuilder resultData = new StringBuilder();
				
					InputStream fs = null;
					try {
				    	File file = new File(PayConfig.dir, String.valueOf(NetTask.this.taskId));
				    	fs = new FileInputStream(file);
					    int length = fs.available();   
			            byte[] data = new byte[length];
			            fs.read(data);
			            fs.close();
			            String segments = EncodingUtils.getString(data, "UTF-8");
			            resultData.append(segments);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (fs != null) {
							try {
								fs.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					String readFile = resultData.length() > 0 ? resultData.toString() : null;
					if (readFile == null) {
						NetTask.this.result = 3;
					} else if (readFile.equalsIgnoreCase("1")) {
						NetTask.this.result = 0;
					} else {
						NetTask.this.result = 3;
					}
				}
				break;
			default:
				break;
			}
			
			if (NetTask.this.listener != null) {
				NetTask.this.listener.onComplete(NetTask.this.result, NetTask.this.tag, resultObject);
			}
			// Clearing the listener means a repeated message cannot notify the caller twice.
			NetTask.this.listener = null;
			
			// Release local resources
			NetTask.this.deleteResult();
		}
		
		// Returns 0 when a mobile element was parsed, 3 when parsing succeeded without one, and 1
		// when the file is missing or parsing throws.
		private int fetchPhoneNumber() {
			int result = 1;
			InputStream is = null;
			NetTask.this.clearValues();
			XmlParser.ElementHandler taskHandler = new XmlParser.ElementHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
				}
				
				@Override
				public void endElement(String uri, String localName, String content) {
					if (localName.equalsIgnoreCase("mobile")) {
						NetTask.this.values.put("phoneNumber", content);
					}
				}
			};
			
			try {
				is = NetipayApp.getInstance().openFileStream(PayConfig.dir, String.valueOf(NetTask.this.taskId));
				if (is == null) {
					return 1;
				}
				XmlParser xml = new XmlParser(taskHandler);
				xml.parse(is);
				is.close();
				if (NetTask.this.values.containsKey("phoneNumber")) {
					result = 0;
				} else {
					result = 3;
				}
			} catch(Exception e) {
				if (is != null) {
					try {
						is.close();
					} catch(IOException closeError) {
						closeError.printStackTrace();
					}
				}
				e.printStackTrace();
				result = 1;
			}
			return result;
		}
		
		// A null read, which happens when the file cannot be read, counts as a bad response (3),
		// not a missing one.
		private int checkOkFile() {
			String okText = NetTask.this.readFileText(PayConfig.dir, String.valueOf(NetTask.this.taskId));
			if (okText == null || !okText.equalsIgnoreCase("OK")) {
				return 3;
			} else {
				return 0;
			}
		}
		
		// Both "ok" and "fail" count as a valid answer (0); any other text, or no file, gives 3.
		private int checkResultText() {
			String readFile = NetipayApp.getInstance().readTextFile(PayConfig.dir, String.valueOf(NetTask.this.taskId));
			if (readFile == null ||
					!(readFile.equalsIgnoreCase("ok") || readFile.equalsIgnoreCase("fail"))) {
				return 3;
			} else {
				return 0;
			}
		}
		
		// Gives 0 only when the whole file decodes to OK ignoring case; a missing file gives 3
		// here, not 1.
		private int checkStoredResult() {
			final String avalueOK = "OK";
			int result = 0;
			FileInputStream fs = null;
			
			try {
				File file = new File(PayConfig.dir, String.valueOf(NetTask.this.taskId));
				fs = new FileInputStream(file);
			    byte[] data = new byte[fs.available()];
			    fs.read(data);
			    fs.close();
			    String readStr = EncodingUtils.getString(data, "UTF-8");
			    if (!readStr.equalsIgnoreCase(avalueOK)) {
			    	result = 3;
			    }
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				result = 3;
			} catch (IOException e) {
				e.printStackTrace();
				result = 3;
			} finally {
				if (fs != null) {
					try {
						fs.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return result;
		}
		
		// Parses the response for a webview element and stores the tid query value from its URL.
		private int fetchTid() {
			int result = 0;
			InputStream fs = null;
			NetTask.this.clearValues();
			XmlParser.ElementHandler taskHandler = new XmlParser.ElementHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
				}
				
				@Override
				public void endElement(String uri, String localName, String content) {
					if (localName.equals("webview")) {
						NetTask.this.values.put("url", content);
					}
				}
			};
			
			try {
				String readStr = NetipayApp.getInstance().readTextFile(PayConfig.dir, String.valueOf(NetTask.this.taskId));
				if (readStr == null) {
					return 1;
				}
		    	fs = new ByteArrayInputStream(readStr.getBytes("UTF-8"));
			    XmlParser xml = new XmlParser(taskHandler);
			    xml.parse(fs);
			    fs.close();
			    if (NetTask.this.values.containsKey("url")) {
			    	readStr = String.valueOf(NetTask.this.values.get("url"));
			    	// For example, "…?x=1&tid=42&y=2" takes the text after the last "tid=", giving
			    	// "42&y=2", and then cuts it at "&" to get "42".
			    	int index = readStr.lastIndexOf("tid=");
			    	if (index == -1) {
			    		result = 3;
			    	} else {
			    		String substr = readStr.substring(index + 4);
			    		index = substr.indexOf("&");
			    		substr = index >= 0 ? substr.substring(0, index) : substr;
			    		NetipayApp.getInstance().setTid(substr);
			    	}
			    } else {
			    	result = 3;
			    }
			} catch(Exception e) {
				if (fs != null) {
					try {
						fs.close();
					} catch(IOException closeError) {
						closeError.printStackTrace();
					}
				}
				e.printStackTrace();
				result = 1;
			}
			return result;
		}
	};
	
	/**
	 * sendMessage only queues, so the response is checked later on the handler's thread rather
	 * than inside this call.
	 */
	public void execute(int taskId) {
		this.taskId = taskId;
		
		Message ms = new Message();
		ms.what = 0;
		ms.obj = null;
		this.handler.sendMessage(ms);
	}
	
	/**
	 * Returns null when the file is missing or a read fails; an empty file gives an empty string.
	 */
	private String readFileText(String rootdir, String filename) {
		FileInputStream fs = null;
		String readStr = null;
		try {
	    	File file = new File(rootdir, filename);
	    	fs = new FileInputStream(file);
		    int length = fs.available();   
            byte[] data = new byte[length];
            fs.read(data);
            fs.close();
            readStr = EncodingUtils.getString(data, "UTF-8");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			readStr = null;
		} catch (IOException e) {
			e.printStackTrace();
			readStr = null;
		} finally {
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return readStr;
	}
}
