package obretec.valuetech.parentapp_qimam.libs;

import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import okhttp3.Request;

public class Jsonfunctions {

    public Jsonfunctions() {
    }

    /**
     * GETs the full url and returns the response body, or null on any failure. Blocking, so it
     * runs on a worker thread. Only method 1 (GET) is used by the app.
     */
    public String makeServiceCall(String url, int method) {
        // method is ignored and the request is always a GET. url is used as given, with no
        // Config.ip prefix.
        return CommonClass.execute(new Request.Builder().url(url).build());
    }
}
