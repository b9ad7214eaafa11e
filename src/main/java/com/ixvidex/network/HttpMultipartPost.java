/*
 * Runs one HTTP request on an AsyncTask worker thread and delivers the response body text, or
 * null, to an optional callback. Each constructor adds the task to the static lsPosTasks list.
 * onPreExecute, onPostExecute and onCancelled remove it again. doInBackground builds a new client
 * for each run through InitializeAcceptAll and initializeShared. It then sends either a multipart
 * POST of files and form parts, publishing percent progress, or, on the bNormal path, a GET or
 * url-encoded POST built from string parts or from the URL's query string. setType, setCallBack
 * and setCallBackMsg store values that are read only when progress and the result are delivered.
 */
package com.ixvidex.network;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.ralrevik.playe.PlayeApp;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import com.ixvidex.mechat.Common;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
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
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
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
 * The AsyncTask parameters ignore any HttpResponse passed to execute, publish Integer percentages,
 * and return the response body as a String.
 */
public class HttpMultipartPost	extends AsyncTask<HttpResponse, Integer, String> {
	
	public interface CallBack{
		/**
		 * iType is whatever was passed to setType, iProgress is the published percentage, and
		 * userParam is the object given to the constructor.
		 */
		public void update(int iType,Integer iProgress,Object userParam);
	}
	public interface CallBackMsg{
		/**
		 * sMsg is the response body, or null when the client could not be built, the response had
		 * no entity, or an IOException occurred.
		 */
		public void msg(int iType,String sMsg,Object userParam);
	}
	private CallBack mCallBack;
	private CallBackMsg mCallBackMsg;
	private String url;
	public Object getUserParam(){
		return userObj;
	}
	/**
	 * Charset for the multipart text. The constructors that take sEncoding fall back to UTF-8 when
	 * it is null or empty, and the last constructor leaves this default in place.
	 */
	private String encode="UTF-8";
	private String[] files;
	/**
	 * Form field name given to every file part. All files in one request share it.
	 */
	private String sFileNameType="upload";
	public void setFileNameType(String s){
		sFileNameType=s;
	}
	/**
	 * Entries are sent as request headers, not as form fields.
	 */
	private HashMap<String, String> pHashMap;	
	private Object userObj;
	private FormBodyPart[] parts;
	/**
	 * Leaves bNormal false, so the request always takes the multipart path.
	 */
	public HttpMultipartPost(String sURL,Object userObj,String[] sFiles,String sEncoding,
			FormBodyPart... parts) {
		url=sURL;
		this.files=sFiles;
		this.parts=parts;
		this.userObj=userObj;
		this.encode=TextUtils.isEmpty(sEncoding)? "UTF-8":sEncoding;
		bNormal=false;
		lsPosTasks.add(this);
	}
	public HttpMultipartPost(String sURL,Object userObj, String[] sFiles,String sEncoding,boolean isResume, FormBodyPart... parts) {
		url=sURL;
		this.files=sFiles;
		this.parts=parts;
		this.userObj=userObj;
		this.encode=TextUtils.isEmpty(sEncoding)? "UTF-8":sEncoding;
		// Field initializers run before this body, so the 180000 ms set here replaces the 20000 ms
		// default for both the connect and socket timeouts.
		if(isResume) iTimeOunt=3*60*1000;
		bNormal=false;		
		lsPosTasks.add(this);
	}	
	public HttpMultipartPost(String sURL,Object userObj, String[] sFiles,String sEncoding,
			HashMap<String, String> pHashMap) {
		super();
		url=sURL;
		this.files=sFiles;
		this.pHashMap=pHashMap;
		this.userObj=userObj;
		this.encode=TextUtils.isEmpty(sEncoding)? "UTF-8":sEncoding;
		bNormal=false;
		lsPosTasks.add(this);
	}

