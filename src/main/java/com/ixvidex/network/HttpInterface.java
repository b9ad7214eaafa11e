/*
 * Callbacks through which CostomHttpClient reports stream completion, a successful response, or a
 * response error for a given task id.
 */
package com.ixvidex.network;

public interface HttpInterface {

    public void net_streamfinish(boolean nIsOk, int iTaskId, long iLen);

    public void net_responsesuccess(CostomHttpClient.HttpResponeWrapper httpRespone, int iTaskId);

    public void net_responseerror(CostomHttpClient.HttpResponeWrapper httpRespone, String sError, int iStatusCode, int iTaskId);

}
