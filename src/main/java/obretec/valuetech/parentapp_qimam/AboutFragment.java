/*
 * Builds the About screen: four collapsible sections (vision, mission, values, contact), each with
 * a tappable header row, a plus/minus icon and a body that starts hidden. onCreateView inflates
 * the layout, styles the headers and bodies, fills the body texts and attaches one click listener
 * per header that flips that section's Boolean flag. It also updates the shared header and buttons
 * held as static members of MainMenu. onResume then takes over the hardware back key so that going
 * back always returns to HomeFragment rather than popping the back stack.
 */
package obretec.valuetech.parentapp_qimam;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class AboutFragment extends Fragment {

    /**
     * Header rows; each gets a click listener that toggles its own section.
     */
    LinearLayout llVision,llMission,llValues,llContact;
    /**
     * Section bodies whose text is set in code rather than in the layout.
     */
    TextView jtvVision,jtvMision,jtvValues,jtvContact;
    TextView lblVision,lblMision,lblValues,lblContact;
    /**
     * Per-section icons, switched to new_minus when the section opens and new_plus when it closes.
     */
    ImageView imgVision,imgMission,imgValues,imgContact;
    /**
     * The contact section's toggle hides and shows this layout, not jtvContact itself.
     */
    RelativeLayout relativeLayout;
    /**
     * Open/closed state of each section; all start false to match the bodies hidden at the end of
     * onCreateView.
     */
    Boolean vision=false,mission=false,values=false,contact=false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_fragment, container, false);


        lblVision=view.findViewById(R.id.lblVisionHeader);
        lblMision=view.findViewById(R.id.lblMisionHeader);
        lblValues=view.findViewById(R.id.lblValuesHeader);
        lblContact=view.findViewById(R.id.lblContactHeader);
        jtvVision=view.findViewById(R.id.lblVision);
        jtvMision=view.findViewById(R.id.lblMision);
        jtvValues=view.findViewById(R.id.lblValues);
        jtvContact=view.findViewById(R.id.lblContact);
        llVision=view.findViewById(R.id.llVisionHeader);
        llMission=view.findViewById(R.id.llMissionHeader);
        llValues=view.findViewById(R.id.llValuesHeader);
        llContact=view.findViewById(R.id.llContactHeader);
        imgVision=view.findViewById(R.id.imgVisionHeader);
        imgMission=view.findViewById(R.id.imgMissionHeader);
        imgValues=view.findViewById(R.id.imgValuesHeader);
        imgContact=view.findViewById(R.id.imgContactHeader);
        relativeLayout=view.findViewById(R.id.relativeLayout);

        // Both typefaces load the same bold asset; normaltTypeface is used for the headers and tf
        // for the bodies.
        Typeface normaltTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Product Sans Bold.ttf");
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Product Sans Bold.ttf");

        // MainMenu's header label and buttons are static, so these calls change the host screen's
        // chrome while this fragment is shown.
        MainMenu.changeHeader(getResources().getString(R.string.about_us));
        MainMenu.lblMainHeader.setGravity(Gravity.CENTER);
        MainMenu.backBtn.setVisibility(View.VISIBLE);
        MainMenu.menuBtn.setVisibility(View.GONE);

        lblVision.setTypeface(normaltTypeface);
        // The single-argument setTextSize uses sp, so headers are 20sp against the bodies'
        // explicit 15sp.
        lblVision.setTextSize(20);

        lblMision.setTypeface(normaltTypeface);
        lblMision.setTextSize(20);

        lblValues.setTypeface(normaltTypeface);
        lblValues.setTextSize(20);

        lblContact.setTypeface(normaltTypeface);
        lblContact.setTextSize(20);


        jtvVision.setGravity(Gravity.LEFT);
        jtvVision.setTextColor(Color.BLACK);
        jtvVision.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        jtvVision.setTypeface(tf);
        jtvVision.setText("Create a value based learning environment which allows the student to gain an education that enhances his spiritual, intellectual, imaginative, physical, scientific and linguistic growth and motivates him towards goodness and the attainment  of excellence. Help instill the  realization in the student  of complete submission  to Allah on the level of  the individual, the  community and  humanity at large.");
        // Padding values are raw pixels, not dp, so the visible spacing varies with screen
        // density.
        jtvVision.setPadding(10, 10, 10, 10);

        jtvMision.setGravity(Gravity.LEFT);
        jtvMision.setTextColor(Color.BLACK);
        jtvMision.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        jtvMision.setTypeface(tf);
        jtvMision.setText("Build the younger generation to not only guide the community to the right path but lead the world");
        jtvMision.setPadding(10, 10, 10, 10);

        jtvValues.setGravity(Gravity.LEFT);
        jtvValues.setTextColor(Color.BLACK);
        jtvValues.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        jtvValues.setTypeface(tf);
        jtvValues.setText("Qur'aan and Sunnah ");
        jtvValues.setPadding(10, 10, 10, 10);

        jtvContact.setGravity(Gravity.LEFT);
        jtvContact.setTextColor(Color.BLACK);
        jtvContact.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        jtvContact.setTypeface(tf);
        jtvContact.setText("Address:\nExample School, \n" +
                "Sample District \n" +
                "Near Example Landmark\n" +
                "Example City\n" +
                "\n" +
                "Email : info@school.example\n" +
                "Phone No.:\n" +
                "+000-000000000\n" +
                "+000-00-0000000");
        jtvContact.setPadding(10, 10, 10, 10);

        // The three text sections and the contact container start hidden, so all four sections
        // open collapsed and the first tap on any header opens it.
        jtvVision.setVisibility(View.GONE);
        jtvMision.setVisibility(View.GONE);
        jtvValues.setVisibility(View.GONE);
        relativeLayout.setVisibility(View.GONE);

        // Example: the first tap sees vision false, shows the body, sets the minus icon and sets
        // vision true; the second tap reverses each step. The other three listeners follow the
        // same pattern with their own flag.
        llVision.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(vision){
                    jtvVision.setVisibility(View.GONE);
                    imgVision.setImageResource(R.mipmap.new_plus);
                    vision=false;
                }
                else{
                    jtvVision.setVisibility(View.VISIBLE);
                    imgVision.setImageResource(R.mipmap.new_minus);
                    vision=true;
                }
            }
        });

        llMission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mission){
                    jtvMision.setVisibility(View.GONE);
                    imgMission.setImageResource(R.mipmap.new_plus);
                    mission=false;
                }
                else{
                    jtvMision.setVisibility(View.VISIBLE);
                    imgMission.setImageResource(R.mipmap.new_minus);
                    mission=true;
                }
            }
        });

        llValues.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(values){
                    jtvValues.setVisibility(View.GONE);
                    imgValues.setImageResource(R.mipmap.new_plus);
                    values=false;
                }
                else{
                    jtvValues.setVisibility(View.VISIBLE);
                    imgValues.setImageResource(R.mipmap.new_minus);
                    values=true;
                }
            }
        });

        // Unlike the others, this toggles relativeLayout, so everything inside that container
        // opens and closes with the contact header.
        llContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(contact){
                    relativeLayout.setVisibility(View.GONE);
                    imgContact.setImageResource(R.mipmap.new_plus);
                    contact=false;
                }
                else{
                    relativeLayout.setVisibility(View.VISIBLE);
                    imgContact.setImageResource(R.mipmap.new_minus);
                    contact=true;
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // getView is non-null here because onCreateView always returns an inflated view.
        View view = getView();
        // The root view must be focusable in touch mode and hold focus, or it would not receive
        // the back key events handled below.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the back key's ACTION_UP is consumed; the down event and all other keys
                // return false and pass on to normal handling.
                if( keyCode == KeyEvent.KEYCODE_BACK ) {
                    if (event.getAction() == KeyEvent.ACTION_UP){
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
                        // The replace is committed without addToBackStack, so it brings up a new
                        // HomeFragment with a slide animation instead of returning to a saved
                        // back-stack entry.
                        transaction.replace(R.id.activity_main_content_fragment, new HomeFragment());
                        transaction.commit();
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
