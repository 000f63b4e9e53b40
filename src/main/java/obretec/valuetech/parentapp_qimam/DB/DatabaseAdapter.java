/*
 * Defines the app's local SQLite schema and how it is rebuilt. SQLiteOpenHelper calls onCreate
 * when the file has no schema version yet. It calls onUpgrade when the stored version is lower
 * than the one given to the constructor. onCreate runs one CREATE statement per table. onUpgrade
 * uses dropAllTables to remove every table except user, gcmMsg and SQLite's sequence table, then
 * runs onCreate again, so cached tables come back empty while user and gcmMsg keep their rows. No
 * table declares a foreign key, so links such as Stu_Id or Post_Id are kept only by the code that
 * writes them.
 */
package obretec.valuetech.parentapp_qimam.DB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseAdapter extends SQLiteOpenHelper {
    public DatabaseAdapter(Context context) {
        // The null factory gives queries the default cursor type. The version is 4, and raising it
        // is what makes existing installs run onUpgrade and lose every cached table. Schema edits
        // made without a version bump never reach databases that are already at 4.
        super(context, "uiisr.db", null, 4);
    }

    /**
     * SQLiteOpenHelper runs this inside a transaction, so if any statement throws, every table
     * created so far is rolled back and no version is recorded. onUpgrade also calls it on a
     * database that still holds user and gcmMsg, which is why those two use IF NOT EXISTS.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // This table survives upgrades, and IF NOT EXISTS leaves an existing copy untouched. A
        // column added here appears only on fresh installs; upgraded installs keep the column set
        // they were created with. Every table's _id is INTEGER PRIMARY KEY AUTOINCREMENT: it is an
        // alias of the rowid, its values are not reused after deletes, and the _id name is the one
        // Android's CursorAdapter requires.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"user"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Parent_Id TEXT," +
            "Parent_Name TEXT," +
            "Parent_Mobile TEXT," +
            "school_location TEXT," +
            "Stu_Name TEXT," +
            "app_passcode TEXT," +
            "name TEXT," +
            "email TEXT," +
            "mobile TEXT," +
            "photo TEXT," +
            "mother_name TEXT," +
            "guardian_name TEXT," +
            "mother_photo TEXT," +
            "guardian_photo TEXT," +
            "guardian_mobile TEXT," +
            "mother_mobile TEXT," +
            "driver_id TEXT," +
            "driver_name TEXT," +
            "driver_mobile TEXT," +
            "user_type TEXT," +
            "sim_no TEXT," +
            "Stu_Id TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"product_selection"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "is_obretec TEXT);");

        // Coordinates and radii are TEXT, so they come back as strings and must be parsed before
        // any distance math. With TEXT affinity, a value inserted as the number 12.5 is stored as
        // '12.5'. Stu_Id here, in user and in Students is matched only by value.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"childs"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "class_id TEXT," +
            "section_id TEXT," +
            "latitude TEXT," +
            "langitude TEXT," +
            "pickup_radius TEXT," +
            "drop_radius TEXT," +
            "Stu_Id TEXT," +
            "branch_id TEXT," +
            "division_id TEXT," +
            "belongs_to TEXT," +
            "pickup_route_id TEXT," +
            "drop_route_id TEXT,"+
            "school_id TEXT," +
            "Stu_Name TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"Students"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Stu_Id TEXT," +
            "Stu_Name TEXT," +
            "student_code TEXT," +
            "Parent_Id TEXT);");

        // This table is kept across upgrades together with user. Its rows stay after a version
        // bump, and columns added to this statement reach only fresh installs.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"gcmMsg"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "id TEXT," +
            "alert_on TEXT," +
            "alert_msg TEXT," +
            "status TEXT);");

        // These defaults fill the columns only when an insert omits them. An explicit NULL is
        // stored as NULL, not replaced by 1 or 2.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"notification_setting"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "mute_status INTEGER DEFAULT 1," +
            "notification_status INTEGER DEFAULT 2);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"ForgotPassword"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Email TEXT," +
            "Status TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"Curriculum"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Cur_Id TEXT,"+
            "Cur_Title TEXT,"+
            "Cur_Desc TEXT,"+
            "Sub_Type TEXT,"+
            "Prg_Type TEXT,"+
            "Added_On TEXT);");

        // Notices and DummyNotices hold the same columns in a different order. Here Status is at
        // index 4 and Notice_Date at index 6, while DummyNotices swaps the two. Reading by name
        // through getColumnIndex works on both tables; reading by fixed index does not.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"Notices"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Notice_Id TEXT,"+
            "Notice_Title TEXT,"+
            "Notice_Info TEXT,"+
            "Status TEXT,"+
            "Notice_Img TEXT,"+
            "Notice_Date TEXT);");

        // For Dummy Notices
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"DummyNotices"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Notice_Id TEXT,"+
            "Notice_Title TEXT,"+
            "Notice_Info TEXT,"+
            "Notice_Date TEXT,"+
            "Notice_Img TEXT,"+
            "Status TEXT);");


        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"Events"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Event_Id TEXT,"+
            "Event_Title TEXT,"+
            "Event_Info TEXT,"+
            "Event_Date TEXT,"+
            "Event_AddedOn TEXT,"+
            "Last_UpdateOn TEXT);");

        // Each picture row carries its own copy of Album_Id and Album_Title, separate from the
        // Album table, so changing one table does not touch the other. Like_Count and Count are
        // TEXT, so ORDER BY compares them as strings, putting '10' before '9'.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"Gallery"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Gal_Id TEXT,"+
            "Gal_Desc TEXT,"+
            "Gal_Img_Url TEXT,"+
            "Like_Count TEXT,"+
            "Album_Id TEXT,"+
            "Album_Title TEXT,"+
            "Count TEXT,"+
            "Post_Time TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"Album"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Album_Id TEXT,"+
            "Album_Title TEXT,"+
            "Album_Descript TEXT,"+
            "Album_Count TEXT,"+
            "Album_AddedOn TEXT);");

        // Comments and Likes refer to a post only through their Post_Id text. Deleting a post row
        // leaves its comments and likes in place. Comment_Count and Like_Count here are stored
        // values, not counts computed from those tables.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"Posts"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Post_Id TEXT,"+
            "Post_Title TEXT,"+
            "Post_Descript TEXT,"+
            "Post_Details TEXT,"+
            "Post_Type TEXT,"+
            "Post_ById TEXT,"+
            "Post_ByName TEXT,"+
            "Comment_Count TEXT,"+
            "Like_Count TEXT,"+
            "Post_Time TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"Comments"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Comment_Id TEXT,"+
            "Comment_Content TEXT,"+
            "Comment_ById TEXT,"+
            "Comment_ByName TEXT,"+
            "Post_Id TEXT,"+
            "Comment_On TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"Likes"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Like_Id TEXT,"+
            "Like_Status TEXT,"+
            "Like_ById TEXT,"+
            "Like_ByName TEXT,"+
            "Post_Id TEXT,"+
            "Liked_On TEXT);");

        // This table shares its columns with MonthlyAttendance except class_routine_id and
        // subject_name. A query naming either of those two fails against the monthly table with a
        // no-such-column error.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"TodayAttendance"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Att_Id TEXT,"+
            "Att_Date TEXT,"+
            "Class_Id TEXT,"+
            "Teacher_Name TEXT,"+
            "Stu_Id TEXT,"+
            "Stu_Name TEXT,"+
            "In_Status TEXT,"+
            "class_routine_id TEXT,"+
            "in_time TEXT,"+
            "out_time TEXT,"+
            "subject_name TEXT,"+
            "Out_Status TEXT);");
        
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"MonthlyAttendance"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Att_Id TEXT,"+
            "Att_Date TEXT,"+
            "Class_Id TEXT,"+
            "Teacher_Name TEXT,"+
            "Stu_Id TEXT,"+
            "Stu_Name TEXT,"+
            "In_Status TEXT,"+
            "in_time TEXT,"+
            "out_time TEXT,"+
            "Out_Status TEXT);");

        // Chat_Id is INTEGER while PostBy_Id stays TEXT. message_thread_code is the only column
        // besides _id that this table shares with unReadCount.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"contactList"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Chat_Id INTEGER,"+
            "PostBy_Id TEXT,"+
            "message_thread_code TEXT,"+
            "timestamp TEXT,"+
            "PostBy_Name TEXT);");

        // Subject_Id is INTEGER here but TEXT in classRoutine, homework and every other table that
        // stores a subject id. A join such as subjects.Subject_Id = classRoutine.Subject_Id still
        // matches, because SQLite applies numeric affinity to the text side, so '7' compares equal
        // to 7.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"subjects"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Subject_Id INTEGER,"+
            "Subject_Name TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"classRoutine"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Class_Routine_Id INTEGER,"+
            "Class_Id TEXT,"+
            "Subject_Id TEXT,"+
            "Start_Time TEXT,"+
            "End_Time TEXT,"+
            "Teacher_Id TEXT,"+
            "Day TEXT,"+
            "Year TEXT);");

        // Amount and Due are TEXT. An ascending ORDER BY Amount sorts as strings, placing '500'
        // after '1000', while SUM(Amount) reads digit strings as numbers.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"fees"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Fee_Id INTEGER,"+
            "Tearm TEXT,"+
            "Amount TEXT,"+
            "Due TEXT,"+
            "Status TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"homework"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Homework_Id INTEGER,"+
            "Subject_Id TEXT,"+
            "Title TEXT,"+
            "Description TEXT,"+
            "Date TEXT,"+
            "Due_Date TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"assignment"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "assignment_id INTEGER,"+
            "subject_id TEXT,"+
            "title TEXT,"+
            "description TEXT,"+
            "assignment_doc_url TEXT,"+
            "due_date TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"study_material"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "subject_id TEXT,"+
            "subject_name TEXT,"+
            "title TEXT,"+
            "description TEXT,"+
            "file_name TEXT,"+
            "timestamp TEXT);");

        // This table has the same column list, in the same order, as teach_comp_syllabus, so one
        // row mapper can read either table by index or by name.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"teach_syllabus"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "chap_id TEXT,"+
            "plan_date TEXT,"+
            "chapter TEXT,"+
            "title TEXT,"+
            "book_name TEXT,"+
            "status TEXT," +
            "comment TEXT,"+
            "teacher_id TEXT," +
            "teacher_name TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"alerts"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "id TEXT,"+
            "alert_on TEXT,"+
            "user_type TEXT,"+
            "alert_to TEXT,"+
            "alert_about TEXT,"+
            "alert_msg TEXT,"+
            "alert_sent TEXT,"+
            "status TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"teach_comp_syllabus"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "chap_id TEXT,"+
            "plan_date TEXT,"+
            "chapter TEXT,"+
            "title TEXT,"+
            "book_name TEXT,"+
            "status TEXT," +
            "comment TEXT,"+
            "teacher_id TEXT," +
            "teacher_name TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"academic_syllabus"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "academic_syllabus_id INTEGER,"+
            "title TEXT,"+
            "description TEXT,"+
            "subject_id TEXT,"+
            "file_name TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"settings"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "school_name TEXT,"+
            "system_title TEXT,"+
            "address TEXT,"+
            "chat_time TEXT);");

        // Post_On is a text timestamp, so ordering messages by it compares strings. That follows
        // time order only when every value uses the same fixed-width format.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"ChatList"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Chat_Id INTEGER,"+
            "PostBy_Id TEXT,"+
            "PostBy_Name TEXT,"+
            "Message TEXT,"+
            "PostTo_Id TEXT,"+
            "PostTo_Name TEXT,"+
            "Post_Type TEXT,"+
            "Post_Url TEXT,"+
            "read_status TEXT,"+
            "Post_On TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"exams"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "exam_id TEXT,"+
            "semester_id TEXT,"+
            "title TEXT,"+
            "from_date TEXT,"+
            "to_date TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"semester"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "semester_id TEXT,"+
            "academic_year_id TEXT,"+
            "semester TEXT,"+
            "start_date TEXT,"+
            "end_date TEXT);");

        // mark_from and mark_upto are INTEGER, so a band test such as mark_from <= 85 AND
        // mark_upto >= 85 compares numbers: a band of 80 to 89 matches 85. As TEXT, '9' would
        // compare greater than '85'.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"Grade"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "grade_id TEXT,"+
            "grade_point TEXT,"+
            "mark_from INTEGER,"+
            "mark_upto INTEGER);");

        // mark_obtained and mark_total are TEXT, unlike Grade's INTEGER bounds. Arithmetic on them
        // has to parse both strings first: '45' out of '50' gives 90 percent.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"marksreporting"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "mark_id TEXT,"+
            "student_id TEXT,"+
            "subject_id TEXT,"+
            "class_id TEXT,"+
            "section_id TEXT,"+
            "exam_id TEXT,"+
            "mark_obtained TEXT,"+
            "mark_total TEXT," +
            "comment TEXT," +
            "subject_name TEXT," +
            "exam_name TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"AllContacts"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Teacher_Id TEXT,"+
            "Teacher_Name TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"AdminContacts"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Admin_Id TEXT,"+
            "Admin_Name TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"updates"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Update_Id INTEGER,"+
            "Todays_Update TEXT,"+
            "Date TEXT,"+
            "Class_Id TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"Noticeboard"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "notice_id TEXT,"+
            "notice_title TEXT,"+
            "notice TEXT,"+
            "reciever TEXT," +
            "create_timestamp TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"pendingFees"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "pending_id TEXT,"+
            "fees_term TEXT,"+
            "fees_amount TEXT,"+
            "reject_reason TEXT,"+
            "action_status TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"paidFees"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "fees_term TEXT,"+
            "total_fees_amount TEXT,"+
            "paid_on TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"unReadCount"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "message_thread_code TEXT,"+
            "read_status TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"transport"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "name TEXT,"+
            "mobile TEXT,"+
            "photo TEXT,"+
            "route_name TEXT,"+
            "chassis_number TEXT," +
            "plate_number TEXT,"+
            "bus_from TEXT,"+
            "bus_to TEXT);");

        // This table has the same columns, in the same order, as BusMonthlyAttendance. Both store
        // att_month beside att_date, so a month filter can match att_month directly instead of
        // parsing the date text.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"BusTodayAttendance"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "att_id TEXT,"+
            "att_date TEXT,"+
            "att_month TEXT,"+
            "trip_type TEXT,"+
            "student_id TEXT,"+
            "student_name TEXT,"+
            "in_status TEXT,"+
            "out_status TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"StudentDetails"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "student_id TEXT,"+
            "name TEXT,"+
            "blood_group TEXT,"+
            "Student_Iqama_ID TEXT,"+
            "class_name TEXT,"+
            "section_name TEXT,"+
            "roll_number TEXT," +
            "door_number TEXT," +
            "Street_Name TEXT," +
            "Area TEXT," +
            "Landmark TEXT," +
            "pincode TEXT," +
            "Document_Status TEXT," +
            "Admission_Status TEXT," +
            "photo TEXT," +
            "Father_Primary_Mobile TEXT," +
            "Father_Secondary_Mobile TEXT," +
            "Mother_Primary_Mobile TEXT," +
            "Mother_Secondary_Mobile TEXT," +
            "father_name TEXT," +
            "mother_name TEXT," +
            "child_count TEXT," +
            "attendance_percentage TEXT," +
            "fees_status TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"BusMonthlyAttendance"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "att_id TEXT,"+
            "att_date TEXT,"+
            "att_month TEXT,"+
            "trip_type TEXT,"+
            "student_id TEXT,"+
            "student_name TEXT,"+
            "in_status TEXT,"+
            "out_status TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"MarksObtained"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "mark_id TEXT,"+
            "subject_id TEXT,"+
            "exam_id TEXT,"+
            "mark_obtained TEXT,"+
            "mark_total TEXT,"+
            "subject_name TEXT);");


        // alertCheck and statusCheck have identical TEXT columns. They are still two tables, so a
        // row written to one is never returned by a query on the other.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"alertCheck"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "type TEXT,"+
            "status TEXT,"+
            "date TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"statusCheck"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "type TEXT,"+
            "status TEXT,"+
            "date TEXT);");

        // Language Selection
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"language"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "selected_language TEXT,"+
            "val TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"leave_status"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "leave_id TEXT,"+
            "no_of_days TEXT,"+
            "reason TEXT,"+
            "status TEXT,"+
            "from_date TEXT,"+
            "to_date TEXT,"+
            "reject_reason TEXT,"+
            "applied_on TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"vacations"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "vacation_id TEXT,"+
            "title TEXT,"+
            "from_date TEXT,"+
            "to_date TEXT,"+
            "status TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"exam_dates"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "exam_id TEXT,"+
            "title TEXT,"+
            "from_date TEXT,"+
            "to_date TEXT,"+
            "status TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"TodayAbsentees"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "student_id TEXT,"+
            "student_name TEXT,"+
            "photo TEXT,"+
            "class_name TEXT,"+
            "section_name TEXT,"+
            "comment_by_parent TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"NoticeParent"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "notice_id TEXT,"+
            "notice_number TEXT,"+
            "notice TEXT,"+
            "added_on TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"NoticeParentHistory"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "notice_id TEXT,"+
            "notice_number TEXT,"+
            "notice TEXT,"+
            "added_on TEXT,"+
            "receiver_id TEXT,"+
            "seen_status TEXT,"+
            "remarks TEXT);");

        // EvaluationStudent and CoEvaluationStudent have identical column lists, as do
        // EvaluationStdValue and CoEvaluationStdValue. None of them has a unique constraint, so
        // inserting twice for the same student_id and topic_id leaves two rows.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"EvaluationStudent"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "id TEXT,"+
            "student_id TEXT,"+
            "class_id TEXT,"+
            "section_id TEXT,"+
            "subject_id TEXT,"+
            "comment TEXT,"+
            "approve_status TEXT," +
            "approved_by TEXT," +
            "year TEXT," +
            "added_on TEXT," +
            "added_by TEXT," +
            "updated_on TEXT," +
            "student_name TEXT," +
            "class_name TEXT," +
            "section_name TEXT," +
            "photo TEXT," +
            "month TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"EvaluationStdValue"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "id TEXT,"+
            "student_id TEXT,"+
            "topic_id TEXT,"+
            "topic TEXT,"+
            "section_id TEXT,"+
            "student_name TEXT,"+
            "class_id TEXT,"+
            "rating TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"CoEvaluationStudent"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "id TEXT,"+
            "student_id TEXT,"+
            "class_id TEXT,"+
            "section_id TEXT,"+
            "subject_id TEXT,"+
            "comment TEXT,"+
            "approve_status TEXT," +
            "approved_by TEXT," +
            "year TEXT," +
            "added_on TEXT," +
            "added_by TEXT," +
            "updated_on TEXT," +
            "student_name TEXT," +
            "class_name TEXT," +
            "section_name TEXT," +
            "photo TEXT," +
            "month TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"CoEvaluationStdValue"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "id TEXT,"+
            "student_id TEXT,"+
            "topic_id TEXT,"+
            "topic TEXT,"+
            "section_id TEXT,"+
            "student_name TEXT,"+
            "class_id TEXT,"+
            "rating TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"MonthlyStudentEval"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "id TEXT,"+
            "month TEXT,"+
            "evaluation TEXT,"+
            "comment TEXT,"+
            "student_name TEXT,"+
            "class_name TEXT,"+
            "section_name TEXT,"+
            "photo TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"videos"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "help_id TEXT,"+
            "title TEXT,"+
            "video_link TEXT," +
            "language TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"areaList"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "area_id TEXT,"+
            "area_name TEXT);");

        // numeric_order and stop_number are TEXT, so ORDER BY numeric_order puts '10' before '2'.
        // Numeric stop order needs CAST(numeric_order AS INTEGER) or parsing in Java.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"busStatus"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "stop_name TEXT,"+
            "stope_time TEXT,"+
            "numeric_order TEXT," +
            "assigned_id TEXT," +
            "assigned_type TEXT,"+
            "in_status TEXT,"+
            "out_status TEXT,"+
            "stop_number TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"all_dates"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "date TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"tp_dates"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "date TEXT,"+
            "status TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"teach_plan"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "progress_id TEXT,"+
            "subject_id TEXT,"+
            "teacher_id TEXT,"+
            "plan_id TEXT,"+
            "plan_data TEXT,"+
            "page_no TEXT,"+
            "date TEXT,"+
            "status TEXT,"+
            "remarks TEXT,"+
            "subject_name TEXT," +
            "class_routine_id TEXT," +
            "class_id TEXT," +
            "section_id TEXT," +
            "start_time TEXT," +
            "end_time TEXT," +
            "teacher_name TEXT," +
            "class_name TEXT," +
            "section_name TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"tp_json_keys"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "key_name TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"markAbsent"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "date TEXT,"+
            "student_id TEXT,"+
            "student_name TEXT);");

        // order_number is TEXT, so with values 1 to 12, ORDER BY order_number yields 1, 10, 11,
        // 12, 2 and so on.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+"moduleList"+"(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "id TEXT,"+
            "name TEXT,"+
            "module_name TEXT," +
            "belongs_to TEXT," +
            "order_number TEXT);");

        // This table and the next three use plain CREATE TABLE, which throws if the table already
        // exists. They succeed because onCreate only meets them on an empty file or after
        // dropAllTables has removed them. Excluding any of these four from dropAllTables would
        // make onUpgrade throw here and roll back.
        sqLiteDatabase.execSQL("CREATE TABLE child_list(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "student_id TEXT," +
            "name TEXT," +
            "class_id TEXT," +
            "class_name TEXT," +
            "section_name TEXT," +
            "section_id TEXT," +
            "pickup_by TEXT," +
            "driver_id TEXT," +
            "branch_id TEXT," +
            "school_id TEXT," +
            "student_photo TEXT," +
            "gate_name TEXT," +
            "gate_number TEXT," +
            "belongs_to TEXT," +
            "start_time TEXT," +
            "end_time TEXT," +
            "student_status TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE schools(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "school_id TEXT," +
            "school_name TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE qrAuth(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "auth_code TEXT," +
            "user_type TEXT," +
            "school_id TEXT," +
            "parent_id TEXT);");

        // latitude, longitude and fence_radius are TEXT and must be parsed before a fence check.
        // Compared in SQL as text, '150' sorts below '90'.
        sqLiteDatabase.execSQL("CREATE TABLE branchLocations(_id " +
            "INTEGER PRIMARY KEY AUTOINCREMENT," +
            "student_id TEXT," +
            "name TEXT," +
            "branch_id TEXT," +
            "branch_name TEXT," +
            "fence_radius TEXT," +
            "start_time TEXT," +
            "end_time TEXT," +
            "latitude TEXT," +
            "longitude TEXT" +
            ");");
    }

    /**
     * oldVersion and newVersion are not read, so any upgrade takes the same path, whether from 1
     * straight to 4 or from 3 to 4. Every dropped table loses all of its rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // On database upgrade, drop the non-persistent tables and recreate the schema
        dropAllTables(db);
        // This must follow the drop. Otherwise the four tables created with plain CREATE TABLE
        // would still exist and their statements would throw.
        onCreate(db);
    }

    /**
     * Drops every table in the database except sqlite_sequence, gcmMsg and user.
     */
    private void dropAllTables(SQLiteDatabase db) {
        // Only rows with type='table' are listed, so indexes, views and triggers are not dropped
        // here; onCreate creates none of them. The result includes sqlite_sequence, which holds
        // the AUTOINCREMENT counters and which SQLite refuses to drop, so it has to be skipped
        // below.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        // Names are collected first and dropped afterwards, so no DROP runs while the cursor is
        // still stepping through sqlite_master, the very table those drops change.
        List<String> tablesToDrop = new ArrayList<>();
        
        while (cursor.moveToNext()) {
            String tableName = cursor.getString(0);
            tablesToDrop.add(tableName);
        }
        
        for (String tableName : tablesToDrop) {
            // Skip sqlite system tables and our internal tables that should persist
            if (!tableName.equals("sqlite_sequence") && !tableName.equals("gcmMsg") && !tableName.equals("user")) {
                db.execSQL("DROP TABLE IF EXISTS " + tableName);
            }
        }
        cursor.close();
    }
}
