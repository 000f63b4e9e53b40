/*
 * Shows a parent's bus feedback history for a chosen date range. On start it loads the parent's
 * buses into the spinner. Index 0 of every bus list holds a prompt row, so spinner positions line
 * up with the driver, bus and branch lists. Choosing a bus stores its driverId and branchId, the
 * from date must be picked before the to date, and picking the to date starts getFeedbackDetails.
 * That task fills six parallel feedback lists from the server off the main thread, then
 * populateFeedback turns each index into one inflated row or shows the no-records panel.
 */
package obretec.valuetech.parentapp_qimam

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass
import obretec.valuetech.parentapp_qimam.commonclass.Config
import obretec.valuetech.parentapp_qimam.commonclass.PrefManager
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions

class FeedbackHistoryFragment : Fragment() {

    var dbh: DatabaseAdapter? = null
    var db: SQLiteDatabase? = null
    var cc: CommonClass? = null
    var xx: Int = 0
    /**
     * Set to "1" when the last request answered responsecode "1" and to "2" for any other code. It
     * is left unchanged when the call returned null or threw.
     */
    var response: String = ""
    /**
     * Child lists filled by getChildrenList. On success arrayId and arrayName get a prompt at
     * index 0, but arrayClass, arraySection and arrayPhoto do not, so for name index p those three
     * hold the child at p-1.
     */
    var arrayId: ArrayList<String>? = null
    var arrayName: ArrayList<String>? = null
    var arrayClass: ArrayList<String>? = null
    var arraySection: ArrayList<String>? = null
    var arrayPhoto: ArrayList<String>? = null
    /**
     * Parallel bus lists filled by getBusDetails. Index 0 holds prompt strings and index k (k ≥ 1)
     * describes the k-th bus of the server result, which is spinner position k.
     */
    var arrayDriverId: ArrayList<String>? = null
    var arrayBusId: ArrayList<String>? = null
    var arrayBusName: ArrayList<String>? = null
    var arrayBranchId: ArrayList<String>? = null
    /**
     * Parallel feedback lists filled by feedbackDetails, with one entry per feedback record.
     * populateFeedback reads all six at the same index.
     */
    var arrayStudentName: ArrayList<String>? = null
    var arrayDate: ArrayList<String>? = null
    var arrayDriverName: ArrayList<String>? = null
    var arrayPlateNo: ArrayList<String>? = null
    var arrayMessage: ArrayList<String>? = null
    var arrayFeedbackCat: ArrayList<String>? = null
    /**
     * branchId and driverId stay empty until a bus other than the prompt is selected, and both are
     * sent in the feedback URL. getChildrenList also overwrites branchId.
     */
    var branchId: String = ""
    var driverId: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_feedback_history, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dbh = DatabaseAdapter(activity)
        db = dbh!!.writableDatabase

        cc = CommonClass(activity)

        // The lists are created here and not at declaration, and this must happen before the tasks
        // below run, since every use dereferences them with !!.
        arrayId = ArrayList()
        arrayName = ArrayList()
        arrayClass = ArrayList()
        arraySection = ArrayList()
        arrayPhoto = ArrayList()
        arrayDriverId = ArrayList()
        arrayBusId = ArrayList()
        arrayBusName = ArrayList()
        arrayBranchId = ArrayList()
        arrayStudentName = ArrayList()
        arrayDate = ArrayList()
        arrayDriverName = ArrayList()
        arrayPlateNo = ArrayList()
        arrayMessage = ArrayList()
        arrayFeedbackCat = ArrayList()

        // Loaded once here and captured by the spinner listener, which applies it to the displayed
        // selection each time an item is chosen.
        val tfRobo =
            Typeface.createFromAsset(activity!!.assets, "fonts/Product Sans Regular.ttf")

