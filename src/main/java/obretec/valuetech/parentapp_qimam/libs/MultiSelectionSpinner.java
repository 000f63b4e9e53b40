/*
 * Keeps one tick flag per adapter item in mSelection, an array that getItems resizes to the
 * adapter's count. performClick shows a multi-choice dialog over the items and that same array, so
 * ticks persist between openings. getSelectedItemsAsString reads them back.
 */
package obretec.valuetech.parentapp_qimam.libs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

/**
 * A Spinner whose tap opens a list of the adapter's items with a tick box each, so several items
 * can be chosen.
 */
public class MultiSelectionSpinner extends Spinner {
    private boolean[] mSelection = new boolean[0];

    public MultiSelectionSpinner(Context context) {
        super(context);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private String[] getItems() {
        SpinnerAdapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        String[] items = new String[count];
        for (int i = 0; i < count; i++) {
            items[i] = String.valueOf(adapter.getItem(i));
        }
        // A change in item count replaces the array and clears every tick; going from 3 to 4
        // items, for example, leaves none ticked.
        if (mSelection.length != count) {
            mSelection = new boolean[count];
        }
        return items;
    }

    @Override
    public boolean performClick() {
        // getItems() is evaluated before mSelection, so the dialog gets the resized array. The
        // listener writes into it directly, so a tick counts even without pressing OK.
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(getItems(), mSelection, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        mSelection[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, null)
                .show();
        // Spinner's own performClick is not called, so the normal dropdown never opens.
        return true;
    }

    /**
     * The ticked items joined with ",".
     */
    public String getSelectedItemsAsString() {
        // Calling getItems first keeps mSelection as long as items. For example, items A, B, C
        // with A and C ticked give "A,C", and no ticks give "".
        String[] items = getItems();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (mSelection[i]) {
                if (sb.length() > 0) sb.append(",");
                sb.append(items[i]);
            }
        }
        return sb.toString();
    }
}
