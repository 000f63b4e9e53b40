/*
 * Shows the fee receipts uploaded for one child, with each receipt's review state. onCreateView
 * reads the child id and, when online, starts a background task. On a worker thread,
 * getReceiptStatus fills the receipts list from the server; then, on the UI thread,
 * populateReceipts turns each entry into a row. The list is shared between these two steps and is
 * cleared at the start of each download.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

/**
 * Lists the bank receipts sent for the child in the "MyChild" preferences (StudId, written by
 * PendingFeeFragment) with each one's state: pending review, approved, or rejected with the reason.
 */
public class FeesReciptStatusFragment extends Fragment {
    Context con;
    CommonClass cc;
    LinearLayout llHolder;
    /**
     * Stays empty when no child was stored, and the request is then sent with an empty id.
     */
    String StudId = "";
    /**
     * Written only in doInBackground and read only in onPostExecute, so the two steps never use it
     * at once.
     */
    List<JSONObject> receipts = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        con = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fees_recipt_status_fragment, container, false);
        cc = new CommonClass(con);
        llHolder = (LinearLayout) view.findViewById(R.id.llReceiptStatusHolder);
        StudId = con.getSharedPreferences("MyChild", 0).getString("StudId", "");
        if (cc.isOnline())
            new getReceiptStatusFromServer().execute();
        else
            cc.showAlertForInternet();
        return view;
    }

    void getReceiptStatus() {
        // Cleared first, so any failure below leaves the list empty and populateReceipts shows the
        // no-records message.
        receipts.clear();
        try {
            String jsonStr = new Jsonfunctions().makeServiceCall(Config.ip + "Fees_api/feesReceiptStatus/Student_Id/" + StudId, 1);
            if (jsonStr != null) {
                try {
                    JSONObject json = new JSONObject(jsonStr);
                    // Any other responsecode leaves the list empty.
                    if (json.getString("responsecode").equals("1")) {
                        JSONArray jsonArray = json.getJSONArray("result_arr");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            receipts.add(jsonArray.getJSONObject(i));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void populateReceipts() {
        // Rows from an earlier draw are dropped before new ones are added.
        llHolder.removeAllViews();
        if (receipts.size() == 0) {
            Toast.makeText(con, getResources().getString(R.string.no_records), Toast.LENGTH_LONG).show();
            return;
        }
        for (JSONObject receipt : receipts) {
            try {
                View row = getLayoutInflater().inflate(R.layout.item_fees_recipt_status, llHolder, false);
                TextView lblTerm = (TextView) row.findViewById(R.id.lblTermInReceiptStatus);
                TextView lblAmount = (TextView) row.findViewById(R.id.lblAmountInReceiptStatus);
                TextView lblDate = (TextView) row.findViewById(R.id.lblDateInReceiptStatus);
                TextView lblStatus = (TextView) row.findViewById(R.id.lblStatusInReceiptStatus);
                TextView lblReason = (TextView) row.findViewById(R.id.lblReasonInReceiptStatus);
                // Terms "1" to "4" map to localized term names; any other value is shown as sent.
                String term = receipt.getString("fees_term");
                if (term.equals("1"))
                    lblTerm.setText(getResources().getString(R.string.first_term));
                else if (term.equals("2"))
                    lblTerm.setText(getResources().getString(R.string.second_term));
                else if (term.equals("3"))
                    lblTerm.setText(getResources().getString(R.string.third_term));
                else if (term.equals("4"))
                    lblTerm.setText(getResources().getString(R.string.fourth_term));
                else
                    lblTerm.setText(term);
                lblAmount.setText(receipt.getString("fees_amount"));
                lblDate.setText(receipt.getString("uploaded_on"));
                // Only "2" and "5" get their own labels; every other status, including unknown
                // ones, shows as pending.
                String status = receipt.getString("action_status");
                // Hidden by default and shown only for rejected receipts, the only ones whose
                // reject_reason is read.
                lblReason.setVisibility(View.GONE);
                if (status.equals("2")) {
                    lblStatus.setText(getResources().getString(R.string.approved));
                    lblStatus.setTextColor(Color.GRAY);
                } else if (status.equals("5")) {
                    lblStatus.setText(getResources().getString(R.string.rejected));
                    lblStatus.setTextColor(Color.parseColor("#F4543C"));
                    lblReason.setText(receipt.getString("reject_reason"));
                    lblReason.setVisibility(View.VISIBLE);
                } else {
                    lblStatus.setText(getResources().getString(R.string.pending));
                    lblStatus.setTextColor(Color.GRAY);
                }
                llHolder.addView(row);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class getReceiptStatusFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(con, "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getReceiptStatus();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            // The task can finish after the fragment is detached. Drawing needs the fragment's
            // resources and layout inflater, so it is skipped then.
            if (isAdded())
                populateReceipts();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null) {
            return;
        }
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // On key release, back replaces the content with HomeFragment. The activity check
                // covers a detached fragment, and the press is then not consumed.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && getActivity() != null) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                    ft.replace(R.id.activity_main_content_fragment, new HomeFragment());
                    ft.commit();
                    return true;
                }
                return false;
            }
        });
    }
}
