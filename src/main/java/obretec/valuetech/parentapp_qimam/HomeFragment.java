/*
 * Drives the parent app's home screen: a two-column grid of menu tiles whose titles and icons come
 * from Config.listDataHeader and Config.userGroupImages. A tap on a tile either swaps the main
 * content fragment or starts another activity, chosen by the tile's title text. When the view is
 * built it applies the language saved in the local SQLite language table, resets the shared
 * MainMenu header, warns if the first stored child has no name, and asks the server for this
 * device's login status. The background tasks pass results through the loginStatus field: status
 * "2" starts deleteFCMDevice, and its success code "1" clears saved parent details and local
 * tables before returning to LoginActivity.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.commonclass.PrefManager;
import obretec.valuetech.parentapp_qimam.hometime.AccountActivity;
import obretec.valuetech.parentapp_qimam.hometime.ChildInfoActivity;
import obretec.valuetech.parentapp_qimam.hometime.MainActivity;
import obretec.valuetech.parentapp_qimam.hometime.UsersActivity;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

public class HomeFragment extends Fragment
{

	RecyclerView recyclerView;
	RecyclerView.Adapter adapter;
	CommonClass cc;
	PrefManager prefManager;
	DatabaseAdapter dbh;
	SQLiteDatabase db;
	/**
	 * Holds the responsecode of the last language-change post.
	 */
	String response="";
	/**
	 * Double-tap guard: gotoScreen ignores taps while this is true. It is cleared once a fragment
	 * is committed, the chat window is refused or an exception is caught; branches that start an
	 * activity leave it set because this activity finishes.
	 */
	Boolean isClicked=false;
	/**
	 * Written by getLoginStatus and getDeleteFCM on background threads and read in the tasks'
	 * onPostExecute: "2" from the status check starts the device deletion, and "1" from the
	 * deletion starts logout.
	 */
	String loginStatus="";


	/**
	 * Static so the scroll position carries over to the next HomeFragment instance, since each
	 * return to home builds a new fragment; onPause saves it and onResume uses it once.
	 */
	static int currentVisiblePosition;


	public HomeFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		dbh=new DatabaseAdapter(getActivity());
		// One writable handle serves the reads here as well as the deletes and inserts done by the
		// language dialog and by logout.
		db=dbh.getWritableDatabase();
		cc=new CommonClass(getActivity());
		// Made while the fragment is attached, so the language change can still read the parent id
		// on its background thread after home is left.
		prefManager=new PrefManager(getActivity());
		// Back on the home screen no PIN setup is under way, so a first PIN entered and then left
		// is dropped; the gate reads the stored PIN again.
		Config.previousPin="0";
		// The locale must be applied before any string resource below is read, so the header and
		// tile titles come out in the saved language. Only the first row is used, and an empty
		// table leaves the current locale unchanged.
		Cursor lang=db.rawQuery("SELECT * FROM language",null);
		if(lang.getCount()!=0)
		{
			lang.moveToFirst();
			change_language(lang.getString(lang.getColumnIndex("val")));
			Log.e("val",lang.getString(lang.getColumnIndex("val")));
		}
		lang.close();
		// MainMenu's header views are static and shared, so home resets them: the app name as
		// title aligned to the start, the back button hidden and the menu button shown.
		MainMenu.changeHeader(getResources().getString(R.string.app_name));
		MainMenu.lblMainHeader.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
		MainMenu.backBtn.setVisibility(View.GONE);

		MainMenu.menuBtn.setVisibility(View.VISIBLE);

		// Only the first child row's Stu_Name is checked: a null or empty name shows the no-child
		// alert, while an empty childs table shows nothing.
		Cursor cursor = db.rawQuery("SELECT * FROM childs", null);
		if (cursor.getCount() != 0)
		{
			cursor.moveToFirst();
			String name = cursor.getString(cursor.getColumnIndex("Stu_Name"));
			if (name == null || name.equals("") || name.length() == 0)
				cc.showAlertWithTitle("Alert!", "No child found in your account, Please contact your school administrator.");
		}
		cursor.close();
		// Inflate the layout for this fragment
		View view=inflater.inflate(R.layout.home,container,false);

		recyclerView = view.findViewById(R.id.rvHome);
		// Two tiles per row; GridLayoutManager extends LinearLayoutManager, which the cast in
		// onPause relies on.
		recyclerView.setLayoutManager(new GridLayoutManager(getContext(),2));
		adapter = new RecyclerAdapter();
		recyclerView.setAdapter(adapter);
		recyclerView.invalidate();

		// Runs each time the view is created, so every return to home asks the server again
		// whether this device is still logged in.
		new deviceLoginStatus().execute();

		return view;
	}

	/**
	 * Sets the process default locale and the resource configuration so later getString calls pick
	 * the matching translation. The resources are left untouched when the fragment has no context,
	 * as after it is detached.
	 */
	void change_language(String st)
	{
		/*language*/
		Locale locale;
		//This lang text will be stored in sqlite and retrieved from here
		locale = new Locale(st);
		Locale.setDefault(locale);

		Configuration configuration=new Configuration();
		configuration.locale=locale;
		if(getContext()!=null)
			getContext().getResources().updateConfiguration(configuration,getContext().getResources().getDisplayMetrics());
		/*language*/
	}

	/**
	 * Each button rewrites the language table, applies the locale at once and starts
	 * changeLanguage. That task then restarts MainMenu so the screens rebuild in the new language.
	 */
	public void showAlertForLanguage() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Alert");
		builder.setMessage("Which Language would you like to use?");
		builder.setPositiveButton("English",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The language table is cleared first so that it only ever holds one row, which is
				// the row onCreateView reads. The code "1" is sent for English and "2" for Arabic.
				db.delete("language",null,null);
				ContentValues cv=new ContentValues();
				cv.put("selected_language","english");
				cv.put("val","en");
				db.insert("language",null,cv);
				change_language("en");
				dialog.cancel();
				new changeLanguage().execute("1");
			}
		});

		// Mirrors the English button, storing "ar" and sending "2".
		builder.setNegativeButton("العربية",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				db.delete("language",null,null);
				ContentValues cv=new ContentValues();
				cv.put("selected_language","arabic");
				cv.put("val","ar");
				db.insert("language",null,cv);
				change_language("ar");
				dialog.cancel();
				new changeLanguage().execute("2");
			}
		});
		builder.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Scrolls back to the tile that was first fully visible at the last pause; for example, a
		// pause with tile 4 at the top restores to position 4.
		if(recyclerView.getLayoutManager()!=null) {
			//restore recycler view at same position
			recyclerView.getLayoutManager().scrollToPosition(currentVisiblePosition);
			// Reset so the saved position is applied only once.
			currentVisiblePosition=0;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if(recyclerView.getLayoutManager()!=null) {
			// Fully visible means a partly hidden top tile is skipped, so the restore starts from
			// the first whole tile.
			LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
			//get position
			currentVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		}
	}

	/**
	 * Maps a tile title to its destination by comparing it with translated string resources, so
	 * tile text and resources must share the current locale. Fragment targets replace
	 * activity_main_content_fragment with the enter and exit animations; activity targets start
	 * the activity and finish this one.
	 */
	void gotoScreen(String header) {
		try {
			if (!isClicked) {
				isClicked = true;
				if(getActivity()!=null) {
					FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
					transaction.setCustomAnimations(R.anim.enter, R.anim.exit);
					// Stays null for activity targets, so the commit at the end is skipped for
					// them.
					Fragment fragment = null;
					if (header.equals(getString(R.string.about_us))) {
						fragment = new AboutFragment();
						transaction.replace(R.id.activity_main_content_fragment, fragment);
					} else if (header.equals(getString(R.string.child_profile))) {
						fragment = new ChildProfileFragment();
						transaction.replace(R.id.activity_main_content_fragment, fragment);
					} else if (header.equals(getString(R.string.attendance))) {
						fragment = new AttendanceFragment();
						transaction.replace(R.id.activity_main_content_fragment, fragment);
					} else if (header.equals(getString(R.string.class_routine))) {
						fragment = new ClassRoutineFragment();
						transaction.replace(R.id.activity_main_content_fragment, fragment);
					} else if (header.equals(getString(R.string.syllabus))) {
						fragment = new SyllabusFragment();
						transaction.replace(R.id.activity_main_content_fragment, fragment);
					} else if (header.equals(getString(R.string.Teach_Plan))) {
						fragment = new TeachPlanProgressFragment();
						transaction.replace(R.id.activity_main_content_fragment, fragment);
					} else if (header.equals(getString(R.string.Study_Material))) {
						fragment = new StudyMaterialFragment();
						transaction.replace(R.id.activity_main_content_fragment, fragment);
					} else if (header.equals(getString(R.string.Homework))) {
						// Homework and Assignments both open AssignmentFragment.
						fragment = new AssignmentFragment();
						transaction.replace(R.id.activity_main_content_fragment, fragment);
					} else if (header.equals(getString(R.string.Assignments))) {
						fragment = new AssignmentFragment();
						transaction.replace(R.id.activity_main_content_fragment, fragment);
					} else if (header.equals(getString(R.string.gallery))) {
						fragment = new AlbumFragment();
						transaction.replace(R.id.activity_main_content_fragment, fragment);
					} else if (header.equals(getString(R.string.livefeed))) {
						fragment = new LiveFeed();
						transaction.replace(R.id.activity_main_content_fragment, fragment);
					} else if (header.equals(getString(R.string.my_profile))) {
						fragment = new UserProfileFragment();
						transaction.replace(R.id.activity_main_content_fragment, fragment);
					} else if (header.equals(getString(R.string.request_corner))) {
						// chat is only open between the two times in Config.chat_time ("start,end")
						String[] chat_time_array=Config.chat_time.split(",");
						// Index 0 is the opening time and index 1 the closing time. A value
						// without a comma throws ArrayIndexOutOfBoundsException, which the outer
						// handler catches, clearing isClicked.
						String start_time=chat_time_array[0];
						String end_time=chat_time_array[1];
						// The current time is formatted to HH:mm:ss and parsed back. This puts all
						// three times on the same epoch day, so only clock time is compared.
						String CurrentTime = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(Calendar.getInstance().getTime());
						Date date1, date2,date3;

						try {
							date1 = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).parse(start_time);
							Calendar c1 = Calendar.getInstance();
							c1.setTime(date1);

							date2 = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).parse(end_time);
							Calendar c2 = Calendar.getInstance();
							c2.setTime(date2);

							date3 = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).parse(CurrentTime);
							Calendar c3 = Calendar.getInstance();
							c3.setTime(date3);
							Date d = c3.getTime();

							// Both bounds are exclusive: with "08:00:00,14:00:00", 10:30:00 opens
							// the contact list, while exactly 08:00:00 or 14:00:00 shows the
							// alert.
							if (d.after(c1.getTime()) && d.before(c2.getTime())) {
								startActivity(new Intent(getActivity(), ContactListActivity.class));
								getActivity().finish();
							} else {
								isClicked = false;
								cc.showAlertWithTitle(getString(R.string.alert), "CHAT TIME IS BETWEEN " + start_time +" AND "+ end_time);
							}
						} catch (ParseException e) {
							// An unparseable time shows no message and only re-enables taps.
							e.printStackTrace();
							isClicked = false;
						}


					} else if (header.equals(getString(R.string.Noticeboard))) {
						fragment = new NoticeboardFragment();
						transaction.replace(R.id.activity_main_content_fragment, fragment);
					} else if (header.equals(getString(R.string.daily_updates))) {
						fragment = new DailyUpdatesFragment();
						transaction.replace(R.id.activity_main_content_fragment, fragment);
					} else if (header.equals(getString(R.string.marksheet_report))) {
						fragment = new MarksReportFragment();
						transaction.replace(R.id.activity_main_content_fragment, fragment);
					} else if (header.equals(getString(R.string.emergency_cont))) {
						fragment = new EmergencyContactFragment();
						transaction.replace(R.id.activity_main_content_fragment, fragment);
					} else if (header.equals(getString(R.string.leave_request))) {
						// Leave requests go through PasscodeFragment, with the "TO" argument
						// naming the target.
						Bundle bundle = new Bundle();
						bundle.putString("TO", "LeaveRequest");
						fragment = new PasscodeFragment();
						fragment.setArguments(bundle);
						transaction.replace(R.id.activity_main_content_fragment, fragment);
					} else if (header.equals(getString(R.string.events))) {
						fragment = new CalenderEvent();
						transaction.replace(R.id.activity_main_content_fragment, fragment);
					} else if (header.equals(getString(R.string.evaluation))) {
						fragment = new EvaluationFragment();
						transaction.replace(R.id.activity_main_content_fragment, fragment);
					} else if (header.equals(getString(R.string.bus_attendance))) {
						fragment = new BusAttendanceFragment();
						transaction.replace(R.id.activity_main_content_fragment, fragment);
					} else if (header.equals(getString(R.string.bus_on_map))) {
						startActivity(new Intent(getActivity(), BusOnMapsActivity.class));
						getActivity().finish();
					} else if (header.equals(getString(R.string.rate_driver))) {
						fragment = new DriverRatingFragment();
						transaction.replace(R.id.activity_main_content_fragment, fragment);
					} else if (header.equals(getString(R.string.transport_request))) {
						fragment = new TransportRequest();
						transaction.replace(R.id.activity_main_content_fragment, fragment);
					} else if (header.equals(getString(R.string.home_location))) {
						startActivity(new Intent(getActivity(), UpdateLocationActivity.class));
						getActivity().finish();
					} else if (header.equals(getString(R.string.driver_profile))) {
						fragment = new DriverProfileFragment();
						transaction.replace(R.id.activity_main_content_fragment, fragment);
					} else if (header.equals(getString(R.string.alerts))) {
						fragment = new AlertFragment();
						transaction.replace(R.id.activity_main_content_fragment, fragment);
					} else if (header.equals(getString(R.string.mark_absent))) {

						// Mark-absent takes the same PasscodeFragment route with its own "TO"
						// value.
						Bundle bundle = new Bundle();
						bundle.putString("TO", "MarkAbsent");
						fragment = new PasscodeFragment();
						fragment.setArguments(bundle);
						transaction.replace(R.id.activity_main_content_fragment, fragment);
					} else if (header.equals(getString(R.string.help_videos))) {
						fragment = new HelpVideosFragment();
						transaction.replace(R.id.activity_main_content_fragment, fragment);
					} else if (header.equals(getString(R.string.child_status))) {
						startActivity(new Intent(getActivity(), MainActivity.class));
						getActivity().finish();
					} else if (header.equals(getString(R.string.child_list))) {
						startActivity(new Intent(getActivity(), ChildInfoActivity.class));
						getActivity().finish();
					}  else if (header.equals(getString(R.string.users))) {
						startActivity(new Intent(getActivity(), UsersActivity.class));
						getActivity().finish();
					}
					else if (header.equals(getString(R.string.acc_details))) {
						startActivity(new Intent(getActivity(), AccountActivity.class));
						getActivity().finish();
					}else if (header.equals(getString(R.string.Notice))) {
						fragment = new ParentNoticeFragment();
						transaction.replace(R.id.activity_main_content_fragment, fragment);
					}else if (header.equals(getString(R.string.fees))) {
						fragment = new FeesFragment();
						transaction.replace(R.id.activity_main_content_fragment, fragment);
					}

					// The replace repeats the one made in the branch; isClicked is cleared before
					// the commit.
					if (fragment != null) {
						transaction.replace(R.id.activity_main_content_fragment, fragment);
						isClicked = false;
						transaction.commit();
					}
				}
			}
		} catch (Exception e) {
			// Re-enables taps after any exception so later taps are handled again.
			isClicked = false;
			Log.e("catch",e.getMessage());
		}
	}

	/**
	 * Runs on changeLanguage's background thread. It posts parent_id and parent_lang as a form
	 * string and keeps the responsecode; network or JSON errors are only logged.
	 */
	void postData(String laang) {
		try {
			String responseStr = cc.sendPostData("Parent_app_api/parentLanguageChange/", "parent_id=" + prefManager.getParent_id() + "&parent_lang="+laang);
			if(responseStr!=null){
				JSONObject jobj=new JSONObject(responseStr);
				response=jobj.getString("responsecode");
				Log.e("lang",response);
			}
		} catch (Exception e) {
			Log.e("catch",e.getMessage());
		}
	}

	void getLoginStatus()
	{
		try
		{
			Jsonfunctions sh=new Jsonfunctions();
			// The GET path carries the parent id, FCM id, device id and user_type 1 as path
			// segments. A responsecode of "1" copies the server's status into loginStatus; any
			// other code leaves loginStatus as it was.
			String jsonStr=sh.makeServiceCall(Config.ip+"Parent_app_api/deviceLoginStatus/" +
							"parent_id/"+new PrefManager(getActivity()).getParent_id()+"/" +
							"fcm_id/"+new PrefManager(getActivity()).getFCMID()+"/" +
							"device_id/"+new PrefManager(getActivity()).getAndroidID()+"/" +
							"user_type/1",
					1);
			Log.e("jsonStr",jsonStr);
			if(jsonStr!=null)
			{
				try {
					JSONObject responseObject = new JSONObject(jsonStr);
					String responseCode = responseObject.getString("responsecode");
					if (responseCode.equals("1")) {
						loginStatus = responseObject.getString("status");
					} else {
						Toast.makeText(getActivity(), getResources().getString(R.string.no_records), Toast.LENGTH_LONG).show();
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}else Log.e("ServiceHandler", "Couldn't get any data from the url");
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same request shape as getLoginStatus but to deviceFCMDelete. Success stores "1" in
	 * loginStatus, which deleteFCMDevice reads as the signal to log out.
	 */
	void getDeleteFCM()
	{
		try
		{
			Jsonfunctions sh=new Jsonfunctions();
			String jsonStr=sh.makeServiceCall(Config.ip+"Parent_app_api/deviceFCMDelete/" +
							"parent_id/"+new PrefManager(getActivity()).getParent_id()+"/" +
							"fcm_id/"+new PrefManager(getActivity()).getFCMID()+"/" +
							"device_id/"+new PrefManager(getActivity()).getAndroidID()+"/" +
							"user_type/1",
					1);
			Log.e("jsonStr",jsonStr);
			if(jsonStr!=null)
			{
				try {
					JSONObject responseObject = new JSONObject(jsonStr);
					String responseCode = responseObject.getString("responsecode");
					if (responseCode.equals("1")) {
						loginStatus = responseObject.getString("responsecode");
					} else {
						Toast.makeText(getActivity(), getResources().getString(R.string.no_records), Toast.LENGTH_LONG).show();
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}else Log.e("ServiceHandler", "Couldn't get any data from the url");
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Empties every table listed in sqlite_master, including language and childs, while keeping
	 * their structure. The names are gathered into a list before any delete runs.
	 */
	void deleteAllTables()
	{
		Cursor cursor=db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'",null);
		List<String> arrTbls=new ArrayList<>();
		while (cursor.moveToNext()) {
			arrTbls.add(cursor.getString(0));
		}
		for(String tableName:arrTbls)
		{
			db.delete(tableName,null,null);
		}
		cursor.close();
	}

	/**
	 * One tile per shown header, paired by index with the icon at the same position in
	 * Config.userGroupImages.
	 */
	private class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_home, parent, false);
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, final int position) {
			// Title and icon are set only while the fragment is attached. The click listener is
			// attached either way and reads whatever title the holder shows.
			if (getActivity()!= null && getContext()!=null)
			{
				holder.itemTitle.setText(Config.listDataHeader.get(position));
				holder.imgItem.setImageResource(Config.userGroupImages.get(position));
			}
			holder.rlHome.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The displayed title text, not the adapter position, picks the destination.
					gotoScreen(holder.itemTitle.getText().toString());
				}
			});


		}

		@Override
		public int getItemViewType(int position) {
			// Returning the position gives each tile its own view type, so a recycled holder is
			// reused only for the same position.
			return position;
		}

		@Override
		public int getItemCount() {
			// The last three headers get no tile; for example, with 30 headers the grid shows
			// positions 0 to 26.
			return Config.listDataHeader.size()-3;
		}

		class ViewHolder extends RecyclerView.ViewHolder
		{
			TextView itemTitle,itemCounter;
			LinearLayout rlHome;
			ImageView imgItem;

			private ViewHolder(View itemView) {
				super(itemView);
				itemTitle = itemView.findViewById(R.id.lblItemName);
				itemCounter = itemView.findViewById(R.id.lblItemAlertCounter);
				rlHome = itemView.findViewById(R.id.rlCardHolder);
				imgItem = itemView.findViewById(R.id.imgItemImage);
			}

		}
	}

	/**
	 * Runs getDeleteFCM behind a non-cancelable progress dialog. It is started by
	 * deviceLoginStatus when the status is "2".
	 */
	class deleteFCMDevice extends AsyncTask<String,String,String>
	{
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(getActivity(), "",getResources().getString(R.string.pls_wait), true, false);
		}
		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				getDeleteFCM();
			}
			catch(Exception e)
			{
				Log.e("catch",e.getMessage());
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result)
		{
			progressDialog.dismiss();
			// Only the success code "1" logs out; any other result leaves the user on home.
			if(loginStatus.equals("1"))
			{
				PrefManager pm = new PrefManager(getActivity());
				// Logout order: saved parent details are removed, the first-time and PIN flags
				// reset and local tables emptied, then the login screen replaces this activity.
				pm.removeParentDetails();
				Config.isFirstTime=true;
				Config.previousPin="0";
				deleteAllTables();
				Intent intent=new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
				getActivity().finish();
			}
		}
	}

	/**
	 * Started from onCreateView. Its dialog cannot be cancelled, so the home grid waits behind it
	 * until the status call returns.
	 */
	class deviceLoginStatus extends AsyncTask<String,String,String>
	{
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(getActivity(), "",getResources().getString(R.string.pls_wait), true, false);
		}
		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				getLoginStatus();
			}
			catch(Exception e)
			{
				Log.e("catch",e.getMessage());
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result)
		{
			progressDialog.dismiss();
			// Status "2" starts the device deletion and logout chain; any other value leaves the
			// session as it is.
			if(loginStatus.equals("2"))
			{
				new deleteFCMDevice().execute();
			}
		}
	}

	/**
	 * Posts the chosen language behind a non-cancelable dialog, then restarts MainMenu whatever
	 * the server answered, since postData only logs failures.
	 */
	private class changeLanguage extends AsyncTask<String, String, String>
	{
		ProgressDialog progressDialog;
		@Override
		protected void onPreExecute()
		{
			progressDialog =ProgressDialog.show(getActivity(), "",getResources().getString(R.string.pls_wait), true, false);
		}
		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				// params[0] is the language code passed to execute.
				postData(params[0]);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result)
		{
			progressDialog.dismiss();
			// getActivity() is null once the fragment is detached (the screen was left or
			// recreated); the new home then reads the stored language itself.
			if(getActivity()!=null) {
				Intent intent=new Intent(getActivity(), MainMenu.class);
				startActivity(intent);
				getActivity().finish();
			}
		}
	}

	/**
	 * Repeats onCreateView's first-child name check inside onPostExecute, which runs on the main
	 * thread; doInBackground does no work.
	 */
	private class checkChildren extends AsyncTask<String, String, String>
	{
		ProgressDialog progressDialog;
		@Override
		protected void onPreExecute()
		{
		}
		@Override
		protected String doInBackground(String... params)
		{
			return null;
		}
		@Override
		protected void onPostExecute(String result)
		{
			Cursor cursor = db.rawQuery("SELECT * FROM childs", null);
			if (cursor.getCount() != 0)
			{
				cursor.moveToFirst();
				String name = cursor.getString(cursor.getColumnIndex("Stu_Name"));
				if (name == null || name.equals("") || name.length() == 0)
				{
					cc.showAlertWithTitle("Alert!", "No child found in your account, Please contact your school administrator.");
				}
			}
			cursor.close();
			progressDialog.dismiss();
		}
	}

}
