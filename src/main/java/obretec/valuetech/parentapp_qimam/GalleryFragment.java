/*
 * Displays the stored photos of one album in a three-column grid, reading rows from the local
 * Gallery table through a cursor-backed RecyclerView adapter. While shown, it takes over
 * MainMenu's shared header, showing the back button and hiding the menu button. Each bound cell
 * loads its image with Picasso and, when tapped, starts FullScreenImage with the photo URL and its
 * 1-based position out of the cursor's row count. A key listener installed in onResume makes the
 * Back key replace this fragment with AlbumFragment.
 */
package obretec.valuetech.parentapp_qimam;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.libs.CursorRecyclerViewAdapter;

/**
 * Shows the photos of one album (argument "Album_Id") from the Gallery table that AlbumFragment
 * filled. Tapping a photo opens it in FullScreenImage.
 */
public class GalleryFragment extends Fragment {
    /**
     * Kept from onAttach, which runs before onCreateView, and used as the context for the database
     * helper, the layout manager and the adapter.
     */
    Context con;
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    RecyclerView grImgList;
    /**
     * Stays empty when no arguments were passed, so the query then matches only rows with an empty
     * Album_Id.
     */
    String Album_Id = "";

    public GalleryFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        con = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_fragment, container, false);
        dbh = new DatabaseAdapter(con);
        db = dbh.getWritableDatabase();
        // MainMenu's header views are static fields, so they are set directly; this needs MainMenu
        // to have created them already.
        MainMenu.changeHeader(getResources().getString(R.string.gallery));
        MainMenu.lblMainHeader.setGravity(Gravity.CENTER);
        MainMenu.backBtn.setVisibility(View.VISIBLE);
        MainMenu.menuBtn.setVisibility(View.GONE);
        if (getArguments() != null) {
            Album_Id = getArguments().getString("Album_Id");
        }
        grImgList = view.findViewById(R.id.grdImagesInGallery);
        grImgList.setLayoutManager(new GridLayoutManager(con, 3));
        // The adapter binds each cell from this cursor, positioned at that cell's row.
        Cursor cursor = db.rawQuery("SELECT * FROM Gallery WHERE Album_Id=?", new String[]{Album_Id});
        grImgList.setAdapter(new RecyclerAdapter(con, cursor));
        return view;
    }

    /**
     * Back returns to the album list.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // Key events reach only a focused view, so the root is made focusable and focused on
            // every resume before the listener is attached.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // A press sends a down and an up event, so acting only on ACTION_UP handles
                    // each Back press once; returning false lets other keys and the down event
                    // pass on.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        if (getActivity() != null) {
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                            transaction.replace(R.id.activity_main_content_fragment, new AlbumFragment());
                            transaction.commit();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    public class RecyclerAdapter extends CursorRecyclerViewAdapter<RecyclerAdapter.ViewHolder> {

        private RecyclerAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, Cursor cursor) {
            final String Gal_Img_Url = cursor.getString(cursor.getColumnIndex("Gal_Img_Url"));
            // Position and count are read at bind time, while the cursor is on this row; the third
            // of 10 photos sends Count "3" and TotalCount "10".
            final int position = cursor.getPosition();
            final int total = cursor.getCount();
            Picasso.get().load(Gal_Img_Url).placeholder(R.mipmap.ic_launcher).into(holder.imgItem);
            holder.imgItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), FullScreenImage.class);
                    i.putExtra("img", Gal_Img_Url);
                    i.putExtra("Count", String.valueOf(position + 1));
                    i.putExtra("TotalCount", String.valueOf(total));
                    startActivity(i);
                }
            });
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imgItem;

            ViewHolder(View view) {
                super(view);
                imgItem = view.findViewById(R.id.imgInGalleryItem);
            }
        }
    }
}
