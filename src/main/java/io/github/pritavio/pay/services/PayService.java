/*
 * Retrofit interface for the payment service. Each method sends a GET to a path relative to the
 * base URL, with the arguments as query parameters, and emits the Gson-parsed body. PaySDK passes
 * its package name as appId.
 */
package io.github.pritavio.pay.services;

import io.github.pritavio.pay.models.ActiveModel;
import io.github.pritavio.pay.models.OrderInfo;
import io.github.pritavio.pay.models.PayInfo;
import io.github.pritavio.pay.models.Price;
import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface PayService {

    @GET("get_pay_url")
    Observable<PayInfo> getPayUrl(@Query("appId") String appId);

    @GET("query_order")
    Observable<OrderInfo> queryOrder(@Query("orderId") String orderId);

    @GET("active_app")
    Observable<ActiveModel> activeApp(@Query("activeCode") String activeCode, @Query("deviceId") String deviceId, @Query("appId") String appId);

    @GET("active_status")
    Observable<ActiveModel> getActiveStatus(@Query("activeCode") String activeCode, @Query("deviceId") String deviceId, @Query("appId") String appId);

    @GET("get_price")
    Observable<Price> getPrice(@Query("appId") String appId);
}