        // The bus list is only requested when online. Otherwise an alert is shown and the spinner
        // gets no adapter, so no bus can be chosen.
        if (cc!!.isOnline()) {
            getBusDetailsByParent().execute()
        } else {
            cc!!.showAlertForInternet()
        }
        // Both result panels stay hidden until populateFeedback decides which one to show.
        view!!.findViewById<LinearLayout>(R.id.llDetailsInFeedbackHistory).setVisibility(View.GONE)
        view!!.findViewById<LinearLayout>(R.id.llNoRecordsInFeedbackHistory).setVisibility(View.GONE)
        //Child Name
        view!!.findViewById<android.widget.Spinner>(R.id.spnChildNameInFeedbackHistory).setOnItemSelectedListener(object :
            AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                selectedView: View?,
                position: Int,
                id: Long
            ) {
                // Position 0 is the prompt row. It gets the default look and leaves driverId and
                // branchId at their previous values.
                if (view!!.findViewById<Spinner>(R.id.spnChildNameInFeedbackHistory)
                        .getSelectedItemPosition() == 0) {
                    // parent.getChildAt(0) is the view that shows the current selection inside the
                    // closed spinner, so the styling applies to it.
                    view!!.findViewById<Spinner>(R.id.spnChildNameInFeedbackHistory).
                    setBackground(resources.getDrawable(R.drawable.spinner_default))
                    (parent!!.getChildAt(0) as TextView).setTextSize(18f);
                    (parent!!.getChildAt(0) as TextView).setTypeface(tfRobo)
                    (parent!!.getChildAt(0) as TextView).setTextColor(resources.getColor(R.color.new_color_3))
                } else {
                    view!!.findViewById<Spinner>(R.id.spnChildNameInFeedbackHistory).
                    setBackground(resources.getDrawable(R.drawable.spinner_selection))
                    (parent!!.getChildAt(0) as TextView).setTextSize(18f);
                    (parent!!.getChildAt(0) as TextView).setTypeface(tfRobo)
                    (parent!!.getChildAt(0) as TextView).setTextColor(resources.getColor(R.color.themeColor))

                    // pos indexes the bus lists directly because each has the prompt at index 0.
                    // For example, pos 2 takes the driver and branch of the second bus in the
                    // server result.
                    val pos = view!!.findViewById<Spinner>(R.id.spnChildNameInFeedbackHistory).getSelectedItemPosition()
                    driverId = arrayDriverId!![pos]
                    branchId = arrayBranchId!![pos]
                }
            }
        })
        //From Date Picker
        view!!.findViewById<Button>(R.id.btnFromDateInFeedbackHistory).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                // The date pickers open only after a real bus is chosen. Otherwise an empty error
                // string puts the error marker on the selected view and it turns red.
                if (view!!.findViewById<Spinner>(R.id.spnChildNameInFeedbackHistory)
                        .getSelectedItemPosition() > 0) {
                    datePicker(1)
                } else {
                    (view!!.findViewById<Spinner>(R.id.spnChildNameInFeedbackHistory).selectedView as TextView?)?.error =
                        ""
                    (view!!.findViewById<Spinner>(R.id.spnChildNameInFeedbackHistory).selectedView as TextView?)?.setTextColor(
                        resources.getColor(R.color.red_color)
                    )
                }
            }
        })

        //To Date Picker
        view!!.findViewById<Button>(R.id.btnToDateInFeedbackHistory).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                if (view!!.findViewById<Spinner>(R.id.spnChildNameInFeedbackHistory)
                        .getSelectedItemPosition() > 0) {
                    // A from date counts as picked once the button text no longer equals the
                    // from_date string. datePicker(1) replaces that text with the chosen date.
                    if (view!!.findViewById<Button>(R.id.btnFromDateInFeedbackHistory)
                            .getText() != resources.getString(R.string.from_date)
                    ) {
                        datePicker(2)
                    } else {
                        view!!.findViewById<Button>(R.id.btnFromDateInFeedbackHistory).error = ""
                        view!!.findViewById<Button>(R.id.btnFromDateInFeedbackHistory)
                            .setTextColor(resources.getColor(R.color.red_color))
                    }
                } else {
                    (view!!.findViewById<Spinner>(R.id.spnChildNameInFeedbackHistory).selectedView as TextView?)?.error =
                        ""
                    (view!!.findViewById<Spinner>(R.id.spnChildNameInFeedbackHistory).selectedView as TextView?)?.setTextColor(
                        resources.getColor(R.color.red_color)
                    )
                }
            }
        })
    }

    //Get Driver Id List
    fun getBusDetails() {
        // Runs on the background thread of getBusDetailsByParent. The prompts are added before the
        // request, so they stay at index 0 even when the call returns null, answers another code
        // or throws. In those cases only the prompt row remains.
        try {
            arrayDriverId!!.add(getString(R.string.select_driver))
            arrayBusId!!.add(getString(R.string.select_bus))
            arrayBusName!!.add(getString(R.string.select_bus))
            arrayBranchId!!.add(getString(R.string.select_bus))
            val serverResponse: String? =
                Jsonfunctions().makeServiceCall(
                    Config.ip + "DriverList_api/BusDetailsByParent/parent_id/" + PrefManager(
                        activity
                    ).getParent_id(), 1
                )
            if (serverResponse != null) {
                val jobj = JSONObject(serverResponse)
                val responsecode = jobj.getString("responsecode")
                if (responsecode == "1") {
                    response = "1"
                    val jsonarray: JSONArray = jobj.getJSONArray("result_arr")
                    val jlen = jsonarray.length()
                    // Each result object appends exactly one value to each of the four lists,
                    // which keeps them index-aligned with the spinner.
                    for (i in 0 until jlen) {
                        val jb: JSONObject = jsonarray.getJSONObject(i)
                        arrayDriverId!!.add(jb.getString("driver_id"))
                        arrayBusId!!.add(jb.getString("bus_id"))
                        arrayBusName!!.add(jb.getString("bus_name"))
                        arrayBranchId!!.add(jb.getString("branch_id"))
                    }
                } else {
                    response = "2"
                }
            }
        } catch (e: Exception) {
        }
    }

    //Get Child List
    fun getChildrenList() {
        // Runs in the background of getChildList. The request uses whatever branchId holds at that
        // moment, and any exception is swallowed, leaving the lists as filled so far.
        try {
            arrayId!!.clear()
            arrayName!!.clear()
            arrayClass!!.clear()
            arraySection!!.clear()
            arrayPhoto!!.clear()
            val serverResponse: String? =
                Jsonfunctions().makeServiceCall(
                    Config.ip + "Parent_Login_api/childIDs/parent_id/" + PrefManager(
                        activity
                    ).getParent_id() + "/school_id/" + Config.schoolId +
                            "/branch_id/" + branchId, 1
                )
            if (serverResponse != null) {
                val jobj = JSONObject(serverResponse)
                val responsecode = jobj.getString("responsecode")
                if (responsecode == "1") {
                    response = "1"
                    // The prompt goes only into name and id, and only on success, so a failed call
                    // leaves arrayName empty.
                    arrayName!!.add(resources.getString(R.string.select_child))
                    arrayId!!.add(resources.getString(R.string.select_child))
                    val jsonarray: JSONArray = jobj.getJSONArray("result_arr")
                    var i = 0
                    while (i < jsonarray.length()) {
                        val jb: JSONObject = jsonarray.getJSONObject(i)
                        //ChildList
                        arrayId!!.add(jb.getString("student_id"))
                        arrayName!!.add(jb.getString("name"))
                        arrayClass!!.add(jb.getString("class_name"))
                        arraySection!!.add(jb.getString("section_name"))
                        arrayPhoto!!.add(jb.getString("photo"))
                        // branchId is overwritten on every iteration, so after the loop it holds
                        // the branch of the last child returned.
                        branchId = jb.getString("branch_id")
                        i++
                    }
                } else {
                    response = "2"
                }
            }
        } catch (e: Exception) {
        }
    }

    //Get Feedback Details
    fun feedbackDetails() {
        // Called from getFeedbackDetails in the background. The URL embeds the two button texts,
        // which datePicker sets in yyyy-MM-dd form, plus the branchId and driverId taken from the
        // spinner selection.
        try {
            arrayStudentName!!.clear()
            arrayDate!!.clear()
            arrayDriverName!!.clear()
            arrayPlateNo!!.clear()
            arrayMessage!!.clear()
            arrayFeedbackCat!!.clear()
            val serverResponse: String? = Jsonfunctions().makeServiceCall(
                Config.ip + "Parent_api/FeedbackCategoryReport/" +
                        "Start_Date/" + view!!.findViewById<Button>(R.id.btnFromDateInFeedbackHistory)
                    .getText().toString() +
                        "/End_Date/" + view!!.findViewById<Button>(R.id.btnToDateInFeedbackHistory)
                    .getText().toString() +
                        "/branch_id/" + branchId +
                        "/driver_id/" + driverId, 1
            )
            if (serverResponse != null) {
                val jobj = JSONObject(serverResponse)
                val responsecode = jobj.getString("responsecode")
                if (responsecode == "1") {
                    response = "1"
                    val jsonarray: JSONArray = jobj.getJSONArray("result_arr")
                    var i = 0
                    while (i < jsonarray.length()) {
                        val jb: JSONObject = jsonarray.getJSONObject(i)
                        // The student-name column is the spinner's selected item text, which is
                        // the same for every row of one search.
                        arrayStudentName!!.add(
                            view!!.findViewById<Spinner>(R.id.spnChildNameInFeedbackHistory)
                                .getSelectedItem().toString()
                        )
                        arrayDate!!.add(jb.getString("date"))
                        arrayDriverName!!.add(jb.getString("driver_name"))
                        arrayPlateNo!!.add(jb.getString("plate_number"))
                        arrayMessage!!.add(jb.getString("message"))
                        arrayFeedbackCat!!.add(jb.getString("feedback_category_name"))
                        i++
                    }
                } else {
                    response = "2"
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Replaces whatever adapter the shared spinner had, including the bus list, with the
     * children's names.
     */
    fun populateChild() {
        val adapter = ArrayAdapter(
            context,
            android.R.layout.simple_spinner_item, arrayName
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        view!!.findViewById<Spinner>(R.id.spnChildNameInFeedbackHistory).setAdapter(adapter)
    }

    fun populateFeedback() {
        try {
            // With no records, the details panel is hidden and the no-records panel shown. Rows
            // from an earlier search stay in the container but are not visible.
            if (arrayStudentName!!.size > 0) {
                // Clearing first keeps a repeated search from stacking its rows under the previous
                // ones.
                view!!.findViewById<LinearLayout>(R.id.llFeedbackInFeedbackHistory).removeAllViews()
                val len: Int = arrayStudentName!!.size - 1
                if (0 <= len) {
                    var i = 0
                    var x = 0
                    while (i <= len) {
                        val sdf1 = SimpleDateFormat("yyyy-MM-dd")
                        val sdf2 = SimpleDateFormat("dd MMM yyyy")
                        // Rows are inflated without a parent and then added to
                        // llFeedbackInFeedbackHistory one by one, in server order.
                        val layout: View = layoutInflater.inflate(R.layout.feedback_history, null)
                        val lblStudentName: TextView =
                            layout.findViewById(R.id.ItemsLblStudentNameInFeedbackHistory)
                        val lblDate: TextView = layout.findViewById(R.id.ItemsLblDateInFeedbackHistory)
                        val lblDriverName: TextView =
                            layout.findViewById(R.id.ItemsLblDriverNameInFeedbackHistory)
                        val lblBusNo: TextView = layout.findViewById(R.id.ItemsLblBusNoInFeedbackHistory)
                        val lblComment: TextView = layout.findViewById(R.id.ItemsLblCommentInFeedbackHistory)
                        val lblCategory: TextView =
                            layout.findViewById(R.id.ItemsLblCategoryInFeedbackHistory)
                        val llGradient: LinearLayout =
                            layout.findViewById(R.id.ItemLlGradientInFeedbackHistory)
                        // x becomes i+1 here, so i % x always equals i. Rows 0 and 1 get orange,
                        // row 2 tray, row 3 red, row 4 purple, and every row from 5 onward orange.
                        x = x + 1
                        if (i % x == 4) {
                            llGradient.setBackground(resources.getDrawable(R.drawable.gradient_color_purple))
                        } else if (i % x == 3) {
                            llGradient.setBackground(resources.getDrawable(R.drawable.gradient_color_red))
                        } else if (i % x == 2) {
                            llGradient.setBackground(resources.getDrawable(R.drawable.gradient_color_tray))
                        } else {
                            llGradient.setBackground(resources.getDrawable(R.drawable.gradient_color_orange))
                        }
                        lblStudentName.setText(arrayStudentName!![i])
                        // Server dates are read as yyyy-MM-dd and shown as day, short month name
                        // and year. A parse failure throws to the catch below, which stops the
                        // remaining rows and skips the panel visibility changes.
                        val date1: Date = sdf1.parse(arrayDate!![i])
                        lblDate.setText(sdf2.format(date1))
                        lblDriverName.setText(arrayDriverName!![i])
                        lblBusNo.setText(arrayPlateNo!![i])
                        lblComment.setText(arrayMessage!![i])
                        lblCategory.setText(arrayFeedbackCat!![i])
                        view!!.findViewById<LinearLayout>(R.id.llFeedbackInFeedbackHistory).addView(layout)
                        i++
                    }
                }
                view!!.findViewById<LinearLayout>(R.id.llDetailsInFeedbackHistory).setVisibility(View.VISIBLE)
                view!!.findViewById<LinearLayout>(R.id.llNoRecordsInFeedbackHistory).setVisibility(View.GONE)
            } else {
                view!!.findViewById<LinearLayout>(R.id.llDetailsInFeedbackHistory).setVisibility(View.GONE)
                view!!.findViewById<LinearLayout>(R.id.llNoRecordsInFeedbackHistory).setVisibility(View.VISIBLE)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The dialog opens at today's date. datetype selects which button receives the result: 1 for
     * the from date and 2 for the to date.
     */
    fun datePicker(datetype: Int) {
        val c = Calendar.getInstance()
        val year: Int = c.get(Calendar.YEAR)
        val month: Int = c.get(Calendar.MONTH)
        val day: Int = c.get(Calendar.DAY_OF_MONTH)
        val dialog = DatePickerDialog(
            activity, object : DatePickerDialog.OnDateSetListener {
                @SuppressLint("SetTextI18n")
                override fun onDateSet(
                    p0: DatePicker?,
                    y: Int,
                    Month: Int,
                    d: Int
                ) {
                    // The picker reports a zero-based month, hence Month + 1. For example, March 5
                    // arrives as 2 and 5 and is built as "<y>-3-5", which parses under yyyy-M-dd
                    // and is reformatted with padding as "<y>-03-05".
                    val sdf1 = SimpleDateFormat("yyyy-M-dd")
                    val sdf2 = SimpleDateFormat("yyyy-MM-dd")
                    val date1: Date = sdf1.parse(y.toString() + "-" + (Month + 1) + "-" + d)
                    val date = sdf2.format(date1)
                    // Picking the from date only records it. Picking the to date also launches the
                    // search, so changing only the from date afterwards does not refresh the
                    // results.
                    if (datetype == 1) {
                        view!!.findViewById<Button>(R.id.btnFromDateInFeedbackHistory).setText(date)
                        view!!.findViewById<Button>(R.id.btnFromDateInFeedbackHistory)
                            .setBackground(resources.getDrawable(R.drawable.calender_selection))
                        view!!.findViewById<Button>(R.id.btnFromDateInFeedbackHistory)
                            .setTextColor(resources.getColor(R.color.themeColor))
                        // Clearing the error removes the marker set when the to date was tapped
                        // before a from date existed.
                        view!!.findViewById<Button>(R.id.btnFromDateInFeedbackHistory).error = null
                    } else if (datetype == 2) {
                        view!!.findViewById<Button>(R.id.btnToDateInFeedbackHistory).setText(date)
                        view!!.findViewById<Button>(R.id.btnToDateInFeedbackHistory)
                            .setBackground(resources.getDrawable(R.drawable.calender_selection))
                        view!!.findViewById<Button>(R.id.btnToDateInFeedbackHistory)
                            .setTextColor(resources.getColor(R.color.themeColor))
                        view!!.findViewById<Button>(R.id.btnToDateInFeedbackHistory).error = null
                        // Each to-date pick starts a fresh AsyncTask, because an AsyncTask
                        // instance can be executed only once.
                        getFeedbackDetails().execute()
                    }
                }
            }, year, month, day
        )
        dialog.show()
    }

    //Get Child details
    inner class getChildList : AsyncTask<String, String, String>() {
        /**
         * The dialog is indeterminate and not cancelable. It is shown on the main thread before
         * the work and dismissed in onPostExecute, blocking input while the request runs.
         */
        var progressDialog: ProgressDialog? = null

        override fun onPreExecute() {
            progressDialog = ProgressDialog.show(
                activity,
                "",
                resources.getString(R.string.pls_wait),
                true,
                false
            )
        }

        /**
         * Only the network and parsing work runs here. The spinner is touched in onPostExecute on
         * the main thread.
         */
        override fun doInBackground(vararg p0: String?): String {
            getChildrenList()
            return ""
        }

        /**
         * Dismisses the dialog before binding, so the spinner shows arrayName once the background
         * fill has finished.
         */
        override fun onPostExecute(result: String?) {
            progressDialog!!.dismiss()
            populateChild()
        }
    }

    //Get Feedback Details
    inner class getFeedbackDetails : AsyncTask<String, String, String>() {
        var progressDialog: ProgressDialog? = null
        /**
         * Same blocking dialog pattern as getChildList, so no new date or bus can be picked while
         * a search is loading.
         */
        override fun onPreExecute() {
            progressDialog = ProgressDialog.show(
                activity,
                "",
                resources.getString(R.string.pls_wait),
                true,
                false
            )
        }

        override fun doInBackground(vararg p0: String?): String {
            feedbackDetails()
            return ""
        }

        /**
         * populateFeedback runs on the main thread after the six lists are filled, and it decides
         * between the details and no-records panels.
         */
        override fun onPostExecute(result: String?) {
            progressDialog!!.dismiss()
            populateFeedback()
        }
    }

    //Get Driver Id
    inner class getBusDetailsByParent : AsyncTask<String, String, String>() {
        var progressDialog: ProgressDialog? = null

        override fun onPreExecute() {
            progressDialog = ProgressDialog.show(
                activity,
                "",
                resources.getString(R.string.pls_wait),
                true,
                false
            )
            // The lists are cleared on the main thread before the background fill, so running the
            // task again does not stack a second prompt row at the front.
            arrayDriverId!!.clear()
            arrayBusId!!.clear()
            arrayBusName!!.clear()
            arrayBranchId!!.clear()
        }

        override fun doInBackground(vararg p0: String?): String {
            getBusDetails()
            return ""
        }

        /**
         * The spinner shows bus names. Its item listener later reads arrayDriverId and
         * arrayBranchId at the same position, which relies on the lists being filled in lockstep.
         */
        override fun onPostExecute(result: String?) {
            progressDialog!!.dismiss()
            val adapter = ArrayAdapter(
                activity,
                android.R.layout.simple_spinner_item, arrayBusName
            )
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            view!!.findViewById<Spinner>(R.id.spnChildNameInFeedbackHistory).setAdapter(adapter)
        }

    }
}
