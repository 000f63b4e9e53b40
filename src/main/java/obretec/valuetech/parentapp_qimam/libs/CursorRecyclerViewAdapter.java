package obretec.valuetech.parentapp_qimam.libs;

import android.content.Context;
import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter with one item per cursor row. Subclasses bind from the cursor already
 * moved to the item's row.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    /**
     * The cursor is never swapped or closed here; whoever passed it closes it.
     */
    private final Cursor mCursor;

    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        mCursor = cursor;
    }

    public abstract void onBindViewHolder(VH viewHolder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        // If the row cannot be reached, the holder keeps whatever it showed before.
        if (mCursor != null && mCursor.moveToPosition(position)) {
            onBindViewHolder(viewHolder, mCursor);
        }
    }

    @Override
    public int getItemCount() {
        // A null cursor shows an empty list.
        return mCursor == null ? 0 : mCursor.getCount();
    }
}
