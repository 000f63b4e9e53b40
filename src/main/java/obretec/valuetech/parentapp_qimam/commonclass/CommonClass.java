package obretec.valuetech.parentapp_qimam.commonclass;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import obretec.valuetech.parentapp_qimam.R;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CommonClass {

    private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded");
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client for the whole app, so every call shares its connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    Context context;

    public CommonClass(Context context) {
        this.context = context;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network at all.
        return netInfo != null && netInfo.isConnected();
    }

    public void showAlertForInternet() {
        showAlertWithTitle(context.getResources().getString(R.string.alert), context.getResources().getString(R.string.internet_alert));
    }

    /**
     * Needs an Activity context and the main thread, since show() attaches a window.
     */
    public void showAlertWithTitle(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(context.getResources().getString(R.string.ok), null);
        builder.show();
    }

    /**
     * POSTs the url-encoded form body to Config.ip + url. Runs on the calling (worker) thread.
     * Returns the response body, or null on any failure.
     */
    public String sendPostData(String url, String formBody) {
        Request request = new Request.Builder()
                .url(Config.ip + url)
                .post(RequestBody.create(FORM, formBody))
                .build();
        return execute(request);
    }

    public String oKHttpGet(String url) {
        Request request = new Request.Builder()
                .url(Config.ip + url)
                .build();
        return execute(request);
    }

    public String oKHttpPost(String url, String json) throws IOException {
        Request request = new Request.Builder()
                .url(Config.ip + url)
                .post(RequestBody.create(JSON, json))
                .build();
        return execute(request);
    }

    /** Runs the request on the calling (worker) thread; the body when it succeeds, else null. */
    public static String execute(Request request) {
        try {
            Response response = client.newCall(request).execute();
            // The body is read before the status check. string() also closes it, so a failed
            // status still releases the connection.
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

    /**
     * Fetches the branch's current academic year and saves its ac_id in PrefManager. Blocking;
     * on any failure the saved ac_id stays as it was.
     */
    public void getAcademicYear(String branchId) {
        // Blocking network call, so it must run off the main thread.
        String jsonStr = oKHttpGet("Settings_api/academicYear/branch_id/" + branchId);
        if (jsonStr != null) {
            try {
                JSONObject obj = new JSONObject(jsonStr);
                if (obj.getString("responsecode").equals("1")) {
                    JSONArray array = obj.getJSONArray("result_arr");
                    // Only the first entry is used. An empty array throws JSONException, which is
                    // caught, so the saved ac_id stays as it was.
                    new PrefManager(context).setAc_Id(array.getJSONObject(0).getString("ac_id"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Formats the date with the pattern, in the given locale (English when null, so digits stay
     * ASCII). A null date gives "".
     */
    public String formatDateToString(Date date, String format, Locale locale) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format, locale == null ? Locale.ENGLISH : locale);
        return sdf.format(date);
    }

    /**
     * Reformats a date/time string from one pattern to another. Returns the value unchanged if it
     * does not parse.
     */
    public String stringToDate(String value, String inFormat, String outFormat) {
        try {
            // A null value throws inside the try and comes back as null.
            Date date = new SimpleDateFormat(inFormat, Locale.ENGLISH).parse(value);
            return new SimpleDateFormat(outFormat, Locale.ENGLISH).format(date);
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Compares two yyyy-MM-dd dates: 1 when the first is after the second, 2 when it is before,
     * 3 when they are the same day, 0 when either does not parse.
     */
    public int compareDates(String date1, String date2) {
        // Parsing is lenient and reads only a leading date, so day 30 of February rolls into
        // March, and text after the date is ignored. A null argument throws rather than giving 0.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        try {
            Date d1 = sdf.parse(date1);
            Date d2 = sdf.parse(date2);
            if (d1.after(d2)) {
                return 1;
            } else if (d1.before(d2)) {
                return 2;
            } else {
                return 3;
            }
        } catch (ParseException e) {
            return 0;
        }
    }

    public String getFirstLetterCaptial(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        // Only the first character changes: "aBC" becomes "ABC".
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /**
     * Writes a copy of the image scaled to fit width x height into the cache folder as JPEG and
     * returns its path. If the image cannot be read, the source path is returned.
     */
    public String resizeImage(String path, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return path;
        }
        // Keeps the aspect ratio: 4000x3000 into 800x800 gives scale 0.2 and 800x600. Scale can
        // exceed 1, so small images are enlarged.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // createScaledBitmap throws on a zero size, so very thin images keep at least 1 pixel.
        int newWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int newHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap resized = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

        // Only the last extension is dropped. Sources with the same file name in different folders
        // overwrite the same cache file.
        String name = new File(path).getName();
        if (name.contains(".")) {
            name = name.substring(0, name.lastIndexOf("."));
        }
        File outFile = new File(context.getCacheDir(), name + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(outFile);
            resized.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return path;
        }
        return outFile.getAbsolutePath();
    }

    public String readInputStreamToString(HttpURLConnection connection) {
        try {
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // The text is decoded only after all bytes are read, so a UTF-8 character split across
            // two reads stays whole.
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            is.close();
            return bos.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
