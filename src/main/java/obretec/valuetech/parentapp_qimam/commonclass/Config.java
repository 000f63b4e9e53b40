package obretec.valuetech.parentapp_qimam.commonclass;

import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

public class Config {

    // Base URL of the school server, ending in "/". Every API path is appended to it.
    public static String ip = System.getProperty("school.server", "http://localhost:8080/");
    // Uploaded files (documents, photos, feed media) live under this folder of the server.
    public static String Uploadsip = ip + "uploads/";

    // Photo paths from the server are appended to these prefixes.
    public static String Image = Uploadsip + "student/";
    public static String imgParentPath = Uploadsip + "parent/";
    /**
     * Same folder as Image.
     */
    public static String imgChildPath = Uploadsip + "student/";
    public static String imgGalleryPath = Uploadsip + "gallery/";
    public static String DriverUploads = Uploadsip + "driver/";

    // Viewer prefix that takes the raw file URL.
    public static String googleDocView = "https://docs.google.com/viewer?url=";
    // Folder for downloaded documents, ending in "/".
    public static String BookPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ParentApp/";

    public static String schoolId = "1";
    public static String branchId = "1";

    // "HH:mm:ss,HH:mm:ss", start and end of the chat window.
    public static String chat_time = null;
    // Home tiles: titles and their images, in the same order.
    public static List<String> listDataHeader = new ArrayList<>();
    public static List<Integer> userGroupImages = new ArrayList<>();

    public static boolean isFirstTime = true;
    public static String previousPin = "0";
    public static boolean isServiceStarted = false;
    // Bus speed in km/h used when the bus reports no speed.
    public static String speedlimit = null;
}
