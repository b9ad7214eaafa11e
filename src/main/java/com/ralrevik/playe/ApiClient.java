package com.ralrevik.playe;

import com.ralrevik.data.ProductStock;
import com.ralrevik.data.RequestProductID;
import com.ralrevik.digital.CheckDPStockAPI;
import com.ralrevik.digital.ConfirmOrderAPI;
import com.ralrevik.digital.GetDPStockAPI;
import com.ralrevik.digital.PlaceOrderAPI;
import com.ralrevik.digital.ReserveAPI;
import com.ralrevik.download.RetrofitFactory;
import com.ralrevik.region2.RegionManager;

import java.net.URI;
import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Holds the Retrofit services of the digital portal (stock, reserve, orders) and its warehouse
 * list, built for the current region. reset() drops them, so a region change builds them again
 * on the next getInstance().
 */
public class ApiClient {

    /**
     * Warehouse stock of physical products, served by the same portal under gamific/.
     */
    public interface WarehouseApi {
        @POST("gamific/getWarehouseData")
        Call<List<ProductStock>> getWarehouseData(@Body RequestProductID body);
    }

    /** Host name of the portal that answers the warehouse requests. */
    public static String dispatchHost;

    private static ApiClient instance;

    public GetDPStockAPI digitalApi;
    public CheckDPStockAPI digitalStockApi;
    public WarehouseApi warehouseApi;
    public PlaceOrderAPI placeOrderApi;
    public ConfirmOrderAPI confirmOrderApi;
    public ReserveAPI reserveApi;

    private ApiClient(String baseUrl) {
        Retrofit retrofit = RetrofitFactory.create(baseUrl);
        digitalApi = retrofit.create(GetDPStockAPI.class);
        digitalStockApi = retrofit.create(CheckDPStockAPI.class);
        warehouseApi = retrofit.create(WarehouseApi.class);
        placeOrderApi = retrofit.create(PlaceOrderAPI.class);
        confirmOrderApi = retrofit.create(ConfirmOrderAPI.class);
        reserveApi = retrofit.create(ReserveAPI.class);
    }

    public static void init() {
        String baseUrl = RegionManager.getInstance().getRegion().dportalHost;
        dispatchHost = URI.create(baseUrl).getHost();
        instance = new ApiClient(baseUrl);
    }

    public static void reset() {
        instance = null;
        dispatchHost = null;
    }

    public static ApiClient getInstance() {
        if (instance == null) {
            init();
        }
        return instance;
    }
}
