/*
 * Turns product, cart, page and search details from the app's data objects into objects passed to
 * com.a.a.a.b_2.c().a(...), and echoes each value through PlayeUtils.logError. Empty platform and
 * genre become "(Not Set)", and several events also carry the local weekday and hour. Purchase
 * tracking fans out from a cart to one call per unit of each line item that is not excluded. The
 * screen-recording methods forward to the AppseeRecorder singleton, either directly or through a
 * short-lived activity whose onCreate starts recording. The class has no fields, and the time
 * helpers build a fresh formatter on each call.
 */
package com.ralrevik.playe.analytics;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.a.a.a.l;
import com.a.a.a.m;
import com.a.a.a.s;
import com.a.a.a.w;
import com.ralrevik.order.Cart;
import com.ralrevik.data.ProductData;
import com.ralrevik.data.ProductDetailData;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;

/**
 * Static helpers that report app events to analytics and control Appsee screen recording.
 */
public final class AnalyticsTracker {

	/**
	 * Reports an app launch together with the current hour and day
	 */
	public static void trackAppLaunch() {
		// Both values come from the device clock in the default time zone and locale; a Friday at
		// 9 pm gives Day "Friday" and Hour "21".
		String sDay = currentDay();
		String sHour = currentHour();

		com.a.a.a.b_2.c().a(new m("App Launch")
				.a("Hour", sHour)
				.a("Day", sDay));



		PlayeUtils.logError("Analytics: App Launch");
		PlayeUtils.logError("Analytics | Hour: " + sHour);
		PlayeUtils.logError("Analytics | Day: " + sDay);
	}

	/**
	 * Call this when a product is added to the cart
	 */
	public static void trackAddToCart(ProductDetailData productDetailData) {
		// productDetail must be non-null, because this method has no try/catch and a null product
		// throws to the caller.
		ProductData product = productDetailData.productDetail;
		String price = product.final_price;
		String currency = productDetailData.currency_code;
		String productName = product.name;
		String productId = ("" + product.entity_id).trim();
		String platform = product.getPlatform();
		String genre = product.getGenre();
		String attributeId = "" + product.attribute_set_id;

        // Only a type_id of "virtual", in any case, counts as Digital; every other value,
        // including null, is reported as Physical.
        String merchandiseType;
        if("virtual".equalsIgnoreCase(product.type_id)) { merchandiseType = MerchandiseType.DIGITAL.toString(); }
        else { merchandiseType = MerchandiseType.PHYSICAL.toString(); }

		String sDay = currentDay();
		String sHour = currentHour();

		// TextUtils.isEmpty is true for both null and "", so either one gets the "(Not Set)"
		// label.
		if(TextUtils.isEmpty(platform)) {
			platform = "(Not Set)";
		}

		if(TextUtils.isEmpty(genre)) {
			genre = "(Not Set)";
		}

		// The discount is the drop from the pre-discount price as a whole percent, truncated by
		// the int cast: 50 before and 40 now gives 10 / 50 * 100 = 20, while 30 before and 20 now
		// gives 33.33, stored as 33. A missing pre-discount price, or a price at or above it,
		// leaves 0.
		String beforeDiscountPrice = product.getBeforeDiscountPrice();
		int discountPercentage = 0;
		if(beforeDiscountPrice != null) {
			double discount = PlayeUtils.parseDoubleSafe(beforeDiscountPrice) - PlayeUtils.parseDoubleSafe(price);
			if(discount > 0.0) {
				discountPercentage = (int) (discount / PlayeUtils.parseDoubleSafe(beforeDiscountPrice) * 100);
			}
		}

		// The price is parsed to a double before BigDecimal.valueOf, so "19.90" is carried as
		// 19.9.
		com.a.a.a.a_2 event = new com.a.a.a.a_2()
				.a(BigDecimal.valueOf(PlayeUtils.parseDoubleSafe(price)))
				.b(productName)
				.a(productId)
				.c(platform)
				.a("% Discount", discountPercentage)
				.a("Genre", genre)
				.a("Attribute ID", attributeId)
                .a("Merchandise Type", merchandiseType)
				.a("Hour", sHour)
				.a("Day", sDay);

		PlayeUtils.logError("Analytics: Add to Cart");
		PlayeUtils.logError("Analytics | Name: " + productName);
		PlayeUtils.logError("Analytics | Price: " + BigDecimal.valueOf(PlayeUtils.parseDoubleSafe(price)));
		PlayeUtils.logError("Analytics | ID: " + productId);
		PlayeUtils.logError("Analytics | Platform: " + platform);
		PlayeUtils.logError("Analytics | % Discount: " + discountPercentage);
		PlayeUtils.logError("Analytics | Genre: " + genre);
        PlayeUtils.logError("Analytics | Merchandise Type: " + merchandiseType);

		// Currency is attached only when a code is present and is not "NONE". Currency.getInstance
		// throws IllegalArgumentException for a code it doesn't know; with no catch here, that
		// propagates before the last statement runs, so nothing is passed on.
		if(!TextUtils.isEmpty(currency) && !"NONE".equalsIgnoreCase(currency)) {
			event.a(Currency.getInstance(currency));
			PlayeUtils.logError("Analytics | Currency: " + Currency.getInstance(currency));
		}

		com.a.a.a.b_2.c().a(event);
	}

