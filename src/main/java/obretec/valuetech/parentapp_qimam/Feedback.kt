/*
 * Hosts the feedback screen: it inflates the activity layout, places a new FeedbackFragment in the
 * feedback_content_fragment container through an animated transaction, and closes from the back
 * image button or the system back key.
 */
package obretec.valuetech.parentapp_qimam

import android.os.Bundle
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity

class Feedback : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)


        // Create and configure the fragment transaction
        val fragmentTransaction = supportFragmentManager.beginTransaction().apply {
            // setCustomAnimations takes the enter animation first, so slide_out_right plays on
            // entry and slide_in_left on exit.
            setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left)
            replace(R.id.feedback_content_fragment, FeedbackFragment())
        }
        fragmentTransaction.commit()

        // Set up the back button listener
        findViewById<ImageButton>(R.id.imgBackInFeedback).apply {
            setOnClickListener {
                finish()
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

}
