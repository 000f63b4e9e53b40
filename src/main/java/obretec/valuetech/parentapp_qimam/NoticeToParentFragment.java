/*
 * Shows the parent's current notices and lets the parent answer each one with remarks.
 * onCreateView reads the parent id from the local user table and, when online, starts
 * RetrieveNotice: its background step getNotice downloads the notices into the NoticeParent table,
 * and its UI step displayNotice turns each stored row into an item view. Each item's submit button
 * starts sendnoticeseenToSerever, whose background step sendSeenStat posts the notice id and
 * remarks; on success the list is fetched again. The background steps report back only through the
 * Response and Responses fields, which the matching onPostExecute reads after the work ends.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

public class NoticeToParentFragment extends Fragment {
    /**
     * Container that displayNotice empties and refills with one item_notice view per stored
     * notice.
     */
    LinearLayout valuesLL;
    DatabaseAdapter NoDa;
    SQLiteDatabase NoDb;
    /**
     * Empty-state text, made visible whenever there is no notice to list.
     */
    TextView histnotinNot;

    /**
     * Stays empty when the user table has no row, in which case the fetch URL ends in
     * "parent_id/".
     */
    String parent_id="";

    /**
     * Set to "1" by getNotice only when the server's responsecode is "1";
     * RetrieveNotice.onPostExecute uses it to pick the list or the empty state.
     */
    String Response="";
    /**
     * Outcome flag for sendSeenStat, read by sendnoticeseenToSerever.onPostExecute.
     */
    String Responses="";

    CommonClass cc;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.notice_to_parent_fragment,container,false);

        valuesLL=view.findViewById(R.id.valuesLL);
        histnotinNot=view.findViewById(R.id.histnotinNot);

        NoDa=new DatabaseAdapter(getActivity());
        NoDb=NoDa.getWritableDatabase();

        cc=new CommonClass(getActivity());

        // Only the first row of the user table is used for the parent id.
        Cursor c=NoDb.rawQuery("SELECT * FROM user",null);
        if(c.getCount()!=0){
            c.moveToFirst();
            parent_id=c.getString(c.getColumnIndex("Parent_Id"));
        }
        c.close();

        MainMenu.changeHeader(getResources().getString(R.string.Notice));

        // With no connection nothing is fetched, and the layout stays as inflated apart from the
        // alert.
        if(cc.isOnline())
        {
            new RetrieveNotice().execute();
        }
        else
        {
            cc.showAlertForInternet();
        }
        return view;
    }

    /**
     * Raw AsyncTask: the dialog is shown on the UI thread, getNotice runs on a worker thread, and
     * the result is drawn back on the UI thread.
     */
    private class RetrieveNotice extends AsyncTask{
        ProgressDialog authProgressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
            // it.
            authProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Object doInBackground(Object[] params) {

            getNotice();

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The fetch can finish after the fragment has been detached, so the views (and the
            // dialog, whose window went with the old activity) are only touched while it is
            // still added.
            if(isAdded())
            {
                authProgressDialog.dismiss();
                // A "1" reply with an empty result_arr still reaches displayNotice, whose empty
                // branch then shows the empty-state text.
                if(Response.equals("1")){
                    displayNotice();
                }else{
                    if(valuesLL!=null){
                        valuesLL.removeAllViews();
                    }
                    histnotinNot.setVisibility(View.VISIBLE);
                }
            }


        }
    }

    /**
     * Runs on the worker thread; it fills the NoticeParent table that displayNotice later reads on
     * the UI thread.
     */
    private void getNotice() {
        try {

            Jsonfunctions jParser=new Jsonfunctions();
            String json=jParser.makeServiceCall(Config.ip+"Notification_api/newNoticeParent/parent_id/"+parent_id, 1);

            Log.e("SubstitutionList",Config.ip+"Notification_api/newNoticeParent/parent_id/"+parent_id);

            if (json != null) {

                try {

                    JSONObject jsonobject = new JSONObject(json);

                    // Runs only after the reply parses as JSON, so unparseable text keeps the old
                    // rows, while any parsed reply, whatever its code, empties the table first.
                    NoDb.delete("NoticeParent",null,null);

                    String Responsecode=jsonobject.getString("responsecode");
                    if(Responsecode.equals("1"))
                    {
                        Response="1";
                        JSONArray noticeArray=jsonobject.getJSONArray("result_arr");

                        // getString throws if any of the four keys is missing, which ends the
                        // loop; rows inserted before that stay in the table.
                        for(int i=0;i<noticeArray.length();i++)
                        {
                            JSONObject jsonObject=noticeArray.getJSONObject(i);

                            ContentValues cv=new ContentValues();
                            cv.put("notice_id",jsonObject.getString("notice_id"));
                            cv.put("notice_number",jsonObject.getString("notice_number"));
                            cv.put("notice",jsonObject.getString("notice"));
                            cv.put("added_on",jsonObject.getString("added_on"));



                            NoDb.insert("NoticeParent",null,cv);

                            Log.e("NoticeParent", "Inserted");

                        }
                    }
                    else
                    {
                        Response="";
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

    /**
     * Must run on the UI thread because it adds views; it rebuilds the whole list from the table
     * each time.
     */
    private void displayNotice()
    {
        if (valuesLL !=null)
        {
            valuesLL.removeAllViews();
        }
        Cursor c=NoDb.rawQuery("SELECT * FROM NoticeParent",null);

        if(c.getCount()!=0){

            // The do-while below reads the current row first, so the cursor has to be on the first
            // row before entering it.
            c.moveToFirst();
            histnotinNot.setVisibility(View.GONE);
            do
            {
                final View convertView = getActivity().getLayoutInflater().inflate(R.layout.item_notice, null);

                TextView Noticenumbertv=convertView.findViewById(R.id.noticenumberTv);
                TextView Datetv=convertView.findViewById(R.id.dateTv);
                TextView Noticetv=convertView.findViewById(R.id.noticeTv);
                final EditText remarksEdit=convertView.findViewById(R.id.remarksEdit);
                Button sumbit=convertView.findViewById(R.id.btnSubmitInNotice);

                // Final so that this row's submit listener sends this row's id, not the last one
                // read.
                final String notice_id=c.getString(c.getColumnIndex("notice_id"));
                String notice_number=c.getString(c.getColumnIndex("notice_number"));
                String notice=c.getString(c.getColumnIndex("notice"));
                String added_on=c.getString(c.getColumnIndex("added_on"));

                Noticenumbertv.setText(notice_number);
                Datetv.setText(added_on);
                Noticetv.setText(notice);

                sumbit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String remarks=remarksEdit.getText().toString();
                        // Each tap starts a new task; an empty remarks box is sent as an empty
                        // value.
                        new sendnoticeseenToSerever(notice_id,remarks).execute();
                    }
                });


                valuesLL.addView(convertView);

            }while(c.moveToNext());}
        else
        {
            // Clears any views from an earlier load so only the empty-state text is shown.
            valuesLL.removeAllViews();
            histnotinNot.setVisibility(View.VISIBLE);

        }
        c.close();
    }
    /**
     * Id and remark are passed in through the constructor because execute() is called with no
     * arguments.
     */
    private class sendnoticeseenToSerever extends AsyncTask{

        ProgressDialog authProgressDialog;
        String Id="";
        String Remark="";
        sendnoticeseenToSerever(String id, String remark) {
            this.Id=id;
            this.Remark=remark;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            authProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.pls_wait), true, false);
        }
        @Override
        protected Object doInBackground(Object[] params) {
            sendSeenStat(Id,Remark);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (isAdded()){
                authProgressDialog.dismiss();
                // Responses is shared by every send task. sendSeenStat clears it before each
                // request, so a thrown exception reads as a failure, not as an earlier success.
                if(Responses.equals("1")){
                    Toast.makeText(getActivity(),getResources().getString(R.string.updateed_success),Toast.LENGTH_SHORT).show();
                    if(cc.isOnline()) {
                        // After a successful send the notices are downloaded again, so the list
                        // matches the server.
                        new RetrieveNotice().execute();
                    }else {
                        cc.showAlertForInternet();
                    }
                }else {
                    Toast.makeText(getActivity(),getResources().getString(R.string.failed_try_again),Toast.LENGTH_SHORT).show();
                }}
        }
    }

    /**
     * Runs on the worker thread; the body is form-encoded and sent through cc.sendPostData.
     */
    private void sendSeenStat(String noticeId, String remark) {
        // Cleared before every request, so a thrown exception leaves the result at "" and the task
        // reports failure.
        Responses="";
        try{

            // Only the remark is URL-encoded: a remark "a&b" becomes "a%26b" and a space becomes
            // "+", so its text cannot split into an extra parameter, while noticeId is inserted as
            // given.
            String param="notice_id="+noticeId+"&remarks="+URLEncoder.encode(remark,"UTF-8");

            String json=cc.sendPostData("Notification_api/noticeSeenParent",param);
            // json may be null here, so its text form is logged.
            Log.e("json",String.valueOf(json));
            if (json != null) {
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    String Responsecode=jsonObj.getString("responsecode");
                    if(Responsecode.equals("1"))
                    {
                        Responses="1";

                        Log.e("Finish","Finish");

                        // A successful reply also empties the whole markedRating table.
                        NoDb.delete("markedRating",null,null);

                    }else {
                        Responses="";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
                Responses="";
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