	/**
	 * Does nothing for a null cart, a null item list or an empty list; otherwise each line item
	 * not matched by PlayeUtils.isExcludedProduct is tracked on its own.
	 */
	public static void trackPurchaseAll(Cart cart) {
        if(cart == null || cart.items == null || cart.items.size() < 1) {
            PlayeUtils.logError("purchaseAll CartItems null");

            return;
        }

		ArrayList<ProductDetailData> orderCartItems = cart.items;

        PlayeUtils.logError("purchaseAll CartItems null" + orderCartItems.size());

		for(ProductDetailData orderCartItem : orderCartItems) {
			if(!PlayeUtils.isExcludedProduct(orderCartItem)) {
				trackPurchase(orderCartItem);
			}
		}
	}

	/**
	 * Reports one purchase event for each unit of the given cart item
	 */
	private static void trackPurchase(ProductDetailData productDetailData) {
        // All the work sits in one try block, so any failure, such as a null product or an unknown
        // currency code, is printed and the remaining units of this item are skipped, while
        // trackPurchaseAll carries on with the next item.
        try {
            ProductData product = productDetailData.productDetail;
            int quantity = productDetailData.iNum;
            String price = product.final_price;
            String currency = productDetailData.currency_code;
            // An item with an empty currency falls back to the app-wide ISO code from PlayeApp.
            if (TextUtils.isEmpty(currency)) {
                currency = PlayeApp.instance.getCurrencyIsoCode();
            }
            String productName = product.name;
            String productId = ("" + product.entity_id).trim();
            String platform = product.getPlatform();
            String genre = product.getGenre();
            String attributeId = "" + product.attribute_set_id;

            // Day and hour are read once, so every unit below carries the same time stamp even if
            // the loop runs across an hour boundary.
            String sDay = currentDay();
            String sHour = currentHour();

            if(TextUtils.isEmpty(platform)) {
                platform = "(Not Set)";
            }

            if(TextUtils.isEmpty(genre)) {
                genre = "(Not Set)";
            }

            String beforeDiscountPrice = product.getBeforeDiscountPrice();
            int discountPercentage = 0;
            if(beforeDiscountPrice != null) {
                double discount = PlayeUtils.parseDoubleSafe(beforeDiscountPrice) - PlayeUtils.parseDoubleSafe(price);
                if(discount > 0.0) {
                    discountPercentage = (int) (discount / PlayeUtils.parseDoubleSafe(beforeDiscountPrice) * 100);
                }
            }

            // One call per unit: an iNum of 3 gives three identical calls, and 0 or a negative
            // count gives none.
            for (int i = 0; i < quantity; i++) {
                s event = new s()
                        .a(BigDecimal.valueOf(PlayeUtils.parseDoubleSafe(price)))
                        .a(Currency.getInstance(currency))
                        .b(productName)
                        .a(productId)
                        .c(platform)
                        .a(true)
                        .a("% Discount", discountPercentage)
                        .a("Genre", genre)
                        .a("Attribute ID", attributeId)
                        .a("Hour", sHour)
                        .a("Day", sDay);

                com.a.a.a.b_2.c().a(event);

                PlayeUtils.logError("Analytics: Purchase");
                PlayeUtils.logError("Analytics | Name: " + productName);
                PlayeUtils.logError("Analytics | Price: " + BigDecimal.valueOf(PlayeUtils.parseDoubleSafe(price)));
                PlayeUtils.logError("Analytics | Currency: " + Currency.getInstance(currency));
                PlayeUtils.logError("Analytics | ID: " + productId);
                PlayeUtils.logError("Analytics | Platform: " + platform);
                PlayeUtils.logError("Analytics | % Discount: " + discountPercentage);
                PlayeUtils.logError("Analytics | Genre: " + genre);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
	}
	
	/*
	 * deliveryType = "Self Collection", "Normal Delivery", "Premium Delivery"
	 */
	public static void trackCompleteCheckout(Cart cart, DeliveryType deliveryType) {
        // Returns quietly for an empty cart; a null deliveryType or any other failure ends in the
        // catch, which only prints the stack trace.
        try {
            if(cart == null || cart.items == null || cart.items.size() <= 0) {
                return;
            }

            String sDay = currentDay();
            String sHour = currentHour();
            String totalPrice = cart.total;
            String currency = cart.currencyCode;
            // itemCount counts cart lines and totalItemCount sums their quantities, so lines with
            // iNum 2 and 3 give 2 and 5.
            int itemCount = cart.items.size();
            int totalItemCount = 0;
            for(ProductDetailData orderCartItem : cart.items) {
                totalItemCount += orderCartItem.iNum;
            }

            // DeliveryType.toString returns its description, so the value recorded is, for
            // example, "Normal Delivery" rather than the constant name.
            String sDeliveryType = deliveryType.toString();

            com.a.a.a.b_2.c().a(new m("Complete Checkout")
                    .a("Item count", itemCount)
                    .a("Total item count", totalItemCount)
                    .a("Delivery Type", sDeliveryType)
                    .a("Hour", sHour)
                    .a("Day", sDay));



            // totalPrice and currency are used only in these logs, and the call above has already
            // run, so an unknown currency code only cuts the logging short at the
            // Currency.getInstance line.
            PlayeUtils.logError("Analytics: Complete Checkout");
            PlayeUtils.logError("Analytics | Total Price: " + BigDecimal.valueOf(PlayeUtils.parseDoubleSafe(totalPrice)));
            PlayeUtils.logError("Analytics | Currency: " + Currency.getInstance(currency));
            PlayeUtils.logError("Analytics | Product Count: " + itemCount);
            PlayeUtils.logError("Analytics | Total Product Count: " + totalItemCount);
            PlayeUtils.logError("Analytics | Delivery Type: " + sDeliveryType);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
	}

	/**
	 * Call this whenever a user has navigated to a product's listing
	 */
	public static void trackProductView(ProductDetailData productDetailData) {
		// Unlike cart and purchase tracking, this attaches no price, discount, hour or day.
		ProductData product = productDetailData.productDetail;
		String productName = product.name;
		String productId = ("" + product.entity_id).trim();
		String platform = product.getPlatform();
		String genre = product.getGenre();
		String attributeId = "" + product.attribute_set_id;

		if(TextUtils.isEmpty(platform)) {
			platform = "(Not Set)";
		}

		if(TextUtils.isEmpty(genre)) {
			genre = "(Not Set)";
		}

		com.a.a.a.b_2.c().a(new l()
				.b(productName)
				.c(platform)
				.a(productId)
				.a("Genre", genre)
				.a("Attribute ID", attributeId));



		PlayeUtils.logError("Analytics: Product view");
		PlayeUtils.logError("Analytics | Name: " + productName);
		PlayeUtils.logError("Analytics | Platform: " + platform);
		PlayeUtils.logError("Analytics | Genre: " + genre);
	}

	/**
	 * Call this whenever a user has navigated to a category listing
	 */
	public static void trackCategoryView(String categoryId) {
		// categoryId is passed on as given; null and empty values are not filtered out.
		com.a.a.a.b_2.c().a(new m("Category View")
				.a("Category ID", categoryId));



		PlayeUtils.logError("Analytics: Category View");
		PlayeUtils.logError("Analytics | Category ID: " + categoryId);
	}

    public static void trackPageView(PageType pageType) {
        // PageType keeps the default enum toString, so the page name is the constant's own name,
        // such as "Wishlist", and renaming a constant changes the reported name.
        com.a.a.a.b_2.c().a(new m("Page View")
                .a("Page Name", pageType.toString()));


        PlayeUtils.logError("Analytics: Page View");
        PlayeUtils.logError("Analytics | Page Name: " + pageType.toString());
    }

	public static void trackSearch(String queryTerm) {
		// Null or empty search terms are dropped without any call.
		if(!TextUtils.isEmpty(queryTerm)){
			com.a.a.a.b_2.c().a(new w()
					.a(queryTerm));

			PlayeUtils.logError("Analytics: Search");
			PlayeUtils.logError("Analytics | Search Term: " + queryTerm);
		}
	}
	
	/**
	 * Call this to inform Google of a conversion for Adwords
	 */
	public static void trackAdWordsConversion() {
		com.google.ads.conversiontracking.a_2.a(PlayeApp.instance.getApplicationContext(), "YOUR_ADWORDS_CONVERSION_ID", "YOUR_ADWORDS_CONVERSION_LABEL", "1.00", true);
		
		PlayeUtils.logError("Analytics: AdWords Conversion");
	}

    /**
     * The description is what toString returns, and so it is the text trackCompleteCheckout
     * records and logs.
     */
    public enum DeliveryType {
        SELF_COLLECT("Self Collection"), DELIVERY("Normal Delivery"), PREMIUM_DELIVERY("Premium Delivery");

        private final String description;

        DeliveryType(String desc) {
            this.description = desc;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * Its toString text is what trackAddToCart records under "Merchandise Type".
     */
    public enum MerchandiseType {
        DIGITAL("Digital"), PHYSICAL("Physical");

        private final String description;

        MerchandiseType(String desc) {
            this.description = desc;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    public enum PageType {
        Wallet, Collection, Wishlist, Transactions, Achievements, Rewards, Cart, Notification, Faq, About, Profile, Vault, Chat
    }

    /**
     * Recording does not start within this call: it launches AnalyticScreenRecordStartActivity,
     * whose onCreate calls startAppseeRecording and then finishes.
     */
    public static void startScreenRecordActivity(Context context) {
        PlayeUtils.logError("[Appsee] Starting fake activity to start app recording");
        context.startActivity(new Intent(context, AnalyticScreenRecordStartActivity.class));
    }

    /**
     * Always passes false, which selects the production API key, and AppseeRecorder ignores the
     * call once recording has started.
     */
    public static void startAppseeRecording() {
        AppseeRecorder.getInstance().startRecording(false);
    }

    /**
     * Pause and resume are ignored until a start call has gone through.
     */
    public static void pauseAppseeRecording() {
        AppseeRecorder.getInstance().pauseRecording();
    }

    public static void resumeAppseeRecording() {
        AppseeRecorder.getInstance().resumeRecording();
    }

    /**
     * "EEEE" gives the full weekday name in the device's default locale, such as "Monday", so the
     * text depends on the language setting.
     */
    private static String currentDay() {
        String date = formatDate(now(), "EEEE");
        return date.trim();
    }

    /**
     * "HH" is the 24-hour hour with two digits: 9 am gives "09" and 9 pm gives "21".
     */
    private static String currentHour() {
        String date = formatDate(now(), "HH");
        return date.trim();
    }

    private static Date now() {
        Calendar cal = Calendar.getInstance();
        return cal.getTime();
    }

    /**
     * A new SimpleDateFormat with the default locale and time zone is built on every call, so no
     * formatter is shared between calls.
     */
    private static String formatDate(Date date, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }
}
