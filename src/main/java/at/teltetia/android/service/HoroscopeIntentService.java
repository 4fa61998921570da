package at.teltetia.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import at.teltetia.android.application.ChatBotManager;
import at.teltetia.android.server.JsonRequestManager;
import at.teltetia.android.util.DateTimeUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Fetches the horoscope prediction for the user's zodiac sign and posts it into the bot chat.
 * Action "instant_horoscope_prediction"; the optional "extraDay" is the user's question, which
 * picks yesterday, tomorrow or (by default, as for the daily prediction) today.
 */
public class HoroscopeIntentService extends IntentService {

    public static final String ACTION_INSTANT_PREDICTION = "instant_horoscope_prediction";
    public static final String DAY_EXTRA = "extraDay";

    private static final String TAG = "HoroscopeIntentService";

    public HoroscopeIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_INSTANT_PREDICTION.equals(intent.getAction())) {
            return;
        }
        final String forecastType = getForecastType(intent.getStringExtra(DAY_EXTRA));
        final ChatBotManager chatBotManager = ChatBotManager.getInstance();

        // The request runs on the app's queue, so its answer arrives after this service stopped.
        JsonRequestManager.getInstance(this).createGetPrediction(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String prediction = response.optString("horoscope");
                if (!prediction.isEmpty()) {
                    chatBotManager.createHoroscopeMessages(new String[]{DateTimeUtils.getPredictionDate(forecastType), prediction});
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "prediction request failed: " + error);
            }
        }, chatBotManager.getBotClientZodiac(), forecastType);
    }

    private static String getForecastType(String question) {
        if (question != null) {
            if (question.contains("yesterday")) {
                return "yesterday";
            }
            if (question.contains("tomorrow")) {
                return "tomorrow";
            }
        }
        return "today";
    }
}
