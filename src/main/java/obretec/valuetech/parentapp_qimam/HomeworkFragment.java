/*
 * Shows a parent the homework set for one of their children, grouped by subject. The child spinner
 * is filled from the locally stored name list. Picking a child looks up its class and section in
 * the childs table and starts two chained background downloads: the first replaces the subjects
 * table and refills the subject spinner, and the second then replaces the homework table. Picking
 * a real subject reads the matching homework rows back from SQLite and inflates one expandable row
 * per assignment. The id fields carry the chosen child's ids from the selection handler into the
 * request URLs, so a child must be selected before either download runs.
 */
package obretec.valuetech.parentapp_qimam;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.commonclass.PrefManager;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

public class HomeworkFragment extends Fragment
{

	SQLiteDatabase db;
	DatabaseAdapter dbh;
	CommonClass cc;

	LinearLayout llHomeWorkList;

	Spinner spnSubject, spnChilds;
	/**
	 * These three are set by the child spinner handler and stay empty until a lookup succeeds;
	 * when the selected name has no row in childs, the previous child's values are kept and reused
	 * in the URLs.
	 */
	String Stu_Id = "";
	String strClassID = "";
	String strSectionID = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.homework, container, false);

		dbh = new DatabaseAdapter(getActivity());
		db = dbh.getWritableDatabase();
		cc = new CommonClass(getActivity());
		llHomeWorkList = view.findViewById(R.id.llHomeworkList);
		spnSubject = view.findViewById(R.id.spnSubjectInHomework);
		spnChilds	 = view.findViewById(R.id.spnChildsInHomework);
		// Declared final so both spinner listeners can capture it to style the shown selected
		// entry.
		final Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ADAM.CG PRO.OTF");
		MainMenu.changeHeader(getResources().getString(R.string.Assignments));

		// The adapter is set before the listener is attached; the spinner still reports its
		// initial selection once laid out, so the first child in the list starts the downloads
		// without a tap.
		populateChildList();
		spnChilds.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long id) {

				((TextView) adapterView.getChildAt(0)).setTypeface(tf, Typeface.BOLD);
				((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.textColor));

				// Maps the chosen display name back to its ids; the match is by name, so two
				// children with the same name resolve to the first row returned.
				Cursor cursor = db.rawQuery("SELECT * FROM childs WHERE Stu_Name=?", new String[]{spnChilds.getSelectedItem().toString()});
				if(cursor.getCount() != 0)
				{
					cursor.moveToFirst();
					Stu_Id = cursor.getString(cursor.getColumnIndex("Stu_Id"));
					strClassID = cursor.getString(cursor.getColumnIndex("class_id"));
					strSectionID = cursor.getString(cursor.getColumnIndex("section_id"));
				}
				cursor.close();
				// The old list is hidden before the downloads start, because the homework table is
				// about to be replaced for the new child's class.
				llHomeWorkList.setVisibility(LinearLayout.GONE);
				new getSubjectsFromServer().execute();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		spnSubject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long id) {

				((TextView) adapterView.getChildAt(0)).setTypeface(tf, Typeface.BOLD);
				((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.textColor));
				// Entry 0 is the prompt, and choosing it hides the list instead of querying. When
				// there are no subjects, the only entry is an empty string, which differs from the
				// prompt, so the query runs, finds nothing and hides the list.
				if(!spnSubject.getSelectedItem().toString().equals(getResources().getString(R.string.select_subject)))
				{
					viewHomworkList();
				}
				else
				{
					llHomeWorkList.setVisibility(LinearLayout.GONE);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		return view;
	}

	/**
	 * Rebuilds the list from scratch for the selected subject name. The subquery resolves the name
	 * to its Subject_Id values, so homework under any subject with that name is shown. Rows come
	 * only from the local table filled by getHomework.
	 */
	void viewHomworkList()
	{
		llHomeWorkList.removeAllViews();
		Cursor cursor = db.rawQuery("SELECT * FROM homework WHERE subject_id IN " +
				"(SELECT Subject_Id FROM subjects WHERE Subject_Name=?)", new String[]{spnSubject.getSelectedItem().toString()});
		if(cursor.getCount() != 0)
		{
			// The cursor starts before the first row, so this step lands on row one and the
			// do-while then visits each row exactly once.
			cursor.moveToNext();
			llHomeWorkList.setVisibility(LinearLayout.VISIBLE);
			do
			{
				View rl = getActivity().getLayoutInflater().inflate(R.layout.item_homework, null);

				final TextView lblTitle = rl.findViewById(R.id.ItemLblHomeworkTitle);
				final TextView lblDate =  rl.findViewById(R.id.ItemLblHomeworkDate);
				final TextView lblDesc =  rl.findViewById(R.id.ItemLblHomeworkDesc);
				final TextView lblDueDate =  rl.findViewById(R.id.ItemLblHomeworkDueDate);

				LinearLayout LLTitle = rl.findViewById(R.id.LLHomeworkTitleInItem);
				final LinearLayout LLDesc = rl.findViewById(R.id.ItemLLHomeworkDesc);

				// Each row gets its own listener with its own flag, where 1 means the description
				// is hidden, so the first click shows it and the next click hides it.
				LLTitle.setOnClickListener(new View.OnClickListener() {

					int opened = 1;

					@Override
					public void onClick(View view) {

						try {
							if (opened == 1) {

								LLDesc.setVisibility(LinearLayout.VISIBLE);
								opened = 0;

							} else {
								LLDesc.setVisibility(LinearLayout.GONE);
								opened = 1;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
				// The label keeps a flag separate from its container's listener, so a toggle made
				// through one is not seen by the other.
				lblTitle.setOnClickListener(new View.OnClickListener() {

					int opene = 1;

					@Override
					public void onClick(View view) {

						try {
							if (opene == 1) {
								LLDesc.setVisibility(LinearLayout.VISIBLE);
								opene = 0;
							} else {
								LLDesc.setVisibility(LinearLayout.GONE);
								opene = 1;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});

				Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),"fonts/ROBOTO-LIGHT.TTF");

				lblTitle.setText(cursor.getString(cursor.getColumnIndex("Title")));
				lblTitle.setTypeface(tf);
				lblTitle.setTextSize(18);
				lblDesc.setText(cursor.getString(cursor.getColumnIndex("Description")));
				lblDesc.setTypeface(tf);
				lblDesc.setTextSize(16);
				lblDate.setText(getResources().getString(R.string.date_assigned)+" : "+ cursor.getString(cursor.getColumnIndex("Date")));
				lblDate.setTypeface(tf);
				lblDate.setTextSize(16);
				lblDueDate.setText(getResources().getString(R.string.due_date)+" : "+ cursor.getString(cursor.getColumnIndex("Due_Date")));
				lblDueDate.setTypeface(tf);
				lblDueDate.setTextSize(16);
				llHomeWorkList.addView(rl);
			}while (cursor.moveToNext());
		}
		else
		{
			llHomeWorkList.setVisibility(LinearLayout.GONE);
		}
		cursor.close();
	}

	/**
	 * Refills the subject spinner with the prompt at position 0, so position n holds row n-1 of
	 * the query. An empty table yields a single empty entry rather than an empty adapter.
	 */
	void populateSubjects()
	{
		List<String>strSubjects = new ArrayList<String>();
		Cursor cursor = db.rawQuery("SELECT * FROM subjects", null);
		if(cursor.getCount() != 0)
		{
			strSubjects.add(getResources().getString(R.string.select_subject));
			cursor.moveToFirst();
			do
			{
				strSubjects.add(cursor.getString(cursor.getColumnIndex("Subject_Name")));
			}while (cursor.moveToNext());

			ArrayAdapter<String>spnAdapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_item, strSubjects);
			spnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnSubject.setAdapter(spnAdapter);
		}
		else
		{
			strSubjects.add("");
			ArrayAdapter<String>spnAdapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_item, strSubjects);
			spnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnSubject.setAdapter(spnAdapter);
		}
	}

	/**
	 * First step of the chain: it runs getSubjects off the main thread, then fills the spinner on
	 * the main thread and starts the homework download, so homework is fetched only after the
	 * subjects are stored.
	 */
	public class getSubjectsFromServer extends AsyncTask<Void, Void,Void>
	{
		@Override
		protected void onPreExecute()
		{
		}
		@Override
		protected Void doInBackground(Void... arg0)
		{
			try
			{
				getSubjects();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return null;
		}
		@Override
		protected void onPostExecute(Void result)
		{
			// Skips the UI work and the second download if the fragment was detached while the
			// request ran, since populateSubjects needs the activity and its resources.
			if(isAdded())
			{
				populateSubjects();
				new getHomeworkFromServer().execute();
			}
		}
	}

	void getSubjects()
	{
		try
		{
			String jsonStr = new Jsonfunctions().makeServiceCall(Config.ip + "SubjectsList_api/subjectList/Class_Id/"+strClassID, 1);
			if (jsonStr != null)
			{
				try
				{
					JSONObject object = new JSONObject(jsonStr);
					// The table is cleared as soon as the body parses as JSON, before responsecode
					// is checked. Any reply other than "1", or one missing the field, therefore
					// leaves subjects empty, while a null or unparsable body keeps the old rows.
					db.delete("subjects", null, null);
					if(object.getString("responsecode").equals("1"))
					{
						JSONArray data=object.getJSONArray("result_arr");
						for (int i = 0; i < data.length(); i++)
						{
							JSONObject get_data=data.getJSONObject(i);
							ContentValues values = new ContentValues();

							values.put("Subject_Id",  get_data.getString("subject_id"));
							values.put("Subject_Name", get_data.getString("name"));
							db.insert("subjects", null, values);
						}
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				Log.e("ServiceHandler", "Couldn't get any data from the url");
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Second step: it refreshes the homework table in the background. Its completion step does
	 * nothing, so the visible list changes only on the next subject selection.
	 */
	public class getHomeworkFromServer extends AsyncTask<Void, Void,Void>
	{
		@Override
		protected void onPreExecute()
		{
		}
		@Override
		protected Void doInBackground(Void... arg0)
		{
			try
			{
				getHomework();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return null;
		}
		@Override
		protected void onPostExecute(Void result)
		{
		}
	}

	void getHomework()
	{
		try
		{
			// Keyed by the account id from PrefManager plus the selected child's class and
			// section.
			String jsonStr = new Jsonfunctions().makeServiceCall(Config.ip + "Homework_api/assignment/ac_id/"+new PrefManager(getContext()).getAc_Id()+"/class_id/"+strClassID+"/section_id/"+strSectionID, 1);
			if (jsonStr != null)
			{
				try
				{
					JSONObject object = new JSONObject(jsonStr);
					// Cleared in the same order as in getSubjects: an error response leaves no
					// homework stored, while a failed request keeps the previous rows.
					db.delete("homework", null, null);
					if(object.getString("responsecode").equals("1"))
					{
						JSONArray data=object.getJSONArray("result_arr");
						for (int i = 0; i < data.length(); i++)
						{
							JSONObject get_data=data.getJSONObject(i);
							ContentValues values = new ContentValues();

							values.put("Homework_Id",  get_data.getString("assignment_id"));
							values.put("Subject_Id", get_data.getString("subject_id"));
							values.put("Title",  get_data.getString("title"));
							values.put("Description", get_data.getString("description"));
							values.put("Date",  get_data.getString("added_on"));
							values.put("Due_Date", get_data.getString("due_date"));

							db.insert("homework", null, values);
						}
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				Log.e("ServiceHandler", "Couldn't get any data from the url");
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Reads only the first row of the user table, whose Stu_Name holds every child joined by '|'.
	 * For example, "A|B" gives two entries and a name without '|' gives one. A null or empty
	 * value, or no row at all, leaves the spinner empty, so no child lookup or download starts.
	 */
	void populateChildList()
	{
		List<String>strChilds= new ArrayList<>();
		Cursor cursor = db.rawQuery("SELECT * FROM user", null);
		if(cursor.getCount() != 0)
		{
			cursor.moveToFirst();
			String Stu_Name = cursor.getString(cursor.getColumnIndex("Stu_Name"));
			if(Stu_Name != null && !Stu_Name.isEmpty())
			{
				if(Stu_Name.contains("|"))
				{
					// split takes a regular expression, so the pipe must be escaped; unescaped, it
					// would split between every character.
					String Student[] = Stu_Name.split("\\|");
					strChilds.addAll(Arrays.asList(Student));
				}
				else
				{
					strChilds.add(Stu_Name);
				}
			}
		}
		ArrayAdapter<String> spnAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item, strChilds);
		spnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnChilds.setAdapter(spnAdapter);
	}
	@Override
	public void onResume() {
		super.onResume();
		// The root view must be focusable and hold focus to receive key events through this
		// listener.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener( new View.OnKeyListener()
		{
			@Override
			public boolean onKey( View v, int keyCode, KeyEvent event )
			{
				// Only the key-up of Back is handled and consumed. It replaces the content with
				// HomeFragment, and the key-down returns false.
				if((event.getAction() == KeyEvent.ACTION_UP ) && keyCode == KeyEvent.KEYCODE_BACK )
				{
					Fragment fragment = new HomeFragment();
					FragmentManager fm = getActivity().getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
					ft.replace(R.id.activity_main_content_fragment,fragment);
					ft.commit();
					return true;
				}
				return false;
			}
		});
	}
}
