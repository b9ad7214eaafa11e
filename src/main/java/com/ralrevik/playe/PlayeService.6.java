package com.ralrevik.playe;
import android.app.Service;
import android.os.Binder;
import com.ralrevik.activity.TransactionsActivity;
import com.ralrevik.data.AchievementData;
import com.ralrevik.data.AchievementDataItem;
import com.ralrevik.data.AllGroupData;
import com.ralrevik.data.CollectionData;
import com.ralrevik.data.Order_items;
import com.ralrevik.data.ProductData;
import com.ralrevik.data.ProductParam;
import com.ralrevik.data.RewardsData;
import com.ralrevik.data.TransComparator;
import com.ralrevik.data.TransactionItemData;
import com.ralrevik.data.TransactionsData;
import com.ralrevik.download.MultipartUploadTask;
import com.elvalia.mechat.CommonUtils;
import com.elvalia.mechat.MeChatApp.ChatCallback;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import org.apache.http.util.TextUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handlers share one signature: HTTP-style result, message, parsed JSON data, request parameter,
 * task id and callback. Each fills PlayeApp or cache state and reports 1 or 0 with a payload.
 */
public class PlayeService extends Service {

	MultipartUploadTask.ResultListener dataCallback;
	MultipartUploadTask.ProgressListener percentCallback;

	static public String networkType;

	void ignoreResponse(int result, String message, Object data, Object objParam,int wTaskId, ChatCallback callback) {
        //do nothing
    }

	void relayResponse1700(int result, String message, Object data,Object objParam,int wTaskId, ChatCallback callback) {
		boolean success = result==200;
		if(null!=callback)callback.msgCallback(1700, success?1:0, data);
	}

	void relayResponse1701(int result, String message, Object data,Object objParam,int wTaskId, ChatCallback callback) {
		boolean success = result==200;
		// Unlike 1700 and 1702, this relays objParam rather than the response data.
		if(null!=callback)callback.msgCallback(1701, success?1:0, objParam);
	}

	void relayResponse1702(int result, String message, Object data,Object objParam,int wTaskId, ChatCallback callback) {
		boolean success = result==200;
		if(null!=callback)callback.msgCallback(1702, success?1:0, data);
	}

	public final String mKeyUser;
	public final String queryPrefix;
	public final String customerIdKey;
	public final String linkGroupIdKey;
	public final String entityIdKey;
	public final String dateSentKey;

	public final String imageKey;
	public String pendingAvatarUrl;

	// Binder given to clients

	 public class LocalBinder extends Binder {
       public PlayeService getService() {
         return PlayeService.this;
     }
 }

	// Entity ids that are left out of collection listings
	private boolean isExcludedEntity(int id){
		return (id==63214 || id ==63213 || id==63011 || id==62987);
	}

