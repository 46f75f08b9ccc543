/*
 * Runs a five-page sign-in and sign-up wizard in one ViewPager whose pages are views already in
 * the activity layout. Swiping is blocked, so page buttons, the top back and continue bar and the
 * back key move between pages through setCurrentItem. onPageSelected records the page in the
 * static mCurrentPagePosition, which the continue handler, the focus listener and onBackPressed
 * switch on. Sign-up runs the email page check, then the username page check, then registerUser,
 * which signs the new account in through loginUser; a successful sign-in opens
 * PhoneVerificationActivity. A country list parsed from a JSON asset backs the dial-code chooser
 * on the verification page, and a date-picker fragment fills the birthday field.
 */
package com.cyvaren.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.parse.ParseException;
import com.cyvaren.android.Interfaces;
import com.cyvaren.android.PhoneVerificationActivity;
import com.cyvaren.android.R;
import com.cyvaren.android.data.UserService;
import com.cyvaren.android.entities.Country;
import com.cyvaren.android.entities.CyvarenUser;
import com.cyvaren.android.entities.UserStatus;
import com.cyvaren.android.extendtions.CyvarenActivity;
import com.cyvaren.android.utils.L;
import com.cyvaren.android.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SignUpActivityWithPhone_Old extends CyvarenActivity
{
    ViewPager pager;
    /**
     * Page positions, as WizardPagerAdapter.instantiateItem maps them. The sign-up email page is
     * 2 and the username page is 3, whatever the declaration order. changeActionBar,
     * onBackPressed and the continue button all switch on these values.
     */
    final int PAGE_LOGIN = 0;
    final int PAGE_MAIN = 1;
    final int PAGE_SIGNUP_USERNAME = 3;
    final int PAGE_SIGNUP_EMAIL = 2;
    final int PAGE_PHONEVERFICATION = 4;

    /**
     * Password length bounds, inclusive: checkFieldsSignUpEmail accepts 6 to 12 characters, while
     * checkFieldsSignin checks only the minimum.
     */
    final int Max_Chars_Password = 12;
    final int Min_Chars_Password = 6;
    /**
     * User name length bounds, inclusive, used by checkFieldsSignUpUserName; sign-in uses only the
     * minimum of 1, which just rejects an empty field.
     */
    final int Max_Chars_UserName = 12;
    final int Min_Chars_UserName = 1;
    final String TAG_LOGIN = "Login";
    final String TAG_SIGNUP = "Sign up";

    /**
     * Serves as both the adapter's page count and the offscreen page limit; with a limit of 5, all
     * pages stay attached at once.
     */
    final int numberOfScreens = 5;

    private ImageButton mBackButton;
    private ImageButton mContinueButton;

    /**
     * Static, so one value is shared by every instance of this activity. It starts at 1, which is
     * PAGE_MAIN, and onPageSelected updates it; the continue button, the birthday focus check and
     * onBackPressed read it.
     */
    static int mCurrentPagePosition = 1;
    Context mContext;

    EditText mUserNameSignUpEt; // user name in de signUp
    EditText mFirstNameSignUpEt;// first name edit text
    EditText mLastNameSignUpEt; // last name edit text
    EditText mEmailEt;

    EditText mPasswordEt;
    EditText mPhoneNumberEt;
    EditText mPhoneVeriCode;

    EditText mSignInEmailEt;
    Button mRegisterPhoneVerifications;
    EditText mSignInPasswordEt;
    EditText mBirthDateEt;
    /**
     * Focus sink: moving focus here makes the field on the page just left lose focus, which hides
     * its bullet through the focus listener.
     */
    EditText dummy;
    TextView mSignInforgetPassword;

    DialogFragment dateFragment;
    /**
     * Stays null until a date is picked in DatePickerFragment; checkFieldsSignUpEmail rejects
     * null.
     */
    Date mBirthday = null;
    /**
     * Pattern for android.text.format.DateFormat.format: two-digit day, full month name and
     * four-digit year, with a literal " , " between month and year.
     */
    private final String DATE_FORMAT = "dd MMMM , yyyy";

    private ImageView mProfilePicImageView;

    //verification-------------------------------
    private EditText mVerificationCountryNameEt;
    /**
     * Parsed from the countryCodes.json asset in file order; stays null if reading the asset
     * throws.
     */
    private ArrayList<Country> mCountries;
    /**
     * Set from Utils.getUserCountry at start and replaced by a pick in the chooser dialog; its
     * dial code is shown in mCountryCode.
     */
    protected Country mSelectedCountry;
    private TextView mCountryCode;

    String mEmail;
    String mPassword;
    String mUserName;
    String mFirstName;
    String mLastName;
    String mPhoneNumber;
    String mSignInPassword;
    String mUserNameOrEmail;

    /**
     * Matched against the whole string. The domain is two or more dot-separated labels of
     * letters, digits and '-'.
     */
    String emailPattern = "[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+";
    /**
     * Letters and digits only, matched against the whole string; also used for user names, so
     * neither may contain spaces, dots or underscores.
     */
    String passwordPattern = "[a-zA-Z0-9]+";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        // initializeViews must run first: it assigns the pager, mContext and the country views
        // that the next two lines use.
        initializeViews();
        // Unlike the jump to the username page in initializeViews, this move runs after the page
        // listener is registered, so mCurrentPagePosition and the action bar end up matching the
        // main page.
        pager.setCurrentItem(PAGE_MAIN, true);
        initializeCountriesArray();
    }


    /**
     * Called from the focus listener when the birthday field gains focus on the email page; each
     * call creates and shows a new fragment.
     */
    public void showDatePickerDialog()
    {
        dateFragment = new DatePickerFragment();
        dateFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Static, so the framework can recreate it; it writes mBirthday and the views of the activity
     * it is attached to.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
    {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Default to three years before the current date
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year - 3, month, day);
        }

        /**
         * DatePicker months are zero-based, as Calendar months are, so month is passed across
         * unchanged; the hour and minute stay those of the current time.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day)
        {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);
            // The cast holds because showDatePickerDialog in this activity is the only place that
            // shows this fragment.
            SignUpActivityWithPhone_Old activity = (SignUpActivityWithPhone_Old) getActivity();
            activity.mBirthday = cal.getTime();
            CharSequence s = DateFormat.format(activity.DATE_FORMAT, activity.mBirthday);

            activity.mBirthDateEt.setText(s);
            activity.findViewById(R.id.sign_up_email_birthday_text_bullet).setVisibility(View.INVISIBLE);
            // Taking focus away from the birthday field means a later tap on it gains focus again
            // and reopens the picker through the focus listener.
            activity.dummy.requestFocus();
        }
    }

    /**
     * Wires every page's views and listeners; mContext and dummy are set first because the
     * listeners below use them.
     */
    private void initializeViews()
    {

        mContext = this;

        dummy = (EditText) findViewById(R.id.sign_up_activity_dummy_focus);
        setTopNavigation();

        WizardPagerAdapter adapter = new WizardPagerAdapter();

        pager = (ViewPager) findViewById(R.id.pager);

        pager.setOffscreenPageLimit(numberOfScreens); // amount of screens in  pager
        pager.setAdapter(adapter);
        // This runs before the page listener exists, so the jump does not change
        // mCurrentPagePosition; onCreate then moves to the main page.
        pager.setCurrentItem(PAGE_SIGNUP_USERNAME);
        changeActionBar(PAGE_MAIN);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {

            @Override
            public void onPageSelected(int position)
            {
                // Each page change hides the keyboard and parks focus on dummy, so the previous
                // page's field loses focus and its bullet hides.
                Utils.hideSoftKeyboard((Activity) mContext);
                mCurrentPagePosition = position;
                dummy.requestFocus();
                changeActionBar(position);

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });


        pager.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Consuming every touch stops swiping, so only setCurrentItem calls from buttons
                // and the back key change the page.
                return true;
            }
        });


        // One listener for all clickable views, dispatched on the view id.
        View.OnClickListener clickListener = new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                switch (v.getId())
                {
                    case R.id.verification_country:
                    {
                        showCountryCodeChooser();
                        break;
                    }
                    case R.id.verification_send:
                    {
                        // The code field appears only for a number that passes
                        // checkFieldsSignUpPhoneNumber.
                        if (checkFieldsSignUpPhoneNumber())
                            mPhoneVeriCode.setVisibility(View.VISIBLE);
                        break;
                    }
                    case R.id.sign_in_forgot:
                    {
                        mUserNameOrEmail = mSignInEmailEt.getText().toString();
                        // Password recovery needs an email; a user name typed into the same field
                        // gets the recovery-invalid message instead.
                        if (mUserNameOrEmail.matches(emailPattern))
                        {
                            forgotPassword(mUserNameOrEmail);
                        }
                        else
                        {
                            Utils.showDialog(mContext, getString(R.string.message_recovery_invalid));
                        }
                        break;
                    }
                    case R.id.pager_main_signup:
                    {
                        pager.setCurrentItem(PAGE_SIGNUP_EMAIL, true);
                        break;
                    }
                    case R.id.pager_main_login:
                    {
                        pager.setCurrentItem(PAGE_LOGIN, true);
                        break;
                    }
                    case R.id.sign_in_iv:
                    {
                        // Passing false means the password is checked too; the check also copies
                        // both fields into mUserNameOrEmail and mSignInPassword, which loginUser
                        // sends.
                        if (checkFieldsSignin(false))
                        {
                            loginUser();
                        }
                        break;
                    }
                    case R.id.sign_up_username_profile_pic_selector:
                        launchCamera();
                        break;
                    case R.id.verification_register:
                    {
                        // With no signed-in user the tap does nothing; otherwise a phone number
                        // and dial code are set on that user and the next screen opens.
                        CyvarenUser currentUser = (CyvarenUser) CyvarenUser.getCurrentUser();
                        if (currentUser != null)
                        {
                            String phoneNumber = "212121";
                            String dialCode = "13313";
                            currentUser.setPhoneNumber(phoneNumber, dialCode);
                            goToNextScreen();
                        }

                        break;
                    }
                }
            }
        };

        // Shows a field's bullet while the field has focus and hides it afterwards; dotId stays 0
        // for unlisted ids, which leaves those views untouched.
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                int dotId = 0;

                switch (v.getId())
                {


                    case R.id.sign_in_email_et:
                    {

                        dotId = R.id.sign_in_email_et_bullet;
                        break;

                    }
                    case R.id.sign_in_password_et:
                    {
                        dotId = R.id.sign_in_password_et_bullet;
                        break;

                    }


                    case R.id.sign_up_email_et:
                    {
                        dotId = R.id.sign_up_email_et_bullet;
                        break;

                    }
                    case R.id.sign_up_email_pass_et:
                    {
                        dotId = R.id.sign_up_email_pass_et_bullet;
                        break;

                    }
                    case R.id.sign_up_email_birthday_text:
                    {
                        dotId = R.id.sign_up_email_birthday_text_bullet;
                        if (hasFocus)
                        {
                            // Focus can land on this field while another page is current, so the
                            // picker opens only when the email page is current.
                            if (mCurrentPagePosition == PAGE_SIGNUP_EMAIL)
                                showDatePickerDialog();
                        }
                        break;

                    }


                    case R.id.sign_up_username_username_et:
                    {
                        dotId = R.id.sign_up_username_username_et_bullet;
                        break;

                    }
                    case R.id.sign_up_username_first_et:
                    {
                        dotId = R.id.sign_up_username_first_et_bullet;
                        break;

                    }
                    case R.id.sign_up_username_second_et:
                    {
                        dotId = R.id.sign_up_username_second_et_bullet;
                        break;

                    }
                }


                if (dotId != 0)
                {
                    if (hasFocus)
                    {
                        findViewById(dotId).setVisibility(View.VISIBLE);

                    }
                    else
                    {
                        findViewById(dotId).setVisibility(View.INVISIBLE);
                    }
                }
            }
        };

        mSignInforgetPassword = (TextView) findViewById(R.id.sign_in_forgot);
        mSignInforgetPassword.setOnClickListener(clickListener);

        mSignInEmailEt = (EditText) findViewById(R.id.sign_in_email_et);
        mSignInEmailEt.setOnFocusChangeListener(focusListener);

        mSignInPasswordEt = (EditText) findViewById(R.id.sign_in_password_et);
        mSignInPasswordEt.setOnFocusChangeListener(focusListener);

        ImageView signIn = (ImageView) findViewById(R.id.sign_in_iv);
        signIn.setOnClickListener(clickListener);

        ImageView SignIn = (ImageView) findViewById(R.id.pager_main_login);
        SignIn.setOnClickListener(clickListener);

        ImageView signUp = (ImageView) findViewById(R.id.pager_main_signup);
        signUp.setOnClickListener(clickListener);

        // signUp first page fields
        mEmailEt = (EditText) findViewById(R.id.sign_up_email_et);
        mEmailEt.setOnFocusChangeListener(focusListener);

        mPasswordEt = (EditText) findViewById(R.id.sign_up_email_pass_et);
        mPasswordEt.setOnFocusChangeListener(focusListener);

        mBirthDateEt = (EditText) findViewById(R.id.sign_up_email_birthday_text);
        mBirthDateEt.setOnFocusChangeListener(focusListener);

        // signUp second page fields
        mUserNameSignUpEt = (EditText) findViewById(R.id.sign_up_username_username_et);
        mUserNameSignUpEt.setOnFocusChangeListener(focusListener);

        mFirstNameSignUpEt = (EditText) findViewById(R.id.sign_up_username_first_et);
        mFirstNameSignUpEt.setOnFocusChangeListener(focusListener);

        mLastNameSignUpEt = (EditText) findViewById(R.id.sign_up_username_second_et);
        mLastNameSignUpEt.setOnFocusChangeListener(focusListener);
        mLastNameSignUpEt.setOnClickListener(clickListener);

        mProfilePicImageView = (ImageView) findViewById(R.id.sign_up_username_profile_pic);

        RelativeLayout profilePicSelect = (RelativeLayout) findViewById(R.id.sign_up_username_profile_pic_selector);
        profilePicSelect.setOnClickListener(clickListener);

        // Verification fields
        mVerificationCountryNameEt = (EditText) findViewById(R.id.verification_country);
        mVerificationCountryNameEt.setOnClickListener(clickListener);

        mCountryCode = (TextView) findViewById(R.id.verification_country_code);

        mPhoneNumberEt = (EditText) findViewById(R.id.phone_number);
        Button send = (Button) findViewById(R.id.verification_send);
        send.setOnClickListener(clickListener);

        mRegisterPhoneVerifications = (Button) findViewById(R.id.verification_register);
        mRegisterPhoneVerifications.setOnClickListener(clickListener);
        mPhoneVeriCode = (EditText) findViewById(R.id.verification_code_et);
        // Re-evaluated on every edit, so deleting back to three characters hides the register
        // button again; at four or more characters, each edit also hides the keyboard.
        mPhoneVeriCode.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // When the code has at least 4 characters show the register button
                if (s.toString().length() > 3)
                {
                    mRegisterPhoneVerifications.setVisibility(View.VISIBLE);
                    Utils.hideSoftKeyboard((Activity) mContext);
                }
                else
                {
                    mRegisterPhoneVerifications.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        // Opens the next screen directly, with no field checks.
        ImageView goToMask = (ImageView) findViewById(R.id.goToMask);
        goToMask.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goToNextScreen();
            }
        });
    }


    /**
     * The request code is sent both as an intent extra and as the startActivityForResult code, so
     * onActivityResult can match the reply.
     */
    protected void launchCamera()
    {
        Intent cameraIntent = new Intent(this, CameraActivity.class);
        int requestCode = CameraActivity.REQUEST_CODE_PROFILE_PIC;
        cameraIntent.putExtra("requestCode", requestCode);

        startActivityForResult(cameraIntent, requestCode);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code, or a capture that did not return RESULT_OK, is ignored.
        if (requestCode == CameraActivity.REQUEST_CODE_PROFILE_PIC && resultCode == RESULT_OK)
        {


            // Get the image URI from the camera activity.
            Uri profilePicUri = data.getData();
            // Defaults to 0 when the camera result carries no orientation; the value is only
            // logged.
            int photoOrientation = data.getIntExtra("orientation", 0);

            L.i("got profile image uri: " + profilePicUri.toString() + ". photo orientation =" + photoOrientation);

            // Launch crop activity
            Intent cropImage = new Intent(this, ImageCroppingActivity.class);
            cropImage.setData(profilePicUri);
            // Started without requesting a result, so the crop outcome never comes back to
            // onActivityResult.
            startActivity(cropImage);
        }
    }

    /**
     * gets links to top nav bar and init them
     */
    private void setTopNavigation()
    {
        // changeActionBar below needs both buttons assigned, since it sets their visibility.
        mBackButton = (ImageButton) findViewById(R.id.activity_sign_up_back_btn);
        mContinueButton = (ImageButton) findViewById(R.id.activity_sign_up_continue_btn);
        changeActionBar(PAGE_MAIN);
        mContinueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Only the two sign-up pages act on continue. The email page advances after
                // checkFieldsSignUpEmail, and the username page registers after
                // checkFieldsSignUpUserName; on any other page the tap does nothing.
                switch (mCurrentPagePosition)
                {

                    case PAGE_SIGNUP_EMAIL:
                        if (checkFieldsSignUpEmail())
                        {
                            pager.setCurrentItem(PAGE_SIGNUP_USERNAME, true);
                        }
                        break;


                    case PAGE_SIGNUP_USERNAME:
                        if (checkFieldsSignUpUserName())
                        {
                            registerUser();
                        }
                        break;
                }
            }
        });

        mBackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reuses the hardware back key's page logic.
                onBackPressed();
            }
        });

    }

    /**
     * change action bar content (back and continue buttons) depending on current page position
     *
     * @param page - page id
     */
    protected void changeActionBar(int page)
    {
        // A value outside 0 to 4 leaves both buttons as they were.
        switch (page)
        {
            case PAGE_LOGIN:
                mBackButton.setVisibility(View.VISIBLE);
                mContinueButton.setVisibility(View.INVISIBLE);
                break;
            case PAGE_MAIN:
                mBackButton.setVisibility(View.INVISIBLE);
                mContinueButton.setVisibility(View.INVISIBLE);
                break;
            case PAGE_SIGNUP_EMAIL:
                mBackButton.setVisibility(View.VISIBLE);
                mContinueButton.setVisibility(View.VISIBLE);
                break;
            case PAGE_SIGNUP_USERNAME:
                mBackButton.setVisibility(View.VISIBLE);
                mContinueButton.setVisibility(View.VISIBLE);
                break;
            case PAGE_PHONEVERFICATION:
                mBackButton.setVisibility(View.VISIBLE);
                mContinueButton.setVisibility(View.VISIBLE);
                break;
        }

    }

    /**
     * insert country arrays form file to mCountries
     */
    private void initializeCountriesArray()
    {
        String json;
        try
        {
            InputStream is = mContext.getAssets().open("countryCodes.json");
            // available() is taken as the whole asset size, and one read fills the buffer before
            // the bytes are decoded as UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic List<Country> type, so Gson
            // builds Country objects rather than maps.
            Type countrylistType = new TypeToken<List<Country>>()
            {
            }.getType();
            mCountries = gson.fromJson(json, countrylistType);
            // Names are added in the same order as mCountries, so a row index in the chooser
            // dialog is also an index into mCountries.
            for (Country country : mCountries)
            {
                mCountriesNames.add(country.getName());
            }
            mSelectedCountry = Utils.getUserCountry(this, mCountries);
            // When Utils.getUserCountry returns null, the country and code fields keep their
            // layout contents.
            if (mSelectedCountry != null)
            {
                mVerificationCountryNameEt.setText(mSelectedCountry.getISOCode() + " - " + mSelectedCountry.getName());
                mCountryCode.setText(mSelectedCountry.getDialCode());
            }
        }
        catch (IOException ex)
        {
            // On a read failure the stack trace is printed, and mCountries and mCountriesNames
            // stay as they were.
            ex.printStackTrace();
        }
    }


    /**
     * Serves pages that already exist in the activity layout: instantiateItem finds them by id
     * instead of inflating them, and the offscreen limit keeps all five attached.
     */
    class WizardPagerAdapter extends PagerAdapter
    {

        @Override
        public Object instantiateItem(View collection, int position)
        {
            int resId = 0;
            switch (position)
            {
                case PAGE_LOGIN:
                    resId = R.id.page_sign_in;
                    break;
                case PAGE_MAIN:
                    resId = R.id.page_main;
                    break;

                case PAGE_SIGNUP_EMAIL:
                    resId = R.id.pager_sign_up_email;
                    break;

                case PAGE_SIGNUP_USERNAME:
                    resId = R.id.pager_sign_up_username;
                    break;
                case PAGE_PHONEVERFICATION:
                    resId = R.id.page_verification;
                    break;
            }
            // The page view already sits in the activity layout, so it is returned without being
            // added to collection; it serves as its own key, which isViewFromObject compares by
            // identity.
            return findViewById(resId);

        }

        @Override
        public int getCount()
        {
            // Must stay equal to the number of page constants.
            return numberOfScreens; // amount of pagers
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == ((View) object);
        }
    }

    protected void showCountryCodeChooser()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, mCountriesNames);
        // Item 1 starts checked whatever mSelectedCountry is; picking a row copies the mCountries
        // entry at the same index into mSelectedCountry and both verification fields.
        builder.setSingleChoiceItems(adapter, 1, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                mSelectedCountry = mCountries.get(which);
                mCountryCode.setText(mSelectedCountry.getDialCode());
                mVerificationCountryNameEt.setText(mSelectedCountry.getISOCode() + " - " + mSelectedCountry.getName());
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Display names that run parallel to mCountries and are filled in initializeCountriesArray;
     * the field initializer creates the list when the activity is constructed, before onCreate.
     */
    private ArrayList<String> mCountriesNames = new ArrayList<String>();

    /**
     * Sends mUserNameOrEmail and mSignInPassword, which must already be set by checkFieldsSignin
     * or registerUser; the progress bar stays up until the callback runs.
     */
    private void loginUser()
    {
        showProgressBar(true);
        UserService.signInUser(mContext, mUserNameOrEmail, mSignInPassword, new Interfaces.IuserReceived()
        {

            @Override
            public void onUserReceived(CyvarenUser user, ParseException e)
            {
                showProgressBar(false);
                // A non-null user opens the next screen; otherwise the exception's message is
                // shown.
                if (user != null)
                {
                    goToNextScreen();
                }
                else
                {
                    String error = e.getMessage();
                    Utils.showDialog(mContext, error);
                }

            }
        });
    }


    /**
     * check if all fields in sign up first page field are right
     */
    public boolean checkFieldsSignUpEmail()
    {

        // The checks run in order (email, then password, then birthday) and stop at the first
        // failure, which shows its own dialog.
        boolean valid = false;

        mEmail = mEmailEt.getText().toString();
        mPassword = mPasswordEt.getText().toString();
        if (!mEmail.matches(emailPattern))
        {
            Utils.showDialog(mContext, getString(R.string.message_email_invalid));
        }

        else
        {
            mPassword = mPasswordEt.getText().toString();
            // Password examples: "abc12" fails at 5 characters, "abcdef1234567" fails at 13, and
            // "abc 123" fails the pattern because of its space.
            if (!mPassword.matches(passwordPattern) || mPassword.length() < Min_Chars_Password || mPassword.length() > Max_Chars_Password)
            {
                Utils.showDialog(mContext, getString(R.string.message_password_invalid));
            }

            else if (mBirthday == null || !Utils.isSevenYearsOld(mBirthday))
            {
                // Also reached when no date was picked, since mBirthday is then null.
                Utils.showDialog(mContext, getString(R.string.message_birthday_invalid));
            }
            else
            {
                valid = true;
            }

        }

        return valid;
    }


    /**
     * checks if all fields in sign up second page field make sence and acceptable.
     *
     * @return - true if all fields <br> false otherwise
     */
    public boolean checkFieldsSignUpUserName()
    {

        // Starts true and is cleared by the first failing check; only that first failure shows a
        // dialog.
        boolean valid = true;

        mUserName = mUserNameSignUpEt.getEditableText().toString();
        mFirstName = mFirstNameSignUpEt.getEditableText().toString();
        mLastName = mLastNameSignUpEt.getEditableText().toString();

        // User names use passwordPattern, so they need 1 to 12 letters or digits; "ann_b" fails
        // because of its underscore.
        if (!(mUserName.matches(passwordPattern) && mUserName.length() >= Min_Chars_UserName && mUserName.length() <= Max_Chars_UserName))
        {
            Utils.showDialog(mContext, getString(R.string.message_user_name_invalid));
            valid = false;
        }
        else if (!(Utils.isContainsLettersOrEmpty(mFirstName) && Utils.isContainsLettersOrEmpty(mLastName)))
        {
            Utils.showDialog(mContext, getString(R.string.message_name_invalid));
            valid = false;
        }

        return valid;
    }

    /**
     * checks if all fields in sign up third page field make sence and acceptable.
     *
     * @return - true if all fields <br> false otherwise
     */
    private boolean checkFieldsSignUpPhoneNumber()
    {
        boolean valid = false;
        mPhoneNumber = mPhoneNumberEt.getEditableText().toString();
        // Digits only and at least five of them: "1234" fails and "12345" passes. No dial code is
        // read here.
        if (!mPhoneNumber.matches("[0-9]+") || mPhoneNumber.length() <= 4)
        {
            Utils.showDialog(mContext, getString(R.string.phone_num_invalid));
        }
        else
        {
            valid = true;
        }
        return valid;
    }

    /**
     * check if all fields in Sign In screen is acceptable and write good.
     *
     * @param checkWithoutPassword - if true - doesnt checks password fields in sign in.
     * @return true - if all essaptable<br>
     * false - otherwise
     */
    public boolean checkFieldsSignin(boolean checkWithoutPassword)
    {


        // These are the same views held in mSignInEmailEt and mSignInPasswordEt.
        EditText email = (EditText) findViewById(R.id.sign_in_email_et);
        EditText password = (EditText) findViewById(R.id.sign_in_password_et);
        boolean valid = false;

        mUserNameOrEmail = email.getEditableText().toString();
        mSignInPassword = password.getEditableText().toString();

        // Min_Chars_UserName is 1, so this only rejects an empty field; no email or name pattern
        // is applied for sign-in.
        if (mUserNameOrEmail.length() < Min_Chars_UserName)
        {
            Utils.showDialog(mContext, getString(R.string.message_user_name_and_email_invalid));
        }
        else if (mSignInPassword.length() < Min_Chars_Password && !checkWithoutPassword)
        {
            // Unless checkWithoutPassword is true, the password needs at least 6 characters here,
            // with no upper bound or pattern.
            Utils.showDialog(mContext, getString(R.string.message_password_invalid));
        }
        else
        {
            valid = true;
        }

        return valid;
    }

    /**
     * Uses mUserName, mFirstName and mLastName from checkFieldsSignUpUserName and mEmail,
     * mPassword and mBirthday from checkFieldsSignUpEmail; the continue button runs both checks in
     * that order before calling this.
     */
    private void registerUser()
    {
        showProgressBar(true);
        // New accounts start as MissingPhoneVerification; once registered, the user is signed in
        // with the same credentials, which goes on to phone verification.
        CyvarenUser user = new CyvarenUser(mUserName, mFirstName, mLastName, mPassword, mEmail,
                "", "", mBirthday, new UserStatus(UserStatus.UserStatusType.MissingPhoneVerification), null);

        UserService.registerUser(user, new Interfaces.IstringReceived()
        {
            @Override
            public void onStringReceived(String ack, String error)
            {
                showProgressBar(false);
                if (error == null)
                {
                    // Copying the new credentials into the sign-in fields lets loginUser sign the
                    // account in as if they had been typed on the login page.
                    mUserNameOrEmail = mUserName;
                    mSignInPassword = mPassword;
                    loginUser();
                }
                else
                {
                    Utils.showDialog(mContext, error);
                }
            }
        });
    }

    private void forgotPassword(String email)
    {
        showProgressBar(true);
        UserService.resetPassword(mContext, email, new Interfaces.IresultReceived()
        {

            @Override
            public void onResultReceived(boolean result, String error)
            {
                showProgressBar(false);
                if (result)
                {
                    Utils.showDialog(mContext, getString(R.string.message_forgot_instruction_sent));
                }
                else
                {
                    // A failure with no error message shows the same text as success.
                    if (error != null)
                    {
                        Utils.showDialog(mContext, error);
                    }
                    else
                    {
                        Utils.showDialog(mContext, getString(R.string.message_forgot_instruction_sent));
                    }

                }


            }
        });

    }

    /**
     * navigate to next screen after succsess sign in
     */
    public void goToNextScreen()
    {

        // This activity is not finished, so going back from the next screen returns here.
        Intent phoneVerification = new Intent(mContext, PhoneVerificationActivity.class);
        startActivity(phoneVerification);

    }

    @Override
    public void onBackPressed()
    {
        // Back walks the wizard in reverse: login and email return to main, username goes to
        // email, verification goes to username, and main closes the activity.
        switch (mCurrentPagePosition)
        {

            case PAGE_LOGIN:
            {
                pager.setCurrentItem(PAGE_MAIN, true);
                break;
            }
            case PAGE_MAIN:
            {
                this.finish();
                break;
            }

            case PAGE_SIGNUP_EMAIL:
            {
                pager.setCurrentItem(PAGE_MAIN, true);
                break;

            }
            case PAGE_SIGNUP_USERNAME:
            {
                pager.setCurrentItem(PAGE_SIGNUP_EMAIL, true);


                break;
            }
            case PAGE_PHONEVERFICATION:
            {
                pager.setCurrentItem(PAGE_SIGNUP_USERNAME, true);

                break;
            }

        }
    }

}
