/*
 * Callbacks that report a download's response, error or completion, each tagged with its file id.
 */
package com.ralrevik.download;

public interface JobListener {
	void onResponse(XmlHandler.Response httpResponse, int fileId);
	void onError(XmlHandler.Response httpResponse,String error, int httpCode, int fileId);
	void onComplete(boolean b, int fileId,long size);
}
