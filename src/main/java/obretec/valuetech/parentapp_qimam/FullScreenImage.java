/*
 * Reads the image URL and position extras, shows the position as count/total and loads the image
 * with Picasso, leaving the image view empty when no URL came.
 */
package obretec.valuetech.parentapp_qimam;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

/**
 * Shows one image full screen with its place in the set, e.g. "2/5". Extras: "img" (URL),
 * "Count" (1-based position) and "TotalCount", all Strings.
 */
public class FullScreenImage extends AppCompatActivity {
    ImageView imgFull;
    TextView lblCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);
        imgFull = (ImageView) findViewById(R.id.imgInFullScreenImage);
        lblCount = (TextView) findViewById(R.id.lblCountInFullScreenImage);
        String img = "", count = "", totalCount = "";
        if (getIntent().getExtras() != null) {
            img = getIntent().getExtras().getString("img", "");
            count = getIntent().getExtras().getString("Count", "");
            totalCount = getIntent().getExtras().getString("TotalCount", "");
        }
        // With no extras both parts stay empty and the label reads just "/".
        lblCount.setText(count + "/" + totalCount);
        if (img != null && !img.equals("")) {
            // Spaces are encoded, so "a b.jpg" is requested as "a%20b.jpg"; the launcher icon
            // shows until the download finishes.
            Picasso.get().load(img.replaceAll(" ", "%20")).placeholder(R.mipmap.ic_launcher).into(imgFull);
        }
    }
}