	/**
	 * bNormal true selects the GET or url-encoded POST path. doInBackground still switches to
	 * multipart while the app is not in the foreground.
	 */
	public HttpMultipartPost(String sURL,Object userObj, HashMap<String, String> pHashMap, FormBodyPart... parts) {
		super();
		url=sURL;
		this.userObj=userObj;
		this.pHashMap=pHashMap;
		this.parts=parts;
		bNormal=true;
		lsPosTasks.add(this);
	}
	/**
	 * false means a multipart POST. true means a plain GET or url-encoded POST.
	 */
	boolean bNormal=false;
	/**
	 * Milliseconds, applied in initializeShared as both the connection timeout and the socket read
	 * timeout.
	 */
	int iTimeOunt=20*1000;
	@Override
	protected void onPreExecute() {		
		// The throw happens inside execute on the calling thread, so onPostExecute will never run.
		// The task is removed from lsPosTasks here first, or it would stay listed.
		if (!URLUtil.isNetworkUrl(url)) {
			lsPosTasks.remove(this);
			throw new IllegalArgumentException("unvalid url for post!");
		}	
	}
	private long totalSize;
	/**
	 * Used only to give each run's worker thread a numbered name.
	 */
	private static int iCount=0;
	@Override
	protected String doInBackground(HttpResponse... params) {
		HttpResponse response=null;
		++iCount;
		Thread.currentThread().setName("HttpMultipartPost"+String.valueOf(iCount));
		DefaultHttpClient client=null;
		try {
			client=InitializeAcceptAll();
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
		// A null client means setup threw. The caller's CallBackMsg then receives null.
		if( client ==null ){
			return null;
		}
		// In the background, a task built for the plain path is sent as multipart instead.
		if( PlayeApp.instance.foreground== false){
			bNormal=false;
		}
		try {
			if( bNormal == false)
			{
				HttpContext localContext = new BasicHttpContext(); 	
				HttpPost post = new HttpPost(url);
				CustomMultiPartEntity entity=new CustomMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,null,
						Charset.forName(encode),
						new CustomMultiPartEntity.ProgressListener() {
							@Override
							public void transferred(long num) {
								// Percent of bytes written so far against totalSize. For example,
								// 512 of 2048 bytes gives 25. totalSize is set before execute
								// starts the transfer.
								publishProgress((int) ((num / (float) totalSize) * 100));
							}
						});
				if(files !=null){
					for (String sFile : files) {
						// The MIME type is looked up from the file extension. An unknown extension
						// falls back to application/octet-stream.
						String fileExt=MimeTypeMap.getFileExtensionFromUrl(sFile);
						String mt=MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
	        			if( mt !=null&&mt.trim()!=""){
	                		entity.addPart(sFileNameType, new FileBody(new File(sFile),mt));
	               		}
	                	else {
	                		entity.addPart(sFileNameType, new FileBody(new File(sFile),"application/octet-stream"));
	              		}
					}			
				}
				// Add parts particular to the task 
				if( parts!=null){
					for (FormBodyPart formBodyPart : parts) {
						entity.addPart(formBodyPart);
					}			
				}
				if(pHashMap != null ){
					for (Map.Entry<String, String> entry :pHashMap.entrySet() ) {
						post.setHeader(entry.getKey(), entry.getValue());
					}
				}
				// Measured only after every file and form part has been added, because the
				// progress math divides by it.
				totalSize=entity.getContentLength(); 	
				post.setEntity(entity);	
				// setHeader replaces headers of the same name, so this overrides any User-Agent
				// entry from pHashMap on the multipart path.
				post.setHeader("User-Agent", "imes");
				response = client.execute(post,localContext);
				// Read before the body. getCookiess returns a value only for status 200.
				String sCoookiess=getCookiess( response );
				HttpEntity resEntity = response.getEntity();
				
				if (resEntity == null) {
					return null;
				}
				// EntityUtils decodes with the charset from the response Content-Type, or with
				// ISO-8859-1 when none is given.
				String result = EntityUtils.toString(resEntity); 
				///consume the content, or close the input stream
				response.getEntity().consumeContent();
				result=parseData(sCoookiess,result);
				return result;
			}
			else{
				// Plain path. The request data comes either from string parts or from the URL's
				// own query string.
				String sURL=null;
				String sPostParam=null;
				if( parts != null )
				{
					// Parts are joined as name=value pairs separated by &. For example, parts
					// a="1" and b="2" give "a=1&b=2".
					sURL=url;						
					StringBuilder sAddParam=new StringBuilder();
					boolean bFirst=true;
					for (FormBodyPart formBodyPart : parts) {
						// Each part on this path must carry a StringBody. Any other body type
						// fails this cast.
						StringBody sBody= (StringBody) formBodyPart.getBody();
						String sName=formBodyPart.getName();
						java.io.ByteArrayOutputStream src=new java.io.ByteArrayOutputStream();
						sBody.writeTo(src);
						// Decodes the written bytes back with the body's own charset, so the value
						// matches the original text.
						String sText=src.toString(sBody.getCharset());
						if( bFirst ==true){
							sAddParam.append(sName).append("=").append(sText);
							bFirst=false;
						}
						else{
							sAddParam.append("&").append(sName).append("=").append(sText) ;
						}
					}
					sPostParam=sAddParam.toString();
				}
				else {
					// split the query string off the url
					int idx=url.indexOf("?");
					if(idx > -1){
						sPostParam = url.substring(idx+1);
						sURL=url.substring(0,idx);
					}
					else{
						sURL=url;						
					}
				}
				// With no parameters the request becomes a GET to sURL. Any query part has already
				// been cut off.
				if( TextUtils.isEmpty(sPostParam) ){
					HttpRequestBase request=new HttpGet(sURL);					
					// Set before the pHashMap headers, so a User-Agent entry in the map wins on
					// this GET path.
					request.setHeader("User-Agent", "imes");
					if(pHashMap != null ){
						for (Map.Entry<String, String> entry :pHashMap.entrySet() ) {
							request.setHeader(entry.getKey(), entry.getValue());
						}
					}
					response=(HttpResponse) client.execute(request);
					String sCoookiess=getCookiess( response );
					if (response.getEntity() == null) {
						return null;
					}
					String result = EntityUtils.toString(response.getEntity());   
					response.getEntity().consumeContent();
					result=parseData(sCoookiess,result);
					return result;
				}else{
					byte[] baPostParam=null;
					// The form body is always sent as UTF-8 bytes, whatever encoding was passed to
					// the constructor.
					baPostParam=sPostParam.getBytes("utf8");
					HttpPost post=new HttpPost(sURL);
					if(pHashMap != null )
					{
						for (Map.Entry<String, String> entry :pHashMap.entrySet() ) {
							post.setHeader(entry.getKey(), entry.getValue());
						}
					}
					post.setHeader("User-Agent", "imes");
					AbstractHttpEntity entity = new ByteArrayEntity(baPostParam);
					post.setEntity(entity);
					// The content type is set on the entity, and HttpClient sends it as the
					// Content-Type header.
					entity.setContentType("application/x-www-form-urlencoded");
					response = client.execute(post);
					HttpEntity resEntity = response.getEntity();
					
					if (resEntity == null) {
						return null;
					}
					
					String result = EntityUtils.toString(resEntity);  
					String sCoookiess=getCookiess( response );
					///consume the content, or close the input stream
					if(response != null)
						response.getEntity().consumeContent();
					result=parseData(sCoookiess,result);
					return result;
				}
				
			}
		} 
		catch (IOException e) {
			// Releases any response stream before the method falls through to return null.
			if(response != null)
				try {
					response.getEntity().consumeContent();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
		 }
		finally {
			// Every run builds its own connection manager, so shutting it down here closes that
			// run's connections and nothing is shared between tasks.
			client.getConnectionManager().shutdown();
		}
		return  null;
	}
	/**
	 * Returns the first value of the response header with the given name, but only when the status
	 * is 200. Otherwise it returns null.
	 */
	private String getCookiess(HttpResponse rs) {
		String sCoookiess=null;
		if( rs != null )
		{
			StatusLine sline=rs.getStatusLine();
			{
				int statusCode = sline.getStatusCode();
				if(statusCode == HttpStatus.SC_OK )
				{
					final String sCoookiessKey="coookiess";
					Header[] pHeaders=rs.getHeaders(sCoookiessKey);
					if(pHeaders != null && pHeaders.length >0 ){
						Header sCookieheader=pHeaders[0];
						sCoookiess=sCookieheader.getValue();
					}
				}
			}
		}
		return sCoookiess;
	}
	/**
	 * Logs which of the two inputs is empty. In every case it returns sParam unchanged.
	 */
	private String parseData(String sCoookiess,String sParam) {
		if(TextUtils.isEmpty(sCoookiess)||TextUtils.isEmpty(sParam))
		{
			if(TextUtils.isEmpty(sCoookiess))Common.LogEx("post parseData sCoookiessKey null null");
			else Common.LogEx("post parseData sParam null null");
		}else{
			if( PlayeApp.instance.foreground ){
			}

		}
		return sParam;
	}
 
	@Override
	protected void onProgressUpdate(Integer... progress) { 
			// Runs on the UI thread for each publishProgress call. Only the first value is
			// forwarded.
			if(mCallBack != null)mCallBack.update(this.iType, progress[0], userObj);
	}

	@Override
	protected void onPostExecute(String sMsg){	
		// Delivers null results as well. The task is removed from lsPosTasks only after the
		// callback returns.
		if(mCallBackMsg!=null)mCallBackMsg.msg(this.iType, sMsg, userObj);
		lsPosTasks.remove(this);
	}

	@Override
	protected void onCancelled() {
		// Without this, a cancelled task would stay in lsPosTasks, because onPostExecute does not
		// run after cancellation.
		lsPosTasks.remove(this);
	}

 	private int iType;
	public void setType(int i){
		iType=i;
	}
	public void setCallBack(CallBack pCallBack) {
		this.mCallBack = pCallBack;
	}
	public void setCallBackMsg(CallBackMsg pCallBackMsg) {
		this.mCallBackMsg = pCallBackMsg;
	}
    /**
     * Registers http on port 80 and https on port 443 with the given TLS factory. Each route
     * allows up to maxConnectionToRoute pooled connections, and a caller waits 100 ms for a free
     * one. The retry handler allows zero retries, so each failed request surfaces once as an
     * IOException.
     */
    private DefaultHttpClient initializeShared(final SSLSocketFactory pSSLSocketFactory) { 
        final SchemeRegistry schemeRegistry = new SchemeRegistry(); 
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80)); 
        schemeRegistry.register(new Scheme("https", pSSLSocketFactory, 443)); 

