/*
 * Loads the signed-in parent's details and children from the server, lets the parent edit name,
 * mobile and email, and uploads a new photo for a chosen child. getChildList runs getChildrenList
 * in the background, which fills five parallel lists and the parent fields; its onPostExecute
 * writes them into the labels and edit fields, and populateChildList builds one row per child.
 * Saving the form validates it, runs updateUserDetails, and reloads the list on a "200" code.
 * Tapping a child's upload area stores its id in stuId and offers camera or gallery;
 * onActivityResult turns the result into a file path, and uploadTheard posts it as multipart data
 * on a plain thread.
 */
package obretec.valuetech.parentapp_qimam

import android.app.Activity
import android.app.ProgressDialog
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.squareup.picasso.Picasso

import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.regex.Matcher
import java.util.regex.Pattern

import org.json.JSONException
import org.json.JSONObject

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass
import obretec.valuetech.parentapp_qimam.commonclass.Config
import obretec.valuetech.parentapp_qimam.commonclass.PrefManager
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions

class UserProfileFragment : Fragment() {

    var dbh: DatabaseAdapter? = null
    var db: SQLiteDatabase? = null
    var cc: CommonClass? = null
    /**
     * Parallel lists filled by getChildrenList, where index i of each belongs to the same child.
     * They are created in onActivityCreated, so every !! use needs that to have run first.
     */
    var arrayId: ArrayList<String>? = null
    var arrayName: ArrayList<String>? = null
    var arrayClass: ArrayList<String>? = null
    var arraySection: ArrayList<String>? = null
    var arrayPhoto: ArrayList<String>? = null
    /**
     * Set only by updateDetails and read by updateUserDetails.onPostExecute. When no response
     * string arrives, it keeps the value from the previous call.
     */
    var response: Boolean = false
    /**
     * These three are overwritten for each child entry in the response, so the values from the
     * last entry are the ones shown.
     */
    var parentName: String = ""
    var parentMobile: String = ""
    var parentMail: String = ""
    /**
     * 1 after choosing the camera and 2 after choosing the gallery; onActivityResult only reaches
     * its gallery branch when this is 2.
     */
    var imageSource: Int = 0
    var imgPlus: ImageView? = null
    var paths: ArrayList<String>? = ArrayList()
    /**
     * Request code for the camera intent, matched in onActivityResult.
     */
    var TAKE_IMAGE = 111
    /**
     * MediaStore row inserted before the camera starts; the camera writes into it, and
     * onActivityResult queries its DATA path.
     */
    var mCapturedImageURI: Uri? = null
    /**
     * Request code for the gallery chooser.
     */
    var TAKE_MULTI_IMAGE = 1234
    /**
     * Path of the image to upload, from either source; cleared when a result is rejected.
     */
    var cameraPath: String? = null
    var Album_Id: String? = null
    /**
     * Last segment of the image path, taken by the loops in onActivityResult.
     */
    var imgName: String? = null
    /**
     * Id of the child whose upload area was tapped; sent as the student_id form field by
     * uploadFile.
     */
    var stuId: String = ""
    /**
     * Upload progress dialog, shown by uploadTheard and dismissed inside uploadFile on the worker
     * thread.
     */
    var pd: ProgressDialog? = null
    var serverResponseCode: Int = 0
    var currImageURI: Uri? = null