	void parseAchievements(int result, String message, Object data,Object objParam,int wTaskId, ChatCallback callback) {
		Object response = message;

		AchievementData achievementData = new AchievementData();
		achievementData.achievementDataItems = new ArrayList<>();

		boolean success=false;
		// The cast is outside the try, so an objParam that is not a ProductParam throws out of the
		// handler and no callback runs.
		final int pullNewest = ((ProductParam)objParam).pullType;

		if(result==200) {
			JSONObject jsonDocArray = (JSONObject) data;

			try {
				achievementData.reward_points = jsonDocArray.getInt("reward_points");
				JSONObject achievements = jsonDocArray.getJSONObject("achievements");
				for (Iterator<?> iter = achievements.keys(); iter.hasNext();) {
					String key = (String) iter.next();

					AchievementDataItem achievementDataItem = new AchievementDataItem();
					JSONObject achievement= achievements.getJSONObject(key);
					achievementDataItem.name=optString(achievement,"name");
					achievementDataItem.points=optString(achievement,"points");
					achievementDataItem.icon=optString(achievement,"icon");
					achievementDataItem.description=optString(achievement,"description");
					achievementDataItem.short_description=optString(achievement,"short_description");
					achievementDataItem.achieved=(achievement.getInt("achieved")==1);
					achievementData.achievementDataItems.add(achievementDataItem);
				}

				//set  flag for load all data
				boolean loadAllData;
				// Fewer than 100 items is taken as the last page, e.g. 40 items gives true. The
				// flag on the new record is only ever set to true here, while an append copies it
				// either way.
				loadAllData = achievementData.achievementDataItems.size() < 100;
				if( loadAllData ){
					achievementData.bLoadAllData = true;
				}

				// pullType 2 appends to the existing app data and needs its list to exist;
				// otherwise the exception is caught below and success stays false. Any other
				// pullType replaces the data.
				if (pullNewest == 2) {
					PlayeApp.instance.achievementData.bLoadAllData = loadAllData;
					PlayeApp.instance.achievementData.reward_points = achievementData.reward_points;
					PlayeApp.instance.achievementData.achievementDataItems.addAll(achievementData.achievementDataItems);
				} else {
					PlayeApp.instance.achievementData = achievementData;
				}

				response = achievementData;
				success = true;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(null!=callback && wTaskId==18) {
			callback.msgCallback(300, success ? 1 : 0, response);
		}
	}

	void parseCollection(int result, String message, Object data,Object objParam,int wTaskId, ChatCallback callback) {
		Object response = message;
		boolean success = false;
		final int pullOld = ((ProductParam)objParam).pullType;

		if(result==200) {
			try {
				JSONObject dish = (JSONObject) data;

				CollectionData record = new CollectionData();
				record.products = new ArrayList<>();
				record.iTotal=0;
				record.library_id = dish.getString("library_id");
				record.customer_id = dish.getString("customer_id");
				record.name = dish.getString("name");
				record.customer_name = dish.getString("customer_name");
				record.customer_email = dish.getString("customer_email");

				//products
				if(dish.has("items") && !dish.isNull("items")) {
					JSONArray jar = dish.optJSONArray("items");
					if (null != jar) {
						// iTotal counts every item, excluded ones too: 5 items with 1 excluded
						// gives 4 products and iTotal 5.
						record.iTotal = jar.length();
						for(int i = 0; i < record.iTotal; i++) {
							JSONObject product = jar.getJSONObject(i);
							ProductData data1 = new ProductData();
							parseProduct(product, data1, true);
							if(!isExcludedEntity(data1.entity_id)) record.products.add(data1);
						}
					} else {
						JSONObject products = dish.getJSONObject("items");
						Iterator<?> iterator = products.keys();
						while(iterator.hasNext()) {
							JSONObject product = products.getJSONObject((String)iterator.next());
							ProductData data1 = new ProductData();
							parseProduct(product, data1,true);
							if(!isExcludedEntity(data1.entity_id)) record.products.add(data1);
							record.iTotal ++;
						}
					}
				}
				record.products.size();

				response = record;
				success=true;

				if (pullOld == 2) {
					PlayeApp.instance.collectionData.products.addAll(record.products);
					PlayeApp.instance.collectionData.iTotal += record.iTotal;
				} else {
					PlayeApp.instance.collectionData = record;
				}

				// After a successful parse, the collection is always marked as fully loaded,
				// whatever the page size.
				if (null != PlayeApp.instance.collectionData) {
					PlayeApp.instance.collectionData.bLoadAllData = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(null!=callback && wTaskId==26) {
			callback.msgCallback(303, success ? 1 : 0, response);
		}
	}

	void parseRewards(int result, String message, Object data,Object objParam, int wTaskId, ChatCallback callback) {
        Object response = message;
        boolean success=false;

		RewardsData record = new RewardsData();
		record.products = new ArrayList<>();

		final ProductParam param = (ProductParam)objParam;
		final int pullNewest = param.pullType;
        if(result==200) {
            try {
	            JSONArray historyObj = (JSONArray)data;
	            for(int i=0; i<historyObj.length(); i++) {
		            JSONObject product = (JSONObject)historyObj.get(i);
		            ProductData data1 = new ProductData();
		            parseProduct(product, data1);
		            record.products.add(data1);
	            }

	            //set  flag for load all data
	            boolean loadAllData;
	            // A page shorter than param.offset is treated as the last one: offset 20 with 12
	            // items gives true.
	            loadAllData = record.products.size() < param.offset;
	            if( loadAllData ){
		            record.bLoadAllData = true;
	            }

                // Appending needs existing rewards data; without it, even pullType 2 replaces the
                // data.
                if(pullNewest==2 && PlayeApp.instance.rewardsData!=null) {
	                PlayeApp.instance.rewardsData.bLoadAllData = loadAllData;
	                PlayeApp.instance.rewardsData.products.addAll(record.products);
                } else {
                    PlayeApp.instance.rewardsData = record;
                }

	            // The callback gets the whole accumulated list, not just this page.
	            response = PlayeApp.instance.rewardsData;

                success=true;
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if(null!=callback && wTaskId==15) {
            callback.msgCallback(301, success ? 1 : 0, response);
        }
    }

  void parseRewardPoints(int result, String message, Object data,Object objParam,int wTaskId,ChatCallback callback) {

	  int points=0;
	  boolean success=false;


	  if(result==200) {
		  JSONObject jsonDocArray = (JSONObject) data;

		  try {
                points=jsonDocArray.getInt("reward_points");
			    success=true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(null!=callback && (wTaskId == 15|| wTaskId == 16|| wTaskId == 28)) {
			callback.msgCallback(305, success ? 1 : 0, points);
		}
	}

	/**
	 * Only the first item with this id is removed; the loop stops right after the removal, so the
	 * shifted indices are never read.
	 */
	private void removeTransactionById(String id) {
		TransactionsData transactions = TransactionsActivity.getTransactions();
		if (transactions != null && transactions.items != null) {
			int n = transactions.items.size();
			for (int i = 0; i < n; ++i) {
				if (transactions.items.get(i).sEntitysId.equals(id)) {
					transactions.items.remove(i);
					break;
				}
			}
		}
	}

	private void parseTransactions(int result, String message, Object data, Object objParam, int wTaskId, ChatCallback callback) {
		Object response = message;
		boolean success=false;

		TransactionsData record = new TransactionsData();
		int rtnId = 900;

		if(result==200) {
			JSONObject jsonDocArray = (JSONObject) data;
			Integer pullNewestFlag = (Integer)objParam;
			DateHelper dateHelper = new DateHelper();

			try {
				//parse Header
				record.dTotalSpent = jsonDocArray.getDouble("total_spent");
				record.dThisMonth = jsonDocArray.getDouble("monthly_spent");

				//parse Items
				if(jsonDocArray.has("transactions")) {
					JSONArray jsonItemsArray = jsonDocArray.getJSONArray("transactions");
					record.items = new ArrayList<>();
					for (int i = 0; i < jsonItemsArray.length(); i++) {
						TransactionItemData transactionsItem = new TransactionItemData();
						JSONObject item = (JSONObject) jsonItemsArray.get(i);

						transactionsItem.sEntitysId = optString(item, "entity_id");
						transactionsItem.sTransationsId = optString(item, "increment_id");
						transactionsItem. currency_code = optString(item, "currency_code");
						transactionsItem. currency_symbol = optString(item, "currency_symbol");
						transactionsItem. isVirtual = optInt(item, "is_virtual", 0);

						// The first item that carries a currency sets it for the whole record;
						// later items never override it.
						if (record.currency_code == null || record.currency_code.length() == 0)
							record.currency_code = transactionsItem.currency_code;
						if (record.currency_symbol == null || record.currency_symbol.length() == 0)
							record.currency_symbol = transactionsItem.currency_symbol;

						String sTime = optString(item, "updated_at");
						transactionsItem.lUpdateAt = dateHelper.toMillis(sTime);
						transactionsItem.sUpdateAt = dateHelper.toDisplayDate(sTime);
						transactionsItem.sStatus = optString(item, "status");
						transactionsItem.sState = optString(item, "state");

						String sState = transactionsItem.sState;
						// Virtual orders show "Refunded" or "Sent (Digital)". A state of "new"
						// with "Ordered" (case ignored) shows "Pending". Anything else gets its
						// first letter upper-cased.
						if (!TextUtils.isEmpty(transactionsItem.sStatus)) {
							if (transactionsItem.isVirtual == 1 && transactionsItem.sStatus.equals("Refunded"))
								transactionsItem.sStatus = "Refunded";
							else if (transactionsItem.isVirtual == 1)
								transactionsItem.sStatus = "Sent (Digital)";
							else if (!TextUtils.isEmpty(sState) && sState.equalsIgnoreCase("new") && transactionsItem.sStatus.equalsIgnoreCase("Ordered"))
								transactionsItem.sStatus = "Pending";
							else {
								String sStatus = transactionsItem.sStatus;
								// The isEmpty check above guarantees substring(0, 1) has a
								// character: "shipped" becomes "Shipped".
								transactionsItem.sStatus = sStatus.replaceFirst(sStatus.substring(0, 1), sStatus.substring(0, 1).toUpperCase());
							}
						}

						// A missing grand_total or order_items throws, so the whole list parse is
						// abandoned and the caller gets the message with success 0.
						transactionsItem.dTotal = item.getDouble("grand_total");

						JSONArray array = item.getJSONArray("order_items");
						transactionsItem.order_items = new ArrayList<>();
						for (int j = 0; j < array.length(); j++) {
							JSONObject order_item = array.getJSONObject(j);
							Order_items io = new Order_items();
							io.product_id = optString(order_item, "product_id");
							io.price = optString(order_item, "price");
							io.qty_ordered = optString(order_item, "qty_ordered");
							io.name = optString(order_item,"name");
							io.sku = optString(order_item,"sku");
							transactionsItem.order_items.add(io);
						}

						record.items.add(transactionsItem);
						// Drop any cached copy of this order first, so prepending the fresh page
						// below does not list the same entity id twice; only the first cached
						// match is removed.
						removeTransactionById(transactionsItem.sEntitysId);
					}
				}
				// Fall back to the app currency when no item supplied one, including when
				// "transactions" is absent or empty.
				if(record.currency_code==null || record.currency_code.length()==0)
					record.currency_code =  PlayeApp.instance.getCurrencyIsoCode();
				if(record.currency_symbol==null || record.currency_symbol.length()==0)
					record.currency_symbol =  PlayeApp.instance.getCurrencySymbol();

				TransactionsData transactions = TransactionsActivity.getTransactions();
				// With no cached list, the fresh record becomes the cache and rtnId changes from
				// 900 to 902, so the caller can tell a first load from a merge.
				if (transactions == null) {
					if (record.items != null && record.items.size() > 0)
						Collections.sort(record.items, new TransComparator());
					TransactionsActivity.saveTransactions(record);
					rtnId = 902;
					transactions = record;
				} else {
					if (record != null && record.items != null && record.items.size() > 0) {
						Collections.sort(record.items, new TransComparator());
						if (transactions.items == null) {
							transactions.items = record.items;
						} else {
							// Fresh items go in front of the cached ones, each part in its own
							// sorted order.
							transactions.items.addAll(0, record.items);
						}
						TransactionsActivity.saveTransactions(transactions);
					}
				}

				// The caller gets a new container and list with the cached totals and items; the
				// item objects themselves are shared with the cache.
				TransactionsData aggrTransactionsData = new TransactionsData();
				aggrTransactionsData.items = new ArrayList<>();
				if (transactions != null) {
					aggrTransactionsData.dTotalSpent = transactions.dTotalSpent;
					aggrTransactionsData.currency_code = transactions.currency_code;
					aggrTransactionsData.currency_symbol = transactions.currency_symbol;
					aggrTransactionsData.dThisMonth = transactions.dThisMonth;
					if (transactions.items != null) {
						aggrTransactionsData.items.addAll(transactions.items);
					}
				}
				response = aggrTransactionsData;
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
				CommonUtils.logDebug("parseTransactionData: "+ e.getMessage());
			}
		}

		// Tasks 19 and 29 get the same callback.
		if(null!=callback && wTaskId== 19) {
			callback.msgCallback(rtnId, success ? 1 : 0, response);
		}

		if(null!=callback && (wTaskId== 29)) {
			callback.msgCallback(rtnId, success ? 1 : 0, response);
		}
	}

	private void parseTransactionDetail(int result, String message, Object data, Object objParam, int wTaskId, ChatCallback callback) {
		Object response = message;
		boolean success=false;
		int rtnId = 901;

		if(result==200) {
			TransactionItemData item = (TransactionItemData)objParam;
			if(null!=item) {
				JSONObject jsonDocArray = (JSONObject) data;

				try {
					//parse Header

					String sEntityId = optString(jsonDocArray, "entity_id");
					// Details apply only when the response is for this item's entity id; otherwise
					// the caller gets the message with success 0.
					if(sEntityId!=null && sEntityId.equals(item.sEntitysId)) {

						// A status already set from the list, such as "Pending", is kept; only an
						// empty one is filled and capitalised.
						if (item.sStatus==null ||  item.sStatus.length() == 0) {
							item.sStatus = optString(jsonDocArray, "status");
							if (item.sStatus!=null && item.sStatus.length()>0) {
								String sStatus = item.sStatus;
								item.sStatus = sStatus.replaceFirst(sStatus.substring(0, 1), sStatus.substring(0, 1).toUpperCase());
							}
						}

						item.sPayment = getString(R.string.STR_UNKNOWN);
						item.sStore = getString(R.string.STR_STORE_PLAYE);

						String sPickupWarehouseId = optString(jsonDocArray, "pickup_warehouse_id");
						JSONObject jsonItemsAddress = null;
						// Any pickup_warehouse_id other than "0" means pickup, with the address
						// taken from pickup_address; otherwise shipping_address is used.
						if (sPickupWarehouseId != null && !sPickupWarehouseId.contentEquals("0")) {
							item.bPickup = true;
							jsonItemsAddress = jsonDocArray.getJSONObject("pickup_address");
							item.sDelivery = getString(R.string.STR_PICK_UP_LOW);
							item.sBarcode = optString(jsonDocArray, "pickup_code");
							item.sBarcodeImage = optString(jsonDocArray, "barcode_image");
						} else {
							jsonItemsAddress = jsonDocArray.getJSONObject("shipping_address");
							item.sDelivery = getString(R.string.STR_ADDRESS);
						}

						if (jsonItemsAddress != null) {

							String label = optString(jsonItemsAddress, "label");
							String street = optString(jsonItemsAddress, "street");
							String city = optString(jsonItemsAddress, "city");
							String zipCode = optString(jsonItemsAddress, "postcode");
							String county = optString(jsonItemsAddress, "county_name");

							// Fields are joined as label, newline, street, newline, city, then the
							// postcode on the city line after a space or on its own line, then the
							// county. With all present: "L\nS\nC Z\nK".
							boolean bAddedCity = false;
							item.sAddress = "";
							if (label != null) item.sAddress += label + "\n";
							if (street != null) item.sAddress += street;
							if (city != null) { item.sAddress += "\n" + city; bAddedCity = true;}
							if (zipCode != null) {
								if(bAddedCity) item.sAddress += " ";
								else item.sAddress += "\n";
								item.sAddress += zipCode;
							}
							if (county != null) item.sAddress += "\n" + county;

							// Decoding runs once on the assembled text, not per field.
							item.sAddress = CommonUtils.urlDecode(item.sAddress);
						}

						//parse payment information
						JSONObject jsonPaymentObj = jsonDocArray.getJSONObject("payment_information");
						if(jsonPaymentObj!=null) {
							String sPayment = optString(jsonPaymentObj, "payment_channel");
							// The channel replaces the STR_UNKNOWN default only when it is longer
							// than one character.
							if(sPayment!=null && sPayment.length() >1) {
								item.sPayment  = sPayment;
							}
						}

						//parse products
						item.hasDigitalCodeProduct = optInt(jsonDocArray, "has_digital_code_product", 0);
						item.sCustomerEmail = optString(jsonDocArray,"customer_email");
						item.dSubtotal = jsonDocArray.getDouble("subtotal");
						item.dShipping = jsonDocArray.getDouble("shipping_amount");
						item.dTax = jsonDocArray.getDouble("tax_amount");
						// Without discount_amount the item keeps whatever discount it already
						// held.
						if(jsonDocArray.has("discount_amount"))
							item.dDiscountAmount = jsonDocArray.getDouble("discount_amount");

						JSONArray jsonProductArray = jsonDocArray.getJSONArray("items");
						item.products = new ArrayList<>();
						for(int i=0; i<jsonProductArray.length(); i++) {
							JSONObject product = jsonProductArray.getJSONObject(i);

							TransactionItemData.TransactionItemProduct product1 = new TransactionItemData.TransactionItemProduct();
							product1.iProductId = optInt(product,"product_id",0);
							product1.sTax = optString(product,"base_tax_amount");
							product1.sPriceIncTax = optString(product,"price_incl_tax");

							product1.sName = optString(product,"name");
							product1.sPlatform = optString(product,"platform");
							// Fractional quantities round up: 1.5 becomes 2, 2.0 stays 2.
							product1.iCount = (int)Math.ceil(product.getDouble("qty_ordered"));
							product1.dPrice = product.getDouble("price");
							product1.sType = optString(product, "product_type");
							product1.sDigitalCode = optString(product, "digital_code");
							product1.ShippingQuantity = product.getInt("qty_shipped");
							product1.SKU = optString(product,"sku");

							item.products.add(product1);
						}

						// Marks the item as holding detail data, not just the list summary.
						item.bFullData = true;
						response = item;
						success = true;
					}

				} catch (Exception e) {
					e.printStackTrace();
					CommonUtils.logDebug("parseTransactionData: "+ e.getMessage());
				}
			}
		}

		if(null!=callback && wTaskId== 19) {
			callback.msgCallback(rtnId, success ? 1 : 0, response);
		}

		if(null!=callback && (wTaskId== 29)) {
			callback.msgCallback(rtnId, success ? 1 : 0, response);
		}
	}

	/**
	 * Walks the tree recursively in key order. A child subtree that fails with a JSONException is
	 * logged and its parent is still added with the children parsed so far. A non-numeric id or
	 * count throws NumberFormatException, which is not caught here.
	 */
	private void parseGroupTree(JSONObject jsonObject, ArrayList<AllGroupData>groupDatas) throws JSONException {
		if( jsonObject == null || groupDatas == null){
			//No data return
			return;
		}

		for (Iterator<?> iterator = jsonObject.keys(); iterator.hasNext();) {
			String key = (String) iterator.next();
			AllGroupData data = new AllGroupData();
			JSONObject groupDataJSON = jsonObject.getJSONObject(key);
			data.group_id=Integer.parseInt(optString(groupDataJSON,"group_id"));
			data.parent_id=Integer.parseInt(optString(groupDataJSON,"parent_id"));

			data.name = optString(groupDataJSON,"name");
			data.path = optString(groupDataJSON,"path");
			data.position = Integer.parseInt(optString(groupDataJSON,"position"));
			data.level = Integer.parseInt(optString(groupDataJSON,"level"));
			data.children_count = Integer.parseInt(optString(groupDataJSON,"children_count"));
			data.is_active = Integer.parseInt(optString(groupDataJSON,"is_active"));
			data.path_id = optString(groupDataJSON,"path_id");

			if( groupDataJSON.has("children")){
				data.children = new ArrayList<AllGroupData>();
				try{
					JSONObject childrenData = groupDataJSON.getJSONObject("children");
					parseGroupTree(childrenData, data.children);
				}catch (JSONException e){
					e.printStackTrace();
				}
			}

			groupDatas.add(data);
		}
	}

	private void parseAllGroups(int result, String message, Object data, Object objParam, int wTaskId, ChatCallback callback) {
		ArrayList<AllGroupData> groupDatas = new ArrayList<AllGroupData>();
		boolean success = false;

		if( result == 200) {
			JSONObject jsonObjectData = (JSONObject) data;

			try {
				parseGroupTree(jsonObjectData, groupDatas );

			} catch (Exception e) {
				e.printStackTrace();
				CommonUtils.logDebug("parseAllGroups: "+ e.getMessage());
			}

			success = true;
		}

		if( null != callback) {
			boolean bPage = false;
			if (null != objParam && objParam instanceof Boolean )
				bPage = ((Boolean) objParam).booleanValue();
			// A Boolean true objParam selects 112, and anything else 106. The list may be partial
			// if parsing stopped part-way.
			callback.msgCallback(bPage ? 112 : 106, success ? 1 : 0, groupDatas);
		}
	}
}
