/*
 * Client for a remote payment and activation service, reached through Retrofit with RxJava 2
 * observables. One process-wide instance keeps the latest Context, the cached price and a
 * LocalModel holding the order id, activation code and device id. getPayUrlParams stores the order
 * id that getPayUrl and queryOrder later use. activeApp stores the activation credentials, and
 * getActiveStatus checks them again and may clear them. Local state changes only inside the map
 * steps, so it is written only once a caller subscribes and a response arrives.
 */
package io.github.pritavio.pay;

import android.content.Context;

import io.github.pritavio.pay.models.LocalModel;
import io.github.pritavio.pay.models.OrderInfo;
import io.github.pritavio.pay.models.PayInfo;
import io.github.pritavio.pay.models.Price;
import io.github.pritavio.pay.services.ActiveStatus;
import io.github.pritavio.pay.services.PayService;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.Random;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class PaySDK {
    private final static String TAG = PaySDK.class.getSimpleName();
    private static PaySDK sInstance;
    public static final String BASE_URL_PROPERTY = "io.github.pritavio.pay.baseUrl";

    private Context mContext;
    private LocalModel mLocalModel;
    private double mPrice = 0.;
    private Retrofit mRetrofit;
    private PayService mPayService;

    /**
     * Builds the Retrofit service, loads saved local state and starts a price request at once, so
     * getLocalPrice returns 0 until that response arrives and stays 0 if it fails.
     */
    private PaySDK(Context context) {
        mContext = context;
        mRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        mPayService = mRetrofit.create(PayService.class);
        mLocalModel = LocalModel.load(context);
        getPrice().subscribe(
                price -> mPrice = price.price,
                t -> mPrice = 0
        );
    }

    /**
     * Creates the instance on the first call and swaps in the given Context on every call, so
     * later requests use the package name and storage of the most recent caller.
     */
    public static PaySDK getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PaySDK(context);
        }
        sInstance.mContext = context;
        return sInstance;
    }

    public Observable<Price> getPrice() {
        return mPayService.getPrice(mContext.getPackageName())
                .subscribeOn(Schedulers.computation());
    }

    /**
     * Saves the returned order id to LocalModel before passing the PayInfo on, so getOrderId
     * reflects the latest order once the response arrives.
     */
    public Observable<PayInfo> getPayUrlParams() {
        return mPayService.getPayUrl(mContext.getPackageName())
                .subscribeOn(Schedulers.computation())
                .map(info -> {
                    mLocalModel.orderId = info.orderId;
                    mLocalModel.save(mContext);
                    return info;
                });
    }

    public Observable<OrderInfo> queryOrder(String orderId) {
        return mPayService.queryOrder(orderId)
                .subscribeOn(Schedulers.computation());
    }

    /**
     * A fresh random device id is sent on each call, but on success (code 0) the id stored is the
     * one the server returns, together with the code the caller passed.
     */
    public Observable<Boolean> activeApp(String activeCode) {
        return mPayService.activeApp(activeCode, genDeviceId(), mContext.getPackageName())
                .subscribeOn(Schedulers.computation())
                .map(activeModel -> {
                    if (activeModel.code == 0) {
                        mLocalModel.deviceId = activeModel.deviceId;
                        mLocalModel.activeCode = activeCode;
                        mLocalModel.save(mContext);
                        return true;
                    } else {
                        return false;
                    }
                });
    }

    /**
     * Without a stored code or device id this answers INACTIVE at once and sends no request.
     */
    public Observable<ActiveStatus> getActiveStatus() {
        if (mLocalModel.activeCode == null || mLocalModel.deviceId == null) {
            return Observable.just(ActiveStatus.INACTIVE);
        }
        return mPayService.getActiveStatus(mLocalModel.activeCode, mLocalModel.deviceId, mContext.getPackageName())
                .subscribeOn(Schedulers.computation())
                .map(activeModel -> {
                    // Code 2 also clears the stored credentials, so later isActive calls return
                    // false and getActiveStatus stops sending requests.
                    if (activeModel.code == 2) {  // 异地登录
                        mLocalModel.activeCode = null;
                        mLocalModel.deviceId = null;
                        mLocalModel.save(mContext);
                        return ActiveStatus.OTHER_LOGIN;
                    } else if (activeModel.code != 0) {
                        return ActiveStatus.INACTIVE;
                    } else {
                        return ActiveStatus.ACTIVE;
                    }
                });
    }

    /**
     * Reads local state only and asks the server nothing.
     */
    public boolean isActive() {
        return !(mLocalModel.activeCode == null || mLocalModel.deviceId == null);
    }

    public String getOrderId() {
        return mLocalModel.orderId;
    }

    public String getActiveCode() {
        return mLocalModel.activeCode;
    }

    /**
     * For example, orderId "A1" gives the base URL followed by "showpay?appId=<package
     * name>&orderId=A1". The base URL is read again here, while Retrofit kept the value from
     * construction.
     */
    public String getPayUrl(String orderId) {
        return baseUrl() + "showpay?appId=" + mContext.getPackageName() + "&orderId=" + orderId;
    }

    /**
     * Retrofit requires a base URL ending in "/", and getPayUrl appends its path directly, so a
     * value set through this property must end with a slash.
     */
    private static String baseUrl() {
        return System.getProperty(BASE_URL_PROPERTY, "http://pay.sample.example/");
    }

    public double getLocalPrice() {
        return mPrice;
    }

    /**
     * Builds 16 characters, each picked independently from a 36-character alphabet, using a new
     * Random on every call.
     */
    public static String genShortId() {
        Random r = new Random();
        char[] chars = "ABSDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray();
        char[] id = new char[16];
        for (int i = 0; i < id.length; i++) {
            id[i] = chars[r.nextInt(chars.length)];
        }
        return new String(id);
    }

    public static String genDeviceId() {
        return "device-" + genShortId();
    }

}
