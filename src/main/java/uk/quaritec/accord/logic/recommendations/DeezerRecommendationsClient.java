/*
 * Fetches track recommendations for a seed by POSTing a JSON object with a "seed" field to the
 * recommendations path under a configurable base URL, then turns the JSON array reply into
 * SpotifyRecommendation items. fetchRecommendations builds the URL, checks the shared cache, sends
 * the request with the shared client and hands the body to parseRecommendations, storing what it
 * returns. parseRecommendations never throws on bad input: malformed JSON and non-object entries
 * are dropped, as are entries of another type or with blank titles.
 */
package uk.quaritec.accord.logic.recommendations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.text.StringsKt;

import okhttp3.MediaType;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeezerRecommendationsClient {
    public static final OkHttpClient client = new OkHttpClient();
    /**
     * Process-wide cache of parsed lists; this class only adds entries and never evicts them.
     */
    public static final ConcurrentHashMap cache = new ConcurrentHashMap();
    public static final MediaType jsonMediaType;

    static {
        jsonMediaType = MediaType.get("application/json; charset=utf-8");
    }

    public static final String BASE_URL_KEY = "settings_deezer_recommendations_url";
    public static final String DEFAULT_BASE_URL = "https://deezer-recommendations.example/";

    /** The recommendations for a seed query from the endpoint at baseUrl; answers are kept per seed. */
    public static List fetchRecommendations(String baseUrl, String seed) throws IOException {
        HttpUrl url = HttpUrl.get(baseUrl).newBuilder().addPathSegment("recommendations").build();
        // The seed travels in the body, not the URL, so it has to be part of the key: the key is
        // the full URL, a space, then the seed.
        String key = url + " " + seed;
        Object cached = cache.get(key);
        if (cached != null) return (List) cached;
        JSONObject body = new JSONObject();
        try {
            body.put("seed", seed);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        Request request = new Request.Builder().url(url).post(RequestBody.create(body.toString(), jsonMediaType)).build();
        try (Response response = client.newCall(request).execute()) {
            // Non-2xx replies throw before the put and leave the cache untouched, so the next call
            // asks the server again.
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
            // Any parse failure, including a reply that is a JSON object rather than an array,
            // yields an empty list, and fetchRecommendations still caches it.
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
                            // A blank subtitle falls back to the trimmed author, which may itself
                            // be empty.
                            if (StringsKt.isBlank(subtitle)) {
                                subtitle = StringsKt.trim(item.optString("author")).toString();
                            }
                            String thumbnail = StringsKt.trim(item.optString("thumbnail")).toString();
                            if (StringsKt.isBlank(thumbnail)) {
                                // Blank thumbnails become null rather than an empty string.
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
