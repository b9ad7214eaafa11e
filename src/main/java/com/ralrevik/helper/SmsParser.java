/*
 * Turns the PDUs carried in an incoming-SMS intent into one entry per sender address. Message
 * bodies from the same sender are appended in arrival order. It returns null when there are no
 * extras, no PDUs, or when decoding fails at any point.
 */
package com.ralrevik.helper;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.util.ArrayList;

public class SmsParser {
	
	/**
	 * Ten minutes in milliseconds: 10*60*1000 = 600000.
	 */
	static long timeoutMillis = 10*60*1000;
	
	public static class SmsConversation {
		public String address;
		public StringBuilder body;
	}
	
    public static ArrayList<SmsConversation> parseSmsMessages(Intent intent){
    	Bundle bundle = intent.getExtras();
    	if (bundle == null) {
    		return null;
    	}
    	// Each element of the "pdus" extra is cast to byte[] and decoded as one SmsMessage.
    	Object messages[] = (Object[])bundle.get("pdus");		
		if ( messages == null || messages.length == 0 ) {
			return null;
		}
		ArrayList<SmsConversation> conversations = null;//会话记录
		try {
    		conversations = new ArrayList<SmsParser.SmsConversation>();
    		
    		for (Object object : messages) {
    			SmsMessage  message = SmsMessage.createFromPdu((byte[]) object);
    			
        		String body = message.getMessageBody();
        		String from = message.getOriginatingAddress();
        		
        		boolean isExist = false;
        		int size = conversations.size();
        		// Linear search for an existing sender: PDUs from A, B and A give two entries, and
        		// A's body holds the first and third texts joined with no separator.
        		for (int j = 0; j < size ; j++) {
        			SmsConversation last_conversation = conversations.get(j);
        			// Messages without an address are grouped together with each other.
        			if ( last_conversation.address == null ? from == null : last_conversation.address.equals(from)){
	        			//相同号码
	        			if ( last_conversation.body != null ) {
	        				last_conversation.body.append(body);
						}else {
							last_conversation.body = new StringBuilder();
							last_conversation.body.append(body);
						}
        				isExist = true;
        				break;
        			}
				}
        		if ( !isExist ) {
        			SmsConversation new_conversation = new SmsConversation();
        			new_conversation.address = from;
        			new_conversation.body = new StringBuilder();
        			new_conversation.body.append(body);
					conversations.add(new_conversation);
				}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		// Any exception discards the partial list, so callers see null both for a failure and
    		// for an empty intent.
    		conversations = null;
		}
    	return conversations;
    }
   
}