        final HttpParams httpParams = new BasicHttpParams();  
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRoute() {
            @Override 
            public int getMaxForRoute(HttpRoute httpRoute) { 
                return maxConnectionToRoute; 
            } 
        });  
        ConnManagerParams.setTimeout(httpParams,100);
        HttpConnectionParams.setConnectionTimeout(httpParams, iTimeOunt);
        HttpConnectionParams.setSoTimeout(httpParams, iTimeOunt);
        
        ClientConnectionManager tsccm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        final DefaultHttpClient defaultHttpClient = new DefaultHttpClient(tsccm,httpParams);        
        final HttpRequestRetryHandler requestRetryHandler = new DefaultHttpRequestRetryHandler(0, false);
        defaultHttpClient.setHttpRequestRetryHandler(requestRetryHandler);   
        return defaultHttpClient; 
    } 
    /**
     * Creates a TLS SSLContext with no client keys and a NaiveTrustManager. The Apache
     * SSLSocketFactory constructor that wraps the javax factory is found by reflection, so a
     * lookup failure appears as one of the declared reflection exceptions.
     */
    public DefaultHttpClient InitializeAcceptAll()throws KeyManagementException,NoSuchAlgorithmException, SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException{
        final NaiveTrustManager naiveTrustManager = new NaiveTrustManager(null); 
		final TrustManager[] trustManagers = new TrustManager[] { naiveTrustManager }; 
		final SSLContext sslContext = SSLContext.getInstance("TLS"); 
		sslContext.init(new KeyManager[0], trustManagers, new SecureRandom());         
        final Constructor<SSLSocketFactory> sslSocketFactoryConstructor = SSLSocketFactory.class .getConstructor(javax.net.ssl.SSLSocketFactory.class); 
        final SSLSocketFactory sslSocketFactory = sslSocketFactoryConstructor.newInstance(sslContext.getSocketFactory());
        return initializeShared(sslSocketFactory); 
    }
	/**
	 * Forwards each certificate check and issuer query to the first trust manager from the default
	 * TrustManagerFactory.
	 */
	private static class NaiveTrustManager implements X509TrustManager { 
    	private X509TrustManager standardTrustManager = null; 

    	/** Constructor for NaiveTrustManager; delegates to the platform's default trust manager. */ 
    	public NaiveTrustManager(KeyStore keystore) { 
    		super(); 
    		TrustManagerFactory factory = null; 
    		try { 
    			factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()); 
    			// A null keystore, as InitializeAcceptAll passes, makes the factory use the
    			// platform's default trust store.
    			factory.init(keystore); 
    			final TrustManager[] trustManagers = factory.getTrustManagers(); 
    			// Turns an empty result into the same catch path as a missing algorithm.
    			// standardTrustManager then stays null.
    			if (trustManagers.length == 0) { 
    				throw new NoSuchAlgorithmException("no trust manager found"); 
    			} 
    			// The first manager is cast to X509TrustManager.
    			this.standardTrustManager = (X509TrustManager) trustManagers[0]; 
    		} catch (NoSuchAlgorithmException e) { 
    			e.printStackTrace(); 
    		} catch (KeyStoreException e) { 
    			e.printStackTrace(); 
    		} 
    	}

    	/** @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert. X509Certificate[],String authType) */ 
    	public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException { 
    		this.standardTrustManager.checkClientTrusted(certificates, authType); 
    	}

    	/** @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert. X509Certificate[],String authType) */ 
    	public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException { 
    		this.standardTrustManager.checkServerTrusted(certificates, authType); 
    	}

    	/** @see javax.net.ssl.X509TrustManager#getAcceptedIssuers() */ 
    	public X509Certificate[] getAcceptedIssuers() { 
    		return this.standardTrustManager.getAcceptedIssuers(); 
    	}

    } ///class NaiveTrustManager
    /**
     * Per-route connection cap returned by the ConnPerRoute in initializeShared.
     */
    private static final int maxConnectionToRoute = 10;     
    /**
     * Holds every task from construction until it finishes, is cancelled, or fails the URL check.
     * A task that is constructed but never executed stays in the list.
     */
    public static ArrayList<HttpMultipartPost> lsPosTasks =new ArrayList<HttpMultipartPost>(); 
}
