/*
 * Fetches track recommendations for a seed with a GET to the recommendations path under a
 * configurable base URL, sending the seed as a query parameter, and turns the JSON array reply
 * into SpotifyRecommendation items. fetchRecommendations checks the shared cache first, then calls
 * parseRecommendations on a successful body and stores the result. Unlike the Deezer client, there
 * is no author fallback, so a missing subtitle stays an empty string.
 */
package uk.quaritec.accord.logic.recommendations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.text.StringsKt;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SpotifyRecommendationsClient {
    public static final OkHttpClient client = new OkHttpClient();
    /**
     * Keyed by the full request URL, which already holds the seed; entries are only added in this
     * class.
     */
    public static final ConcurrentHashMap cache = new ConcurrentHashMap();

    public static final String BASE_URL_KEY = "settings_spotify_recommendations_url";
    public static final String DEFAULT_BASE_URL = "https://spotify-recommendations.example/";

    /** The recommendations for a seed query from the endpoint at baseUrl; answers are kept per seed. */
    public static List fetchRecommendations(String baseUrl, String seed) throws IOException {
        // addQueryParameter percent-encodes the seed, so a seed with spaces or an ampersand still
        // forms one parameter.
        HttpUrl url = HttpUrl.get(baseUrl).newBuilder().addPathSegment("recommendations").addQueryParameter("seed", seed).build();
        String key = url.toString();
        Object cached = cache.get(key);
        if (cached != null) return (List) cached;
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            // Failures throw before the put, so only successful replies are cached; a successful
            // reply that fails to parse is cached as an empty list.
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " from " + url);
            List result = parseRecommendations(response.body().string());
            cache.put(key, result);
            return result;
        }
    }

    public static final List parseRecommendations(String body) {
        Object parsed;
        try {
            parsed = new JSONArray(body);
        } catch (Throwable e) {
            // Malformed or non-array JSON gives an empty list instead of an exception.
            parsed = null;
        }
        JSONArray array = (JSONArray) parsed;
        List result;
        if (array == null) {
            result = Collections.emptyList();
        } else {
            ArrayList recommendations = new ArrayList(array.length());
            result = recommendations;
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    String type = StringsKt.trim(item.optString("type")).toString();
                    // Entries without a type count as tracks
                    if (type.length() <= 0 || type.equals("track")) {
                        String title = StringsKt.trim(item.optString("title")).toString();
                        if (!StringsKt.isBlank(title)) {
                            String subtitle = StringsKt.trim(item.optString("subtitle")).toString();
                            String thumbnail = StringsKt.trim(item.optString("thumbnail")).toString();
                            // A blank thumbnail becomes null, while a blank subtitle stays an
                            // empty string.
                            if (StringsKt.isBlank(thumbnail)) {
                                thumbnail = null;
                            }
                            recommendations.add(new SpotifyRecommendation(title, subtitle, thumbnail));
                        }
                    }
                }
            }
        }
        return result;
    }
}
