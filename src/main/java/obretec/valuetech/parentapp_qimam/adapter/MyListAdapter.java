/*
 * Renders each row of a list from the group_row layout, showing the title and image found at the
 * same index of two parallel lists. A row whose title is exactly "Developed" hides the menu layout
 * and shows a logo layout instead. The item count comes from the text list handed to ArrayAdapter,
 * so the image list must be at least as long.
 */
package obretec.valuetech.parentapp_qimam.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import obretec.valuetech.parentapp_qimam.R;

public class MyListAdapter extends ArrayAdapter<String>
{

    private final Activity context;
    private final List<String> text;
    private final List<Integer> imageId;

    public MyListAdapter(Activity context, List<String> text, List<Integer> imageId) {
        super(context, R.layout.group_row,text);

        this.context      = context;
        this.text      = text;
        this.imageId   = imageId;
    }

    /**
     * Each call inflates a new row and fills it from text and imageId at the given position. If
     * imageId is shorter than text, the extra positions throw IndexOutOfBoundsException.
     */
    public View getView(int position, View view, ViewGroup parent)
    {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.group_row, null, true);

        RelativeLayout rlMenu = rowView.findViewById(R.id.rlMenu);

        TextView txtTitle = rowView.findViewById(R.id.lblListHeader);

        ImageView imageView = rowView.findViewById(R.id.imgGroup);

        LinearLayout llDeveloped = rowView.findViewById(R.id.LLDevelopedLogo);

        txtTitle.setText(text.get(position));


        imageView.setImageResource(imageId.get(position));

        // The comparison is exact and case-sensitive, so "developed" or "Developed " still shows
        // the menu layout. In either branch, exactly one of the two layouts is visible.
        if (txtTitle.getText().toString().equals("Developed")){
            llDeveloped.setVisibility(View.VISIBLE);
            rlMenu.setVisibility(View.GONE);
        }
        else {
            rlMenu.setVisibility(View.VISIBLE);
            llDeveloped.setVisibility(View.GONE);
        }
        return rowView;

    };
}
