package at.teltetia.android.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import at.teltetia.android.data.Product;
import at.teltetia.android.server.JsonRequestManager;
import at.teltetia.android.service.SinchService;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * The application: one Volley request queue, the one socket to the chat server, the products of
 * the store and the app-wide cap on authentication requests.
 */
public class AstroChatApplication extends Application {

    private static final String TAG = "AstroChatApplication";

    /**
     * Authentication requests sent in one process life, at most. Nothing resets the count.
     */
    private static final int MAX_AUTH_REQUESTS = 10;

    /**
     * AppMetrica API key (a UUID). The product's own key is not in the tree; this one is a placeholder.
     */
    private static final String YANDEX_METRICA_API_KEY = "00000000-0000-0000-0000-000000000000";

    private static AstroChatApplication sInstance;

    private RequestQueue mRequestQueue;
    private Socket mSocket;
    private int mAuthRequestCount = 0;
    private ArrayList<Product> mProducts = new ArrayList<>();
    private String mOtherPaymentsPath;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // YandexMetrica.reportEvent throws until the library is activated.
        YandexMetrica.activate(this, YandexMetricaConfig.newConfigBuilder(YANDEX_METRICA_API_KEY).build());
    }

    public static synchronized AstroChatApplication getInstance() {
        return sInstance;
    }

    public Context getContext() {
        return getApplicationContext();
    }

    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(request);
    }

    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    /**
     * The one socket to the chat server, at the server address setting. Null only if that
     * address is no valid URI.
     */
    public synchronized Socket getmSocket() {
        if (mSocket == null) {
            try {
                mSocket = IO.socket(JsonRequestManager.SERVER_URL);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return mSocket;
    }

    public synchronized boolean maxAuthRequestsExceeded() {
        return mAuthRequestCount >= MAX_AUTH_REQUESTS;
    }

    public synchronized void incrementAuthRequestCount() {
        mAuthRequestCount++;
    }

    public ArrayList<Product> getProducts() {
        return mProducts;
    }

    public void setProducts(ArrayList<Product> products) {
        mProducts = products != null ? products : new ArrayList<Product>();
    }

    public void setOtherPaymentsPath(String otherPaymentsPath) {
        mOtherPaymentsPath = otherPaymentsPath;
    }

    /**
     * Starts the call service; for a registered user it sets up the calling client.
     */
    public void startSinchService() {
        startService(new Intent(this, SinchService.class));
    }
}
