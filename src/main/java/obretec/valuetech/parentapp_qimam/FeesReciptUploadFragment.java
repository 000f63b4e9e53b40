/*
 * Lets the parent pick a receipt image and upload it for one pending fee. The picker's result
 * lands in onActivityResult, which keeps the chosen Uri and previews it. Submit needs that Uri and
 * a connection, then runs uploadReceipt, whose worker thread calls uploadFile. uploadFile and
 * onPostExecute share the response field: "1" means success and returns to the fee tabs. Anything
 * else, including the empty string left by a failure, shows a retry message.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;

/**
 * Uploads a bank receipt image for one pending fee. PendingFeeFragment leaves the child and the
 * fee in the "MyChild" preferences (StudId, pending_id). The image is picked from the gallery and
 * posted as multipart/form-data, like the student photo upload in UserProfileFragment.
 */
public class FeesReciptUploadFragment extends Fragment {
    /**
     * Request code matched in onActivityResult to recognise the picker's result.
     */
    static final int PICK_RECEIPT = 100;
    Context con;
    CommonClass cc;
    ImageView imgReceipt;
    Button btnChoose, btnSubmit;
    Uri receiptUri;
    /**
     * The ids default to empty strings when the preferences lack them, and are then sent as empty
     * form fields.
     */
    String StudId = "", pending_id = "", response = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        con = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fees_recipt_upload_fragment, container, false);
        cc = new CommonClass(con);
        MainMenu.changeHeader(getResources().getString(R.string.fees));
        MainMenu.lblMainHeader.setGravity(Gravity.CENTER);
        MainMenu.backBtn.setVisibility(View.VISIBLE);
        MainMenu.menuBtn.setVisibility(View.GONE);
        SharedPreferences sp = con.getSharedPreferences("MyChild", 0);
        StudId = sp.getString("StudId", "");
        pending_id = sp.getString("pending_id", "");
        imgReceipt = (ImageView) view.findViewById(R.id.imgReceiptInUpload);
        btnChoose = (Button) view.findViewById(R.id.btnChooseReceiptInUpload);
        btnSubmit = (Button) view.findViewById(R.id.btnSubmitReceiptInUpload);
        btnChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The chooser offers every app that can return an image through
                // ACTION_GET_CONTENT.
                startActivityForResult(Intent.createChooser(intent, "Images"), PICK_RECEIPT);
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pick is checked before connectivity, so without an image no network check
                // happens.
                if (receiptUri == null) {
                    Toast.makeText(con, getResources().getString(R.string.select_receipt), Toast.LENGTH_LONG).show();
                } else if (!cc.isOnline()) {
                    cc.showAlertForInternet();
                } else {
                    new uploadReceipt().execute();
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without a Uri, keeps any earlier choice and its preview.
        if (requestCode == PICK_RECEIPT && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            receiptUri = data.getData();
            imgReceipt.setImageURI(receiptUri);
        }
    }

    /**
     * Posts three parts: "image" with the receipt bytes, then "pending_id" and "student_id" as
     * plain text. Leaves the server's responsecode in response. Runs on a worker thread.
     */
    void uploadFile() {
        // Cleared first so a failed or unparsable upload reports "" rather than an earlier code.
        response = "";
        String boundary = "*****";
        String crlf = "\r\n";
        String twoHyphens = "--";
        try {
            // The extension comes from the content's MIME type, falling back to jpg when none is
            // found. A PNG picked for pending_id 7 is sent as receipt_7.png.
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(con.getContentResolver().getType(receiptUri));
            if (extension == null)
                extension = "jpg";
            String fileName = "receipt_" + pending_id + "." + extension;
            InputStream inputStream = con.getContentResolver().openInputStream(receiptUri);
            HttpURLConnection conn = (HttpURLConnection) new URL(Config.ip + "Fees_api/uploadFeesReceipt").openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // Connecting may take up to 5 seconds and each read up to 10. A timeout throws into
            // the catch below, leaving response as "".
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            // Each part opens with "--" plus the boundary, then its headers, a blank line, its
            // content and a CRLF. The boundary must match the one declared in Content-Type.
            dos.writeBytes(twoHyphens + boundary + crlf);
            dos.writeBytes("Content-Disposition: form-data; name=\"image\";filename=" + fileName + crlf);
            dos.writeBytes(crlf);
            byte[] buffer = new byte[4096];
            int bytesRead;
            // The image is copied through a 4096-byte buffer, so it is not held whole in memory.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                dos.write(buffer, 0, bytesRead);
            }
            inputStream.close();
            dos.writeBytes(crlf);

            dos.writeBytes(twoHyphens + boundary + crlf);
            dos.writeBytes("Content-Disposition: form-data; name=\"pending_id\"" + crlf);
            dos.writeBytes("Content-Type: text/plain" + crlf);
            dos.writeBytes(crlf);
            dos.writeBytes(pending_id);
            dos.writeBytes(crlf);

            dos.writeBytes(twoHyphens + boundary + crlf);
            dos.writeBytes("Content-Disposition: form-data; name=\"student_id\"" + crlf);
            dos.writeBytes("Content-Type: text/plain" + crlf);
            dos.writeBytes(crlf);
            dos.writeBytes(StudId);
            dos.writeBytes(crlf);
            // The closing delimiter adds a trailing "--" after the boundary, ending the body.
            dos.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
            dos.flush();
            dos.close();

            // The reply is read only after the whole body has been written and the stream closed.
            String result = cc.readInputStreamToString(conn);
            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    response = jsonObject.getString("responsecode");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class uploadReceipt extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(con, "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            uploadFile();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            // The task may finish after the fragment is detached. Toasts and navigation need its
            // resources and activity, so nothing is shown then.
            if (isAdded()) {
                if (response.equals("1")) {
                    Toast.makeText(con, getResources().getString(R.string.receipt_uploaded), Toast.LENGTH_LONG).show();
                    goToFees();
                } else {
                    Toast.makeText(con, getResources().getString(R.string.failed_try_again), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    void goToFees() {
        if (getActivity() != null) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
            // Swaps this screen in the main content area for the fee tabs.
            ft.replace(R.id.activity_main_content_fragment, new FeesFragment());
            ft.commit();
        }
    }

    /**
     * Back returns to the fee tabs this screen was opened from.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null) {
            return;
        }
        // Focus on the root view is what lets the key listener receive back presses.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    goToFees();
                    return true;
                }
                return false;
            }
        });
    }
}