    /**
     * Turns a content or file Uri into a filesystem path. Document URIs from the external storage,
     * downloads and media providers are handled separately. Other content URIs are queried for
     * _data directly, file URIs return their path, and anything else gives null. onActivityResult
     * relies on null to show the failure toast.
     */
    fun getPath(context: Context, uri: Uri): String? {
        // Document URIs only exist from KitKat on, so the provider branches are skipped on older
        // versions.
        val isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        // DocumentProvider
        if (isKitKat && DocumentsContract.isDocumentUri(context, uri)) {
            // ExternalStorageProvider
            if (isExternalStorageDocument(uri)) {
                // External storage ids have the form "volume:relative/path". For example,
                // "primary:DCIM/a.jpg" yields the storage root + "/DCIM/a.jpg". Volumes other than
                // primary fall through to null.
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split(":").toTypedArray()
                val type = split[0]
                if ("primary".equals(type, ignoreCase = true)) {
                    return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                }
            } else if (isDownloadsDocument(uri)) {
                // DownloadsProvider
                val id = DocumentsContract.getDocumentId(uri)
                // Numeric download document ids are row ids, appended to the public downloads URI;
                // other ids (such as "raw:..." or "msf:..." on newer Android) give null.
                val contentUri = ContentUris
                        .withAppendedId(Uri.parse("content://downloads/public_downloads"), id.toLongOrNull() ?: return null)
                return getDataColumn(context, contentUri, null, null)
            } else if (isMediaDocument(uri)) {
                // MediaProvider
                val docId = DocumentsContract.getDocumentId(uri)
                // Media ids have the form "type:rowId". For example, "image:42" selects the Images
                // table with "_id=?" bound to "42".
                val split = docId.split(":").toTypedArray()
                val type = split[0]
                var contentUri: Uri? = null
                if ("image" == type) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                } else if ("video" == type) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                } else if ("audio" == type) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }
                val selection = "_id=?"
                val selectionArgs = arrayOf(split[1])
                return getDataColumn(context, contentUri, selection, selectionArgs)
            }
        } else if ("content".equals(uri.scheme, ignoreCase = true)) {
            // MediaStore (and general)
            return getDataColumn(context, uri, null, null)
        } else if ("file".equals(uri.scheme, ignoreCase = true)) {
            // File
            return uri.path
        }

        return null
    }

    /**
     * Reads the "_data" column of the first row the query returns; null when there is no row or
     * no such column.
     */
    fun getDataColumn(
        context: Context,
        uri: Uri?,
        selection: String?,
        selectionArgs: Array<String>?
    ): String? {

        var cursor: Cursor? = null
        // "_data" is the MediaStore column that holds a row's file path.
        val column = "_data"
        val projection = arrayOf(column)

        try {
            cursor = context.contentResolver.query(
                uri!!, projection, selection, selectionArgs, null
            )
            // The getColumnIndex check returns null rather than throwing when the provider has no
            // _data column.
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(column) >= 0) {
                val column_index = cursor.getColumnIndexOrThrow(column)
                return cursor.getString(column_index)
            }
        } finally {
            // Runs on both the return path and an exception, so the cursor is always released once
            // opened.
            if (cursor != null)
                cursor.close()
        }
        return null
    }

    /**
     * Each of these three checks compares the Uri authority with one system document provider, and
     * getPath picks its parsing branch from them.
     */
    fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater!!.inflate(R.layout.fragment_user_profile, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Setup order matters: the five lists must exist before getChildList runs, because
        // getChildrenList clears them with !!.
        dbh = DatabaseAdapter(activity)
        db = dbh!!.writableDatabase
        cc = CommonClass(activity)
        arrayId = ArrayList()
        arrayName = ArrayList()
        arrayClass = ArrayList()
        arraySection = ArrayList()
        arrayPhoto = ArrayList()
        // The header and buttons live on MainMenu as shared static views, so this fragment
        // reconfigures them for the profile screen.
        MainMenu.changeHeader(resources.getString(R.string.my_profile))
        MainMenu.lblMainHeader.gravity = Gravity.CENTER
        MainMenu.backBtn.visibility = View.VISIBLE
        MainMenu.menuBtn.visibility = View.GONE
        // The screen starts in display mode; the edit panel is only shown by the edit action.
        requireView().findViewById<LinearLayout>(R.id.llDetailsInUserProfile).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llEditInUserProfile).visibility = View.GONE
        // First load; each save and each successful upload later reloads the data the same way.
        getChildList().execute()
        // The edit action and the cross swap between the details panel and the edit panel without
        // reloading data.
        requireView().findViewById<LinearLayout>(R.id.llEditActionInUserProfile).setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.llDetailsInUserProfile).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llEditInUserProfile).visibility = View.VISIBLE
        }
        requireView().findViewById<TextView>(R.id.lblCrossInUserProfile).setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.llDetailsInUserProfile).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llEditInUserProfile).visibility = View.GONE
        }
        // Checks run in the order name, mobile, email present, then email format, and only the
        // first failure shows its toast. The request is only sent when all four pass.
        requireView().findViewById<Button>(R.id.btnInUserProfile).setOnClickListener {
            if (requireView().findViewById<EditText>(R.id.etNameInUserProfile).text.length > 0) {
                if (requireView().findViewById<EditText>(R.id.etMobileInUserProfile).text.length > 0) {
                    if (requireView().findViewById<EditText>(R.id.etMailInUserProfile).text.length > 0) {
                        if (isValid(requireView().findViewById<EditText>(R.id.etMailInUserProfile).text.toString())) {
                            updateUserDetails().execute()
                        } else {
                            Toast.makeText(
                                activity,
                                resources.getString(R.string.valid_email),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    } else {
                        Toast.makeText(
                            activity,
                            resources.getString(R.string.enter_email),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    Toast.makeText(
                        activity,
                        resources.getString(R.string.enter_mobile),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } else {
                Toast.makeText(activity, resources.getString(R.string.enter_name), Toast.LENGTH_LONG).show()
            }
        }
    }

    fun isValid(email: String?): Boolean {
        val pattern: Pattern
        val matcher: Matcher
        val EMAIL_PATTERN = "^[a-zA-Z0-9_+&*-]+(?:\\." + "[a-zA-Z0-9_+&*-]+)*@" + "(?:[a-zA-Z0-9-]+\\.)+[a-z" + "A-Z]{2,7}$"

        pattern = Pattern.compile(EMAIL_PATTERN)

        if (email == null) {
            return false
        } else {
            matcher = pattern.matcher(email)
            return matcher.matches()
        }
    }

    /**
     * Shows a non-cancelable wait dialog, sends the update off the main thread, then returns to
     * display mode and reloads the list when response is true.
     */
    inner class updateUserDetails : AsyncTask<String, String, String>() {

        var progressDialog: ProgressDialog? = null

        override fun onPreExecute() {
            progressDialog =
                    ProgressDialog.show(activity, "", resources.getString(R.string.pls_wait), true, false)
        }

        override fun doInBackground(vararg params: String): String {
            updateDetails()
            return ""
        }

        override fun onPostExecute(Result: String) {
            progressDialog!!.dismiss()
            // On failure the edit panel stays open with the user's input.
            if (response) {
                requireView().findViewById<LinearLayout>(R.id.llDetailsInUserProfile).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.llEditInUserProfile).visibility = View.GONE
                getChildList().execute()
            }
        }
    }

    /**
     * Values are sent as URL path segments in the order parent_id, name, email, mobile, taken
     * from the edit fields and percent-encoded.
     */
    fun updateDetails() {
        try {
            val jsf = Jsonfunctions()
            // The user id comes from PrefManager, and the typed values are encoded so that slashes
            // or spaces cannot break the path segments.
            val url = Config.ip + "Attendance_api/" + "updateParentDetails/parent_id/" +
                    PrefManager(activity).parent_id + "/name/" +
                    Uri.encode(requireView().findViewById<EditText>(R.id.etNameInUserProfile).text.toString()) + "/email/" +
                    Uri.encode(requireView().findViewById<EditText>(R.id.etMailInUserProfile).text.toString()) + "/mobile/" +
                    Uri.encode(requireView().findViewById<EditText>(R.id.etMobileInUserProfile).text.toString())
            val jsonStr = jsf.makeServiceCall(url, 1)
            Log.e("jsonStr", jsonStr)
            if (jsonStr != null) {
                val jobj = JSONObject(jsonStr)
                // This endpoint signals success with "200", while the children endpoint and the
                // upload use "1".
                if (jobj.getString("responsecode") == "200") {
                    response = true
                } else {
                    response = false
                    Toast.makeText(activity, "Update Falied", Toast.LENGTH_LONG).show()
                }
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Same pattern as updateUserDetails: a blocking dialog, the network call in doInBackground,
     * then view updates on the main thread.
     */
    inner class getChildList : AsyncTask<String, String, String>() {

        var progressDialog: ProgressDialog? = null

        override fun onPreExecute() {
            progressDialog =
                    ProgressDialog.show(activity, "", resources.getString(R.string.pls_wait), true, false)
        }

        override fun doInBackground(vararg params: String): String {
            getChildrenList()
            return ""
        }

        override fun onPostExecute(Result: String) {
            progressDialog!!.dismiss()
            // The view is gone when the user left before the load finished.
            if (view == null) return
            Log.e("check", "$parentName $parentMobile $parentMail")

            // The labels get two leading spaces for display, while the edit fields get the raw
            // values, so the form opens with the current details.
            requireView().findViewById<TextView>(R.id.lblParentNameInUserProfile).text = "  " + parentName
            requireView().findViewById<TextView>(R.id.lblMobileInUserProfile).text = "  " + parentMobile
            requireView().findViewById<TextView>(R.id.lblMailInUserProfile).text = "  " + parentMail

            requireView().findViewById<EditText>(R.id.etNameInUserProfile).setText(parentName)
            requireView().findViewById<EditText>(R.id.etMobileInUserProfile).setText(parentMobile)
            requireView().findViewById<EditText>(R.id.etMailInUserProfile).setText(parentMail)

            populateChildList()
        }
    }

    /**
     * Clears all five lists first so that repeated loads, after an update or an upload, do not
     * append duplicate rows. Any exception, such as a missing key, ends parsing and keeps the
     * entries added so far.
     */
    fun getChildrenList() {
        try {
            arrayId!!.clear()
            arrayName!!.clear()
            arrayClass!!.clear()
            arraySection!!.clear()
            arrayPhoto!!.clear()
            val url = Config.ip + "Parent_Login_api/" + "childIDs/parent_id/" +
                    PrefManager(activity).parent_id + "/school_id/" + Config.schoolId +
                    "/branch_id/" + Config.branchId
            val jsf = Jsonfunctions()
            val jsonStr = jsf.makeServiceCall(url, 1)
            if (jsonStr != null) {
                val jobj = JSONObject(jsonStr)
                // Only response code "1" is read; any other code leaves the lists empty and the
                // parent fields unchanged.
                if (jobj.getString("responsecode") == "1") {
                    val jarr = jobj.getJSONArray("result_arr")
                    for (i in 0 until jarr.length()) {
                        val objSt = jarr.getJSONObject(i)
                        // Each entry adds one value to every list, which keeps index i aligned
                        // across all five.
                        arrayId!!.add(objSt.getString("student_id"))
                        arrayName!!.add(objSt.getString("name"))
                        arrayClass!!.add(objSt.getString("class_name"))
                        arraySection!!.add(objSt.getString("section_name"))
                        arrayPhoto!!.add(objSt.getString("photo"))

                        parentName = objSt.getString("parent_name")
                        parentMobile = objSt.getString("parent_mobile")
                        parentMail = objSt.getString("parent_email")
                    }
                }
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Rebuilds the children container from the lists. Old rows are removed first, then one
     * kid_user_profile row is inflated per child, with its name, "class - section", and its photo
     * loaded from Config.Image plus the photo value. An empty list shows the no-records toast and
     * leaves the existing rows in place.
     */
    fun populateChildList() {
        try {
            if (arrayName!!.size > 0) {
                val ll = layoutInflater
                requireView().findViewById<LinearLayout>(R.id.llKidInUserProfile).removeAllViews()
                var x = 0
                while (x < arrayName!!.size) {
                    val n = arrayName!![x]
                    val cl = arrayClass!![x]
                    val se = arraySection!![x]
                    val listView = ll.inflate(R.layout.kid_user_profile, null)
                    val itemName = listView.findViewById<TextView>(R.id.ItemLblNameInUserProfile)
                    val itemDetails = listView.findViewById<TextView>(R.id.ItemLblDetailsInUserProfile)
                    val itemImg = listView.findViewById<ImageView>(R.id.ItemImgInUserProfile)
                    val itemLL = listView.findViewById<LinearLayout>(R.id.ItemLlUploadInUserProfile)
                    itemName.text = n
                    itemDetails.text = "$cl - $se"
                    // The placeholder is shown while the photo loads and when it cannot be loaded.
                    Picasso.get().load(Config.Image + arrayPhoto!![x]).placeholder(R.mipmap.new_child_profile)
                        .into(itemImg)
                    requireView().findViewById<LinearLayout>(R.id.llKidInUserProfile).addView(listView)
                    itemLL.setOnClickListener {
                        // The index is found again by name at click time, and the matching id
                        // becomes stuId for the upload that follows.
                        val nid = arrayName!!.indexOf(n)
                        stuId = arrayId!![nid]

                        // Let the user choose between camera and gallery for the child's photo
                        val dialogBuilder: BottomSheetDialog
                        dialogBuilder = BottomSheetDialog(activity!!)
                        val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                        val listViewMenu = inflater.inflate(R.layout.camera_gallery_bottom_sheet, null)

                        val ItemLLCamera = listViewMenu.findViewById(R.id.ItemLLCamera) as LinearLayout
                        val ItemLLGallery = listViewMenu.findViewById(R.id.ItemLLGallery) as LinearLayout

                        ItemLLCamera.setOnClickListener {

                            dialogBuilder.dismiss()

                            // imageSource records which source was chosen; onActivityResult relies on
                            // it to handle gallery results.
                            imageSource = 1

                            // The empty image row is created first so the camera has a content URI
                            // to write into; its DATA column later gives the file path.
                            val values = ContentValues()
                            values.put(MediaStore.Images.Media.TITLE, "temp.jpg")
                            mCapturedImageURI = activity!!.contentResolver
                                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                            val i = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            i.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI)
                            startActivityForResult(i, TAKE_IMAGE)
                        }

                        ItemLLGallery.setOnClickListener {

                            dialogBuilder.dismiss()
                            // The gallery uses ACTION_GET_CONTENT for image types, and the chosen
                            // Uri is resolved through getPath in onActivityResult.
                            imageSource = 2
                            val intent = Intent()
                            intent.type = "image/*"
                            intent.action = Intent.ACTION_GET_CONTENT
                            startActivityForResult(Intent.createChooser(intent, "Images"), TAKE_MULTI_IMAGE)
                        }

                        dialogBuilder.setContentView(listViewMenu)
                        dialogBuilder.show()
                    }
                    x++
                }
            } else {
                Toast.makeText(activity, resources.getString(R.string.no_records), Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Log.e("catch", e.message)
        }

    }

    /**
     * The root view takes focus so its key listener receives the back key. On key-up of back, the
     * fragment is replaced by HomeFragment and the event is consumed; every other key returns
     * false and is handled normally.
     */
    override fun onResume() {
        super.onResume()
        requireView().isFocusableInTouchMode = true
        requireView().requestFocus()
        requireView().setOnKeyListener { _, i, event ->
            if (event.action == KeyEvent.ACTION_UP && i == KeyEvent.KEYCODE_BACK) {

                val manager = activity!!.supportFragmentManager
                val transaction = manager.beginTransaction()
                transaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left)
                val frag = HomeFragment()
                transaction.replace(R.id.activity_main_content_fragment, frag)
                transaction.commit()
                true
            } else false
        }
    }

    /**
     * Branches are tried in order: a successful camera result; any other request code with a
     * non-OK result, which resets the state; and otherwise, only when imageSource is 2, the
     * gallery. A cancelled camera (TAKE_IMAGE with a non-OK result and imageSource 1) matches none
     * of them and does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == TAKE_IMAGE && resultCode == Activity.RESULT_OK) {
            val projection = arrayOf(MediaStore.Images.Media.DATA)
            val cursor = activity!!.contentResolver.query(mCapturedImageURI!!, projection, null, null, null)
            if (cursor != null && cursor.count != 0) {
                val column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                cursor.moveToFirst()
                cameraPath = cursor.getString(column_index_data)
                // The loop leaves imgName as the last segment. For example, ".../Pictures/123.jpg"
                // gives "123.jpg".
                val pathParts = cameraPath!!.split("/").toTypedArray()
                var imgId = 0
                while (imgId < pathParts.size) {
                    imgName = pathParts[imgId]
                    imgId++
                }

                Log.e("cameraPath ", cameraPath)
                if (cameraPath != null && cameraPath != "") {
                    // The camera path goes through cc.resizeImage with 300 by 300, and the
                    // returned path is what gets uploaded.
                    val newImage = cc!!.resizeImage(cameraPath, 300, 300)
                    uploadTheard(newImage)
                } else {
                    paths!!.clear()
                    cameraPath = null
                    imgName = null
                    Toast.makeText(activity!!, resources.getString(R.string.internet_alert), Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(activity!!, resources.getString(R.string.failed), Toast.LENGTH_SHORT).show()
            }
            cursor?.close()
        } else if (requestCode != TAKE_IMAGE && resultCode != Activity.RESULT_OK) {
            paths!!.clear()
            cameraPath = null
            imgName = null
            Toast.makeText(activity!!, resources.getString(R.string.internet_alert), Toast.LENGTH_SHORT).show()
        } else if (imageSource == 2) {
            Log.e("req", "" + requestCode)
            Log.e("Res", "" + resultCode)
            if (requestCode == TAKE_MULTI_IMAGE && resultCode == Activity.RESULT_OK) {

                if (data!!.data != null) {
                    Log.e("TEST", data.data.toString())
                    currImageURI = data.data
                    Log.e("cameraURI", currImageURI.toString())
                    // A Uri that getPath cannot resolve shows the failure toast and leaves the
                    // handler without uploading.
                    val path = getPath(activity!!, currImageURI!!)
                            ?: return Toast.makeText(activity, resources.getString(R.string.failed), Toast.LENGTH_SHORT).show()
                    Log.e("getPath", path)
                    // Unlike the camera branch, the resized path is stored in cameraPath, while
                    // imgName comes from the original path.
                    cameraPath = cc!!.resizeImage(path, 300, 300)
                    Log.e("getPath new", cameraPath)
                    val pathParts = path!!.split("/").toTypedArray()
                    var imgId = 0
                    while (imgId < pathParts.size) {
                        imgName = pathParts[imgId]
                        imgId++
                    }
                }
                if (cameraPath != null && cameraPath != "") {
                    uploadTheard(cameraPath!!)
                }

            } else if (resultCode != Activity.RESULT_OK) {
                paths!!.clear()
                cameraPath = null
                imgName = null
                Toast.makeText(activity, resources.getString(R.string.internet_alert), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The dialog is shown here on the main thread, and the upload runs on a new thread because it
     * blocks on the network.
     */
    fun uploadTheard(imagePath: String) {
        pd = ProgressDialog.show(activity, "", resources.getString(R.string.pls_wait), true, false)
        val thread = Thread(Runnable { uploadFile(imagePath) })
        thread.start()

    }

    /**
     * Sends one multipart POST with an "image" part holding the file bytes and a "student_id" part
     * holding stuId, separated by the "*****" boundary. The file is read from the path as given,
     * while fileName (spaces replaced by underscores) is only used in the headers. A "1" response
     * code reloads the children list on the main thread.
     */
    private fun uploadFile(sourceFileUri: String) {

        val fileName = sourceFileUri.replace(" ", "_")
        val conn: HttpURLConnection?
        val dos: DataOutputStream?
        var bytesRead: Int
        var bytesAvailable: Int
        var bufferSize: Int
        val buffer: ByteArray
        // Chunks are at most 1 MiB (1,048,576 bytes).
        val maxBufferSize: Int = 1 * 1024 * 1024
        val sourceFile = File(sourceFileUri)
        val url = Config.ip + "Upload/" + "uploadstudent"
        // When the path is not a regular file, nothing is sent and the progress dialog is closed.
        if (sourceFile.isFile) {
            try {
                val fileInputStream = FileInputStream(sourceFile)
                val crlf = "\r\n"
                val twoHyphens = "--"
                val boundary = "*****"
                val requestURL = URL(url)
                conn = requestURL.openConnection() as HttpURLConnection
                conn.doInput = true // Allow Inputs
                conn.doOutput = true // Allow Outputs
                conn.requestMethod = "POST"
                conn.connectTimeout = 5000
                conn.readTimeout = 10000
                conn.setRequestProperty("Connection", "Keep-Alive")
                conn.setRequestProperty("ENCTYPE", "multipart/form-data")
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=$boundary")
                conn.setRequestProperty("image", fileName)
                dos = DataOutputStream(conn.outputStream)
                dos.writeBytes(twoHyphens + boundary + crlf)
                dos.writeBytes("Content-Disposition: form-data; name=\"image\";filename=$fileName$crlf")
                dos.writeBytes(crlf)

                // Initial available size
                bytesAvailable = fileInputStream.available()
                // Chunk sizes follow available(). For example, a 2.5 MiB file is sent as 1, 1 and
                // 0.5 MiB; then available() is 0, the read of 0 bytes returns 0, and the loop
                // ends.
                bufferSize = Math.min(bytesAvailable, maxBufferSize)
                buffer = ByteArray(bufferSize)

                // Read file
                bytesRead = fileInputStream.read(buffer, 0, bufferSize)
                while (bytesRead > 0) {
                    dos.write(buffer, 0, bufferSize)
                    bytesAvailable = fileInputStream.available()
                    bufferSize = Math.min(bytesAvailable, maxBufferSize)
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize)
                }
                dos.writeBytes(crlf)

                dos.writeBytes(twoHyphens + boundary + crlf)
                // Send student id
                dos.writeBytes("Content-Disposition: form-data; name=\"student_id\"$crlf")
                dos.writeBytes("Content-Type: text/plain$crlf")
                dos.writeBytes(crlf)
                dos.writeBytes(stuId)
                dos.writeBytes(crlf)
                // The closing boundary has trailing hyphens ("--*****--") and ends the body.
                dos.writeBytes(twoHyphens + boundary + twoHyphens + crlf)
                // Reading the response code completes the request and waits for the server's
                // status.
                serverResponseCode = conn!!.responseCode
                val serverResponseMessage = conn.responseMessage
                var result: String? = null
                result = cc!!.readInputStreamToString(conn)

                Log.e("res", result)
                if (result != null) {
                    val jsonObject: JSONObject
                    try {
                        jsonObject = JSONObject(result)
                        if (jsonObject.getString("responsecode") == "1") {
                            // AsyncTask must be started on the main thread and the toast needs it
                            // too, so both run through runOnUiThread.
                            activity!!.runOnUiThread {
                                getChildList().execute()
                                Toast.makeText(activity,
                                    resources.getString(R.string.profile_updated_success), Toast.LENGTH_SHORT).show()
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                } else {
                    Log.e("ServiceHandler", "Couldn't get any data from the url")
                }

                Log.e("uploadFile", "HTTP Response is : $serverResponseMessage: $serverResponseCode")

                // The dialog is dismissed once a response has been read, whatever the response
                // code.
                if (pd != null) {
                    pd!!.dismiss()
                }

                fileInputStream.close()
                dos.flush()
                dos.close()

            } catch (e: MalformedURLException) {
                e.printStackTrace()

                Log.e("Upload file to server", "error: " + e.message, e)
            } catch (e: Exception) {
                e.printStackTrace()
                // Any other exception, such as a timeout after 5 s connect or 10 s read, closes
                // the dialog and shows the failure toast on the main thread.
                pd?.dismiss()
                activity?.runOnUiThread { Toast.makeText(activity, resources.getString(R.string.failed), Toast.LENGTH_SHORT).show() }
            }

        } else {
            pd?.dismiss()
            activity?.runOnUiThread { Toast.makeText(activity, resources.getString(R.string.failed), Toast.LENGTH_SHORT).show() }
        }
    }

}
