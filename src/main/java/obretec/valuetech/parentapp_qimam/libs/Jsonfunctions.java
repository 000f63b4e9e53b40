package obretec.valuetech.parentapp_qimam.libs;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Jsonfunctions {

    private static final OkHttpClient client = new OkHttpClient();

    public Jsonfunctions() {
    }

    /**
     * GETs the full url and returns the response body, or null on any failure. Blocking, so it
     * runs on a worker thread. Only method 1 (GET) is used by the app.
     */
    public String makeServiceCall(String url, int method) {
        try {
            Request request = new Request.Builder().url(url).build();
            Response response = client.newCall(request).execute();
            String body = response.body().string();
            if (!response.isSuccessful()) {
                return null;
            }
            return body;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
