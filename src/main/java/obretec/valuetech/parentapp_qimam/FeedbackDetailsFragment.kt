/*
 * Runs a parent's feedback screen: a spinner picks one of the parent's buses, and that choice
 * loads the bus's driver and the feedback categories for its branch. The parent then toggles
 * categories, types a comment, and posts it. Each network step runs in an AsyncTask whose
 * doInBackground calls a plain fetch method, and whose onPostExecute updates the views and
 * sometimes starts the next task. The chain is bus list, then driver on selection, then
 * categories, and feedback only on submit. Results pass through shared fields: parallel
 * ArrayLists, driverId, branchId, and the response status string, which is "1" on success and "2"
 * when the server returns another code.
 */
package obretec.valuetech.parentapp_qimam

import android.app.ProgressDialog
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.squareup.picasso.Picasso

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.ArrayList

import org.json.JSONObject

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass
import obretec.valuetech.parentapp_qimam.commonclass.Config
import obretec.valuetech.parentapp_qimam.commonclass.PrefManager
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions

class FeedbackDetailsFragment : androidx.fragment.app.Fragment() {
    /**
     * Not assigned or read anywhere in this fragment.
     */
    var stuId = ""
    var driverName = ""
    /**
     * Set from the selected spinner position before the driver fetch, then replaced by the
     * server's driver_id in getDriver. Finally sent as driver_id with the feedback.
     */
    var driverId = ""
    var driverPhoto = ""
    var dbh: DatabaseAdapter? = null
    var db: SQLiteDatabase? = null
    var cc: CommonClass? = null
    /**
     * arrayDriverId, arrayBusId, arrayBusName and arrayBranchId are parallel lists. Index 0 holds
     * a placeholder and each later index is one server row, so a spinner position over
     * arrayBusName indexes all four.
     */
    var arrayDriverId: ArrayList<String>? = null
    var arrayBusId: ArrayList<String>? = null
    var arrayBusName: ArrayList<String>? = null
    var arrayBranchId: ArrayList<String>? = null
    /**
     * Status shared by every fetch method. Each sets "1" or "2" only when a response arrives and
     * parses; on a null response or a swallowed exception it keeps its earlier value.
     */
    var response = ""
    /**
     * Filled only by getChildrenList. arrayId and arrayName get a placeholder at index 0, but
     * arrayClass, arraySection and arrayPhoto do not, so those three sit one index behind the
     * first two.
     */
    var arrayId: ArrayList<String>? = null
    var arrayName: ArrayList<String>? = null
    var arrayClass: ArrayList<String>? = null
    var arraySection: ArrayList<String>? = null
    var arrayPhoto: ArrayList<String>? = null
    /**
     * Set on submit to the device's local date, formatted as a four-digit year, two-digit month
     * and two-digit day joined by hyphens.
     */
    var currentDate = ""
    /**
     * Ids of the toggled category buttons, in the order they were clicked. It is emptied whenever
     * a new driver loads, and the submit button needs it non-empty.
     */
    var arrayCategorySelect: ArrayList<String>? = null
    /**
     * arrayCategory holds display titles and arrayCategoryId holds the matching ids at the same
     * index. Both are refilled by getCategory.
     */
    var arrayCategory: ArrayList<String>? = null
    var arrayCategoryId: ArrayList<String>? = null
    var plateNo = ""
    /**
     * Taken from the selected bus row and used both to fetch categories and as Branch_id in the
     * feedback body. getChildrenList overwrites it with the last child row's branch_id.
     */
    var branchId = ""
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_feedback_details, container, false)
    }

    /**
     * All lists must exist before any task starts, because the tasks and listeners dereference
     * them with !!. The bus task is launched here, and the spinner, comment and submit listeners
     * are wired afterwards.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dbh = DatabaseAdapter(activity)
        db = dbh!!.getWritableDatabase()
        cc = CommonClass(activity)
        arrayId = ArrayList()
        arrayName = ArrayList()
        arrayClass = ArrayList()
        arraySection = ArrayList()
        arrayPhoto = ArrayList()
        arrayCategorySelect = ArrayList()
        arrayDriverId = ArrayList()
        arrayBranchId = ArrayList()
        arrayBusId = ArrayList()
        arrayBusName = ArrayList()
        arrayCategoryId = ArrayList()
        arrayCategory = ArrayList()
        categoryList = java.lang.StringBuilder()
        // Captured by the spinner listener below, which restyles the selected item's text each
        // time the selection changes.
        val tfRobo = Typeface.createFromAsset(activity!!.getAssets(), "fonts/Product Sans Regular.ttf")


        // With no connection, only an alert is shown. The spinner stays without an adapter, so no
        // selection and no driver load can happen.
        if (cc!!.isOnline()) {
            getBusDetailsByParent().execute()
        } else {
            cc!!.showAlertForInternet()
        }
        val spinner =
            requireView().findViewById<View>(R.id.spnChildNameInFeedbackDetails) as Spinner
        spinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                selectedView: View?,
                position: Int,
                id: Long
            ) {
                // Position 0 is the placeholder row added in getBusDetails, so it only gets the
                // default styling and triggers no fetch. parent.getChildAt(0) is the spinner's
                // currently shown item view.
                if (requireView().findViewById<Spinner>(R.id.spnChildNameInFeedbackDetails).selectedItemPosition == 0) {
                    requireView().findViewById<View>(R.id.spnChildNameInFeedbackDetails)
                        .background = resources.getDrawable(R.drawable.spinner_default)
                    (parent!!.getChildAt(0) as TextView).textSize = 18f
                    (parent.getChildAt(0) as TextView).typeface = tfRobo
                    (parent.getChildAt(0) as TextView).setTextColor(resources.getColor(R.color.new_color_3))
                } else {
                    requireView().findViewById<View>(R.id.spnChildNameInFeedbackDetails)
                        .background = resources.getDrawable(R.drawable.spinner_selection)
                    (parent!!.getChildAt(0) as TextView).textSize = 18f
                    (parent.getChildAt(0) as TextView).typeface = tfRobo
                    (parent.getChildAt(0) as TextView).setTextColor(resources.getColor(R.color.themeColor))
                    // This works only because the four bus lists were appended together in
                    // getBusDetails. For example, position 2 gives the driver and branch of the
                    // second server row.
                    driverId = arrayDriverId!![requireView().findViewById<Spinner>(R.id.spnChildNameInFeedbackDetails).selectedItemPosition]
                    branchId = arrayBranchId!![requireView().findViewById<Spinner>(R.id.spnChildNameInFeedbackDetails).selectedItemPosition]
                    // Each real selection starts getDriverDetails, which in turn reloads the
                    // categories for the new branchId.
                    if (cc!!.isOnline()) {
                        getDriverDetails().execute()
                    } else {
                        cc!!.showAlertForInternet()
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        })
        requireView().findViewById<EditText>(R.id.etCommentInFeedbackDetails)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                // The button's enabled state follows the comment's length. An empty comment greys
                // out and disables the button, and any text enables it again.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (requireView().findViewById<EditText>(R.id.etCommentInFeedbackDetails).length() > 0) {
                        requireView().findViewById<EditText>(R.id.etCommentInFeedbackDetails)
                            .setTextColor(resources.getColor(R.color.themeColor))
                        requireView().findViewById<EditText>(R.id.etCommentInFeedbackDetails)
                            .background = resources.getDrawable(R.drawable.theme_border)
                        requireView().findViewById<Button>(R.id.btnSubmitInFeedbackDetails)
                            .background = resources.getDrawable(R.drawable.button_border)
                        requireView().findViewById<Button>(R.id.btnSubmitInFeedbackDetails).isEnabled =
                            true
                    } else {
                        requireView().findViewById<EditText>(R.id.etCommentInFeedbackDetails)
                            .setTextColor(resources.getColor(R.color.new_color_3))
                        requireView().findViewById<EditText>(R.id.etCommentInFeedbackDetails)
                            .background = resources.getDrawable(R.drawable.chat_transparency)
                        requireView().findViewById<Button>(R.id.btnSubmitInFeedbackDetails)
                            .setBackgroundColor(resources.getColor(R.color.new_color_3))
                        requireView().findViewById<Button>(R.id.btnSubmitInFeedbackDetails).isEnabled =
                            false
                    }
                }

                override fun afterTextChanged(s: Editable?) {}
            })
        requireView().findViewById<View>(R.id.btnSubmitInFeedbackDetails)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Both checks run again at click time. Selecting a category is only enforced
                    // here, not by the button's enabled state.
                    if (arrayCategorySelect!!.size > 0) {
                        if (requireView().findViewById<EditText>(R.id.etCommentInFeedbackDetails).text.length > 0) {
                            // The selected ids are joined with commas in click order; for example,
                            // ["3","7"] becomes "3,7". The buffer is cleared first so a retry
                            // after a failed post does not append to the earlier string.
                            categoryList!!.clear()
                            var i = 0
                            while (i < arrayCategorySelect!!.size) {
                                if (i == 0) {
                                    categoryList!!.append(arrayCategorySelect!!.get(i))
                                } else {
                                    categoryList!!.append(",").append(arrayCategorySelect!!.get(i))
                                }
                                i++
                            }
                            Log.e("list", categoryList.toString())
                            val today = LocalDateTime.now()
                            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
                            currentDate = today.format(formatter)
                            Log.e("date", currentDate)
                            // categoryList and currentDate must be set before this point, because
                            // sendFeedback reads both on the worker thread.
                            postFeedback().execute()
                        } else {
                            Toast.makeText(
                                activity,
                                getString(R.string.please_enter_comment),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    } else {
                        Toast.makeText(
                            activity,
                            getString(R.string.please_select_category),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            })
    }

    /**
     * Runs on the worker thread from getBusDetailsByParent, after onPreExecute has emptied the
     * four lists. A placeholder goes in at index 0 of each list, and then one entry per result
     * row. arrayBranchId's placeholder uses the select_bus string.
     */
    fun getBusDetails() {
        try {
            arrayDriverId!!.add(getString(R.string.select_driver))
            arrayBusId!!.add(getString(R.string.select_bus))
            arrayBusName!!.add(getString(R.string.select_bus))
            arrayBranchId!!.add(getString(R.string.select_bus))
            // The URL is Config.ip, then the endpoint path, then the parent id kept by
            // PrefManager.
            val serverResponse = Jsonfunctions().makeServiceCall(
                Config.ip + "DriverList_api/BusDetailsByParent/parent_id/" + PrefManager(
                    activity
                ).getParent_id(), 1
            )
            if (serverResponse != null) {
                val jsonObj = JSONObject(serverResponse)
                val strResponceCode = jsonObj.getString("responsecode")
                // Any responsecode other than "1" leaves only the placeholders, so the spinner
                // shows just its first row.
                if (strResponceCode == "1") {
                    response = "1"
                    val result = jsonObj.getJSONArray("result_arr")
                    val n = result.length()
                    var i = 0
                    while (i < n) {
                        val jdatas = result.getJSONObject(i)
                        arrayDriverId!!.add(jdatas.getString("driver_id"))
                        arrayBusId!!.add(jdatas.getString("bus_id"))
                        arrayBusName!!.add(jdatas.getString("bus_name"))
                        arrayBranchId!!.add(jdatas.getString("branch_id"))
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
     * The body is a single form-encoded string built from the current date, the comma-joined
     * category ids, the branch, the comment text, the stored parent id and the driver id. The
     * shared response field, cleared first so an earlier load's "1" does not stand for this send,
     * is what postFeedback reads afterwards to decide between leaving the screen and showing a
     * failure toast.
     */
    fun sendFeedback() {
        try {
            response = ""
            // Only the comment text is URL-encoded as UTF-8, so an & or = in the message cannot
            // split the form fields. The other values are concatenated as they are.
            val serverResponse = cc!!.sendPostData(
                "Parent_api/insertParentFeedBack/",
                "Feedback_Date=" + currentDate + "&Feedback_category_ids=" + categoryList.toString() + "&Branch_id=" + branchId + "&Message=" + java.net.URLEncoder.encode(requireView().findViewById<EditText>(
                    R.id.etCommentInFeedbackDetails
                ).text.toString(), "UTF-8") + "&parent_id=" + PrefManager(
                    activity
                ).getParent_id() + "&driver_id=" + driverId
            )
            if (serverResponse != null) {
                val jsonObj = JSONObject(serverResponse)
                val strResponceCode = jsonObj.getString("responsecode")
                if (strResponceCode == "1") {
                    response = "1"
                } else {
                    response = "2"
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Called from getFeedbackCategory's onPostExecute on the UI thread. It empties the holder
     * first so reloading for another driver does not stack rows. With five categories, i covers 0
     * and 1 in the first row, 2 and 3 in the second, and 4 alone in a third row.
     */
    fun populateCategory() {
        try {
            requireView().findViewById<LinearLayout>(R.id.llHolderFeedback).removeAllViews()
            var i = 0
            // Each inflated row holds two category buttons
            while (i < arrayCategory!!.size) {
                val v = layoutInflater.inflate(R.layout.feedback_view, null)
                val btnOne = v.findViewById<Button>(R.id.btnFeedbackCategoryOne)
                val btnTwo = v.findViewById<Button>(R.id.btnFeedbackCategoryTwo)
                btnOne.text = arrayCategory!![i]
                btnOne.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The id is found by looking up the button's title in arrayCategory. That
                        // list holds the same transformed titles the button shows, so the lookup
                        // matches. If two categories share a title, both buttons give the first
                        // one's id.
                        val categoryId = arrayCategoryId!![arrayCategory!!.indexOf(
                            btnOne.getText().toString())]
                        // A click toggles: an id not yet selected gets the white check and is
                        // added, and an id already selected gets the grey check and is removed.
                        if (arrayCategorySelect!!.indexOf(categoryId) == -1) {
                            btnOne.setBackgroundColor(resources.getColor(R.color.main_background))
                            btnOne.setTextColor(resources.getColor(R.color.themeTextColor))
                            btnOne.setCompoundDrawablesWithIntrinsicBounds(
                                R.mipmap.new_check_circle_white,
                                0,
                                0,
                                0
                            )
                            arrayCategorySelect!!.add(categoryId)
                        } else {
                            btnOne.setBackgroundColor(resources.getColor(R.color.themeTextColor))
                            btnOne.setTextColor(resources.getColor(R.color.text_color))
                            btnOne.setCompoundDrawablesWithIntrinsicBounds(
                                R.mipmap.new_check_circle_grey,
                                0,
                                0,
                                0
                            )
                            // removeAt(indexOf) removes exactly one occurrence. Since the add
                            // branch runs only when the id is absent, each id is stored at most
                            // once.
                            arrayCategorySelect!!.removeAt(arrayCategorySelect!!.indexOf(categoryId))
                        }
                    }
                })
                // Moves to the second slot of the row. When the list has an odd length, that index
                // is past the end, and the else branch hides btnTwo.
                i += 1
                if (i < arrayCategory!!.size) {
                    btnTwo.text = arrayCategory!![i]
                    btnTwo.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            val categoryId = arrayCategoryId!![arrayCategory!!.indexOf(
                                btnTwo.getText().toString())]
                            if (arrayCategorySelect!!.indexOf(categoryId) == -1) {
                                btnTwo.setBackgroundColor(resources.getColor(R.color.main_background))
                                btnTwo.setTextColor(resources.getColor(R.color.themeTextColor))
                                btnTwo.setCompoundDrawablesWithIntrinsicBounds(
                                    R.mipmap.new_check_circle_white,
                                    0,
                                    0,
                                    0
                                )
                                arrayCategorySelect!!.add(categoryId)
                            } else {
                                btnTwo.setBackgroundColor(resources.getColor(R.color.themeTextColor))
                                btnTwo.setTextColor(resources.getColor(R.color.text_color))
                                btnTwo.setCompoundDrawablesWithIntrinsicBounds(
                                    R.mipmap.new_check_circle_grey,
                                    0,
                                    0,
                                    0
                                )
                                arrayCategorySelect!!.removeAt(arrayCategorySelect!!.indexOf(
                                    categoryId))
                            }
                        }
                    })
                } else {
                    // INVISIBLE, unlike GONE, still takes up its space in the row, so the lone
                    // first button keeps its position.
                    btnTwo.visibility = View.INVISIBLE
                }
                // The second increment skips past the item just placed in btnTwo, so the next row
                // starts at the next unused category.
                i += 1
                requireView().findViewById<LinearLayout>(R.id.llHolderFeedback).addView(v)
            }
        } catch (e: Exception) {
            Log.e("FeedbackDetails", e.message)
        }
    }

    /**
     * Rebuilt on every submit from arrayCategorySelect, and read by sendFeedback as the
     * Feedback_category_ids value.
     */
    var categoryList: StringBuilder? = null
    /**
     * Runs on the worker thread with the branchId chosen from the spinner. Both lists are cleared
     * first, so on failure the category area ends up empty rather than showing the previous
     * branch's titles.
     */
    fun getCategory() {
        try {
            arrayCategoryId!!.clear()
            arrayCategory!!.clear()
            val serverResponse = Jsonfunctions().makeServiceCall(
                Config.ip + "Parent_api/FeedbackCategory/branch_id/" + branchId, 1
            )
            if (serverResponse != null) {
                val jsonObj = JSONObject(serverResponse)
                val strResponceCode = jsonObj.getString("responsecode")
                if (strResponceCode == "1") {
                    response = "1"
                    val result = jsonObj.getJSONArray("result_arr")
                    val n = result.length()
                    var i = 0
                    while (i < n) {
                        val category = result.getJSONObject(i)
                        arrayCategoryId!!.add(category.getString("id"))
                        // Titles are stored after passing through cc's getFirstLetterCaptial. That
                        // stored form is what the buttons display and what the click lookups
                        // search for.
                        arrayCategory!!.add(cc!!.getFirstLetterCaptial(category.getString("title")))
                        i += 1
                    }
                } else {
                    response = "2"
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Loads the parent's buses into the spinner. Clearing the lists happens in onPreExecute on the
     * UI thread, before getBusDetails adds to them on the worker thread.
     */
    inner class getBusDetailsByParent : AsyncTask<String?, String?, String?>() {
        var progressDialog: ProgressDialog? = null
        protected override fun onPreExecute() {
            // The dialog is indeterminate and not cancelable, so the screen is blocked until
            // onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(
                activity, "", resources.getString(R.string.pls_wait), true,
                false
            )
            arrayDriverId!!.clear()
            arrayBusId!!.clear()
            arrayBusName!!.clear()
            arrayBranchId!!.clear()
        }

        protected override fun doInBackground(vararg params: String?): String {
            getBusDetails()
            return ""
        }

        protected override fun onPostExecute(result: String?) {
            progressDialog!!.dismiss()
            // The adapter wraps arrayBusName itself. Its positions therefore line up with the
            // parallel driver, bus and branch lists read in the selection listener.
            val adapter = ArrayAdapter(
                activity, android.R.layout.simple_spinner_item,
                arrayBusName
            )
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            requireView().findViewById<Spinner>(R.id.spnChildNameInFeedbackDetails).adapter =
                adapter
        }
    }

    /**
     * Runs on the worker thread. Each result row overwrites plateNo, driverName, driverId and
     * driverPhoto, so when there are several rows the last one is kept.
     */
    fun getDriver() {
        try {
            val serverResponse = Jsonfunctions().makeServiceCall(
                Config.ip + "DriverList_api/DriverDetailsByDriver/driver_id/" + driverId,
                1
            )
            if (serverResponse != null) {
                val jsonObj = JSONObject(serverResponse)
                val strResponceCode = jsonObj.getString("responsecode")
                if (strResponceCode == "1") {
                    response = "1"
                    val result = jsonObj.getJSONArray("result_arr")
                    val n = result.length()
                    var i = 0
                    while (i < n) {
                        val jdatas = result.getJSONObject(i)
                        plateNo = jdatas.getString("plate_number")
                        driverName = jdatas.getString("name")
                        driverId = jdatas.getString("driver_id")
                        driverPhoto = jdatas.getString("photo")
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
     * Shows the selected driver, then starts the category load. The two steps happen in that
     * order, and the category fetch begins only after the driver fetch has finished.
     */
    inner class getDriverDetails : AsyncTask<String?, String?, String?>() {
        var progressDialog: ProgressDialog? = null
        protected override fun onPreExecute() {
            progressDialog = ProgressDialog.show(
                activity, "", resources.getString(R.string.pls_wait), true,
                false
            )
        }

        protected override fun doInBackground(vararg params: String?): String {
            getDriver()
            return ""
        }

        protected override fun onPostExecute(result: String?) {
            progressDialog!!.dismiss()
            (requireView().findViewById<View>(R.id.lblDriverNameInFeedbackDetails) as TextView).text =
                driverName
            // The photo URL is Config.DriverUploads followed by the file name from the server. The
            // placeholder image stays if the load fails.
            Picasso.get().load(Config.DriverUploads + driverPhoto)
                .placeholder(R.mipmap.new_driver_profile)
                .into(requireView().findViewById<View>(R.id.imgDriverInFeedbackDetails) as ImageView)
            // Clearing here drops category ids picked for the previous driver. Otherwise they
            // could be posted along with the new driverId and branchId.
            arrayCategorySelect!!.clear()
            getFeedbackCategory().execute()
        }
    }

    /**
     * Posts the feedback. sendFeedback resets response to "" first, so only a "1" from this send
     * counts as success.
     */
    inner class postFeedback : AsyncTask<String?, String?, String?>() {
        var progressDialog: ProgressDialog? = null
        protected override fun onPreExecute() {
            progressDialog = ProgressDialog.show(
                activity, "", resources.getString(R.string.pls_wait), true,
                false
            )
        }

        protected override fun doInBackground(vararg params: String?): String {
            sendFeedback()
            return ""
        }

        protected override fun onPostExecute(result: String?) {
            progressDialog!!.dismiss()
            // On success the Feedback activity is opened and the host activity is finished. On a
            // "2", an empty result or an exception, a failure toast appears and the form keeps its
            // input so it can be sent again.
            if (response == "1") {
                val intent = Intent(activity, Feedback::class.java)
                startActivity(intent)
                activity?.finish()
            } else {
                Toast.makeText(
                    activity, resources.getString(R.string.failed_try_again), Toast
                        .LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Started only from getDriverDetails.onPostExecute, so branchId has already been set by the
     * spinner selection.
     */
    inner class getFeedbackCategory : AsyncTask<String?, String?, String?>() {
        var progressDialog: ProgressDialog? = null
        protected override fun onPreExecute() {
            progressDialog = ProgressDialog.show(
                activity, "", resources.getString(R.string.pls_wait), true,
                false
            )
        }

        protected override fun doInBackground(vararg params: String?): String {
            getCategory()
            return ""
        }

        /**
         * populateCategory touches views, so it runs here on the UI thread and not inside
         * doInBackground.
         */
        protected override fun onPostExecute(result: String?) {
            progressDialog!!.dismiss()
            populateCategory()
        }
    }

    /**
     * Binds arrayName to the same spinner the bus list uses, replacing whatever adapter it held.
     * Index 0 is the select_child placeholder.
     */
    fun populateChild() {
        val adapter = ArrayAdapter(
            context, android.R.layout.simple_spinner_item,
            arrayName
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spnChildNameInFeedbackDetails).adapter = adapter
    }

    /**
     * Runs on the worker thread. All five child lists are cleared, then the placeholder is added
     * to arrayName and arrayId only when responsecode is "1". The request uses the stored parent
     * id, Config.schoolId and the current branchId.
     */
    fun getChildrenList() {
        try {
            arrayId!!.clear()
            arrayName!!.clear()
            arrayClass!!.clear()
            arraySection!!.clear()
            arrayPhoto!!.clear()
            val serverResponse = Jsonfunctions().makeServiceCall(
                Config.ip + "Parent_Login_api/childIDs/parent_id/" + PrefManager(
                    activity
                ).getParent_id() + "/school_id/" + Config.schoolId + "/branch_id/" + branchId,
                1
            )
            if (serverResponse != null) {
                val jsonObj = JSONObject(serverResponse)
                val strResponceCode = jsonObj.getString("responsecode")
                if (strResponceCode == "1") {
                    response = "1"
                    arrayName!!.add(resources.getString(R.string.select_child))
                    arrayId!!.add(resources.getString(R.string.select_child))
                    val result = jsonObj.getJSONArray("result_arr")
                    val n = result.length()
                    var i = 0
                    while (i < n) {
                        val jdatas = result.getJSONObject(i)
                        arrayId!!.add(jdatas.getString("student_id"))
                        arrayName!!.add(jdatas.getString("name"))
                        arrayClass!!.add(jdatas.getString("class_name"))
                        arraySection!!.add(jdatas.getString("section_name"))
                        arrayPhoto!!.add(jdatas.getString("photo"))
                        // Overwritten on every row, so after the loop branchId belongs to the last
                        // child returned.
                        branchId = jdatas.getString("branch_id")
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
     * Fetches the children and then fills the spinner with their names. Like the other tasks, it
     * shows a blocking progress dialog until onPostExecute runs.
     */
    inner class getChildList : AsyncTask<String?, String?, String?>() {
        var progressDialog: ProgressDialog? = null
        protected override fun onPreExecute() {
            progressDialog = ProgressDialog.show(
                activity, "", resources.getString(R.string.pls_wait), true,
                false
            )
        }

        protected override fun doInBackground(vararg params: String?): String {
            getChildrenList()
            return ""
        }

        protected override fun onPostExecute(result: String?) {
            progressDialog!!.dismiss()
            populateChild()
        }
    }
}
