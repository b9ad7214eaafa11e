/*
 * Holds checkout state in one process-wide instance. startSession picks cart items from the app's
 * product details by cart type and clears earlier results. syncCart then uploads those items
 * through the service. onRequestResult and onPaymentMethodsResult store the quote or payment
 * methods and notify the listener or payment callback. startSession must run first, because
 * syncCart returns false while cartItems is null or empty.
 */
package com.ralrevik.transaction.checkout;

import com.ralrevik.data.ProductDetailData;
import com.ralrevik.order.Cart;
import com.ralrevik.order.PaymentMethod;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeService;
import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.playe.api.ApiError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CheckoutSession {
	
	/**
	 * Receives the status code that onRequestResult gets for request code 1100, whether it
	 * succeeded or not.
	 */
	public static interface CheckoutListener {
		
		public abstract void onResult(int result);
		
	}
	
	/**
	 * On success error is null; on failure it is the stored paymentError.
	 */
	public static interface PaymentCallback{
		
		public void onComplete(boolean success, ApiError error);
		
	}
    
    public static enum CartType{
        
        PHYSICAL, DIGITAL
        
    }
    
    public static enum DeliveryMethod{
        
        /**
         * label is what toString returns, and code is passed to sendDeliveryRequest as the
         * delivery mode.
         */
        DELIVERY("Normal Delivery", 1), PREMIUM_DELIVERY("Premium Delivery", 2);
        
        private final String label;
        private final int code;
        
        private DeliveryMethod(String label, int code){
            this.label = label;
            this.code = code;
        }
        
        @Override
        public String toString(){ return label; }
        
        public int getCode(){ return code; }
        
    }
	
	private static CheckoutSession INSTANCE = new CheckoutSession();
	
	private CheckoutListener listener;
	private ArrayList<ProductDetailData> cartItems;
	private Cart quote;
	private ApiError shippingError = null;
	private ApiError paymentError = null;
	private List<PaymentMethod> paymentMethods;
	private PaymentCallback paymentCallback;
	/**
	 * True only after both server steps in syncCart succeed; startSession, the start of syncCart
	 * and every 1100 result reset it to false.
	 */
	public boolean synced = false;
	
	public static CheckoutSession getInstance(){
	    return INSTANCE;
	}
	
	private CheckoutSession(){}
	
	/**
	 * Returns the live list; it is null until startSession first succeeds.
	 */
	public ArrayList<ProductDetailData> getCartItems(){
	    return cartItems;
	}
	
	public Cart getQuote() {
        return quote;
    }
	
	/**
	 * A null type returns false and leaves all earlier state in place.
	 */
	public boolean startSession(CartType type){
	    if (type == null){ return false; }
	    
	    PlayeUtils.logError("Starting Checkout Session");
	    cartItems = new ArrayList<ProductDetailData>();
	    
	    // A type_id of "virtual" in any case marks a DIGITAL item. For example, one virtual item
	    // and two other items give two items for PHYSICAL and one for DIGITAL.
	    if (type == CartType.PHYSICAL) {
	        for (ProductDetailData detail : PlayeApp.instance.getProductDetails()){
	            if (!"virtual".equalsIgnoreCase(detail.productDetail.type_id)){
	                cartItems.add(detail);
	                PlayeUtils.logError("Adding: " + detail.productDetail.entity_id);
	            }
	        }
	    } else {
	        for (ProductDetailData detail : PlayeApp.instance.getProductDetails()){
	            if ("virtual".equalsIgnoreCase(detail.productDetail.type_id)){
	                cartItems.add(detail);
	                PlayeUtils.logError("Adding: " + detail.productDetail.entity_id);
	            } else {
	                PlayeUtils.logError("Ignoring: " + detail.productDetail.entity_id);
	                PlayeUtils.debugLog(detail);
	            }
	        }
	    }
	    
	    // Drop the quote, errors, payment methods and sync state from any earlier session so none
	    // carry over to the new cart.
	    quote = null;
	    synced = false;
	    shippingError = null;
	    paymentError = null;
	    paymentMethods = null;
	    return true;
	}
	
	public boolean syncCart(PlayeService service, DeliveryMethod method, boolean uploadProducts){
	    // Without a service or with no items, nothing changes and false is returned.
	    if (service != null && cartItems != null && cartItems.size() > 0){
	        synced = false;
	        PlayeUtils.logError("Synchronizing cart with server");
	        // The old quote is dropped before syncing, so a failed sync leaves quote null.
	        quote = null;
	        
	        // With a delivery method, a shipping fee is requested and flat-rate shipping is set.
	        // With a null method, the cart is only uploaded and store pickup is set.
	        if (method != null){
	            PlayeUtils.logError("Requesting shipping fee and then upload cart");
	            int deliveryMode = method.getCode();
                // If either call returns false, synced stays false and execution falls through to
                // return false.
                if (service.sendDeliveryRequest(cartItems, deliveryMode)){
                    if (service.setShippingMethodForProductType(0, "flatrate_flatrate", uploadProducts)){
                        synced = true;
                        return true;
                    }
                }
	        } else {
	            PlayeUtils.logError("Uploading cart only");
	            if (service.sendProductOrder(cartItems, null)){
	                if (service.setShippingMethodForProductType(0, "gamificshipping_storepickup", uploadProducts)){
	                    synced = true;
	                    return true;
	                }
	            }
	        }
	    }
	    return false;
	}
	
	public void onRequestResult(int requestCode, int statusCode, Object responseBody){
	    // Other request codes are ignored. On status 200 the quote comes from the app's payment
	    // session. On any other status the earlier shippingError is kept, and the listener is
	    // still told the status.
	    if (requestCode == 1100){
	        synced = false;
            if (statusCode == 200){
                shippingError = null;
                quote = PlayeApp.instance.getPaymentSession();
            }
            
            if (listener != null){ listener.onResult(statusCode); }
	    }
	}
	
	@SuppressWarnings("unchecked")
	public void onPaymentMethodsResult(int requestCode, int statusCode, Object responseBody){
	    // Success needs status 1 and an ArrayList body; anything else stores a fixed error and
	    // reports failure.
	    if (statusCode != 1 || !(responseBody instanceof ArrayList<?>)){
	        paymentError = new ApiError("Unable to get payment methods. Please try again");
	        if (paymentCallback != null){ paymentCallback.onComplete(false, paymentError); }
	    } else {
	        paymentError = null;
	        ArrayList<?> methods = (ArrayList<?>) responseBody;
	        // A new list replaces any payment methods from an earlier call.
	        paymentMethods = new ArrayList<PaymentMethod>();
	        paymentMethods.addAll((Collection<? extends PaymentMethod>) methods);
	        if (paymentCallback != null){ paymentCallback.onComplete(true, null); }
	    }
	}

	public void setListener(CheckoutListener listener) {
		this.listener = listener;
	}
}
