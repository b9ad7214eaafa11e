/*
 * Runs the user profile screen. It covers inline edits of name, email and mobile, a password
 * change, a shipping address list and editor, an avatar taken by camera or gallery and then
 * cropped, and a QR code of the customer's id and names. One activity swaps which layouts are
 * visible, and currentPage (0 to 4) records the shown page and drives the back button. Changes go
 * out through playeService calls, and while that field is null, retryHandler repeats them. Replies
 * come back as message ids in msgCallback, which reload customer and addresses from PlayeApp. The
 * avatar work passes the shared avatar.jpg file from request codes 5 and 6 into the crop (7), and
 * saveAction tells message 109 what kind of save has finished.
 */
package com.ralrevik.playe.userprofile;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralrevik.activity.CurrencyActivity;
import com.ralrevik.activity.MainPageActivity;
import com.ralrevik.customview.BirthdayPicker;
import com.ralrevik.customview.CircleImageView;
import com.ralrevik.customview.ImeLineLayout;
import com.ralrevik.customview.PickerDialog;
import com.ralrevik.customview.PickerView;
import com.ralrevik.customview.SmsVerifyDialog;
import com.ralrevik.permission.PermissionCallback;
import com.ralrevik.permission.PermissionManager;
import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.DateHelper;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.playe.R;
import com.ralrevik.playe.analytics.AnalyticsTracker;
import com.ralrevik.region.Region;
import com.ralrevik.region.RegionActivity;
import com.ralrevik.storage.ExternalStorageFile;
import com.ralrevik.storage.PlayeDirectory;
import com.ralrevik.storage.SafeFileOutputFactory;
import com.ralrevik.transaction.CountryCodeAdapter;
import com.ralrevik.user.Address;
import com.ralrevik.user.InputValidator;
import com.ralrevik.user.UserProfile2;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.elvalia.crop.CropImage;
import com.elvalia.mechat.CommonUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every clickable view uses this class as its listener, so all taps go through one onClick switch.
 * The picker interface lets the profile phone-code picker report its choice back through
 * onItemSelected2.
 */
public class UserProfile extends BaseFrameActivity implements OnClickListener, PickerView.OnItemSelectListener2{

    private LinearLayout        basicProfileLayout;
    private TextView            profileNameText;
    private TextView            firstNameText;
    private TextView            lastNameText;
    private TextView            emailText;
    private TextView            birthText;
    private TextView            mobileText;
    private EditText            firstNameEdit;
    private EditText            lastNameEdit;
    private EditText            emailEdit;
    private EditText            mobileEdit;
    private ImageView           firstNameEditIcon;
    private ImageView           firstNameDoneIcon;
    private ImageView           lastNameEditIcon;
    private ImageView           lastNameDoneIcon;
    private ImageView           emailEditIcon;
    private ImageView           emailDoneIcon;
    private ImageView           mobileEditIcon;
    private ImageView           mobileDoneIcon;
    /**
     * Each flag is true while its inline editor is open. Only the matching edit icon sets it and
     * only its own done icon clears it; commitPendingEdits leaves the flags as they are.
     */
    private boolean             editingFirstName;
    private boolean             editingLastName;
    private boolean             editingEmail;
    private boolean             editingMobile;
    private LinearLayout        editCustomerLayout;


    private LinearLayout        changePwdLayout;
    private EditText            curPwdEdit;
    private EditText            newPwdEdit;
    private EditText            confirmPwdEdit;

    private ImeLineLayout       addrLayout;
    private AddressSwipeListView addressList;
    private EditText            addrFirstNameEdit;
    private EditText            addrLastNameEdit;
    private EditText            addrLine1Edit;
    private EditText            addrMobileEdit;
    private EditText            addrCityEdit;
    private EditText            addrPostCodeEdit;
    private TextView            countryText;
    private CheckBox            defaultAddrCheck;


    private ImageView           avatarImage;
    private LinearLayout        avatarChangeLayout;
    private CircleImageView     avatarView;
    private TextView            photoText;
    private TextView            galleryText;
    private TextView            defaultAvatarText;
    private Button              avatarSaveButton;

    private AddressAdapter      addressAdapter;
    /**
     * The profile shown and edited here. It is loaded in onCreate and replaced on message 103, and
     * edits are written into it before submitProfile sends it.
     */
    private UserProfile2         customer;
    /**
     * Cached address list. Null means the next showAddressList or address-info save reloads it
     * from PlayeApp.getProfileItems, and onStop forces this.
     */
    private ArrayList<Address>  addresses;
    /**
     * Address that the next add, update or delete sends. The retries read this field when they
     * finally run, not when they were queued.
     */
    private Address             currentAddress;
    /**
     * Row tapped in the address list, or -1 for none. Highlighting the default address does not
     * set it.
     */
    private int                 selectedAddrIndex = -1;
    /**
     * Chooses between addNewAddress and updateAddress when the editor is saved, and also picks the
     * editor title.
     */
    private Boolean             isNewAddress = false;
    /**
     * Set when the address-info save marks an address as default, so that message 1001 returns to
     * the profile page instead of the list.
     */
    private Boolean             addrSavePending = false;
    private LinearLayout        addrListLayout;
    /**
     * What submitProfile sends: 0 for profile fields, 1 for a password, 2 for an avatar. Message
     * 109 reads it and then resets it to 0.
     */
    private int                 saveAction = 0;
    private ScrollView          mainScroll;
    private LinearLayout        profileLayout;
    private LinearLayout        defaultAddrLayout;
    private LinearLayout        mobileLayout;
    private TextView            countryCodeText;
    private TextView            profileCountryCodeText;


    private PickerDialog        countryCodePicker;
    private CountryCodeAdapter  countryHelper = null;
    private SmsVerifyDialog     inputDialog = null;

    /**
     * When true, the profile save first goes through SMS verification of the new mobile instead of
     * submitting at once.
     */
    private boolean             mobileChanged = false;
    private BirthdayPicker      birthDatePicker = null;
    private TextView            birthDateText = null;
    /**
     * Code typed into the SMS dialog; submitVerificationCode sends it, possibly after retries.
     */
    private String              inputValue;

    /**
     * Visible page: 0 profile, 1 password, 2 address editor, 3 address list, 4 avatar.
     */
    private int                 currentPage = 0;
    /**
     * Photo request in flight: 5 for camera, 6 for gallery, otherwise 0. onSaveInstanceState saves
     * state only for 5 or 6.
     */
    private int                 pendingPhotoRequest = 0;
    /**
     * Static, so the camera output location outlives this instance. The code-5 result reads this
     * Uri to find the photo.
     */
    private static Uri          captureUri;
    private static String       capturePath;
    /**
     * Bundle passed to onCreate after a rebuild. The photo result handlers read its keys once and
     * then clear it.
     */
    private Bundle              savedBundle;
    private ImageView           qrImage;
    /**
     * Stays null if QR encoding fails. The thumbnail and the full-screen dialog both show this
     * bitmap.
     */
    private Bitmap              qrBitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature only takes effect before content is added, so it comes before
        // initDrawers, which is given the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        initDrawers(R.layout.activity_userprofile);

        // The title bar's menu button is reused as a back button; its click reaches the
        // title_bar_menu_btn case of onClick.
        ImageView back = (ImageView)this.findViewById(R.id.title_bar_menu_btn);
        back.setBackgroundResource(R.drawable.btn_back);
        back.setOnClickListener(this);

        TextView txChangePwd = (TextView)findViewById(R.id.txChangePwd);
        txChangePwd.setOnClickListener(this);
        TextView txChangeAddr = (TextView)findViewById(R.id.txChangeAddr);
        txChangeAddr.setOnClickListener(this);
        TextView txChangeCurrency = (TextView)findViewById(R.id.txChangeCurrency);
        txChangeCurrency.setOnClickListener(this);
        LinearLayout lLAddNewAddr = (LinearLayout)findViewById(R.id.lLAddNewAddr);
        lLAddNewAddr.setOnClickListener(this);
        TextView txAddNewAddr = (TextView)findViewById(R.id.txAddNewAddr);
        txAddNewAddr.setOnClickListener(this);

        profileNameText = (TextView) findViewById(R.id.txProfileName);
        firstNameText = (TextView) findViewById(R.id.txEdtFirstName);
        lastNameText = (TextView) findViewById(R.id.txEdtLastName);
        emailText = (TextView) findViewById(R.id.txEdtEmail);
        birthText = (TextView) findViewById(R.id.txEdtBirth);
        mobileText = (TextView) findViewById(R.id.txEdtMobile);
        firstNameEdit = (EditText) findViewById(R.id.edtProfileFirstName);
        lastNameEdit = (EditText) findViewById(R.id.edtProfileLastName);
        emailEdit = (EditText) findViewById(R.id.edtEmail);
        mobileEdit = (EditText) findViewById(R.id.edtMobile);
        firstNameEditIcon = (ImageView) findViewById(R.id.imgFirstNameEdit);
        firstNameEditIcon.setOnClickListener(this);
        lastNameEditIcon = (ImageView) findViewById(R.id.imgLastNameEdit);
        lastNameEditIcon.setOnClickListener(this);
        emailEditIcon = (ImageView) findViewById(R.id.imgEmailEdit);
        emailEditIcon.setOnClickListener(this);
        mobileEditIcon = (ImageView) findViewById(R.id.imgMobileEdit);
        mobileEditIcon.setOnClickListener(this);
        firstNameDoneIcon = (ImageView) findViewById(R.id.imgFirstNameDone);
        firstNameDoneIcon.setOnClickListener(this);
        lastNameDoneIcon = (ImageView) findViewById(R.id.imgLastNameDone);
        lastNameDoneIcon.setOnClickListener(this);
        emailDoneIcon = (ImageView) findViewById(R.id.imgEmailDone);
        emailDoneIcon.setOnClickListener(this);
        mobileDoneIcon = (ImageView) findViewById(R.id.imgMobileDone);
        mobileDoneIcon.setOnClickListener(this);
        editCustomerLayout = (LinearLayout) findViewById(R.id.lLEditCustomer);
        Button btnEditCustomerCancel = (Button)findViewById(R.id.btnEditCustomerCancel);
        btnEditCustomerCancel.setOnClickListener(this);
        Button btnEditCustomerSave = (Button)findViewById(R.id.btnEditCustomerSave);
        btnEditCustomerSave.setOnClickListener(this);
        profileLayout = (LinearLayout) findViewById(R.id.lLProfile);
        defaultAddrLayout = (LinearLayout) findViewById(R.id.lLCheckDefault);
        mobileLayout = (LinearLayout) findViewById(R.id.lLProfileMobile);

        curPwdEdit = (EditText)findViewById(R.id.edtCurPwd);
        newPwdEdit = (EditText)findViewById(R.id.edtNewPwd);
        confirmPwdEdit = (EditText)findViewById(R.id.edtConfirmPwd);
        Button btnSavePwd = (Button)findViewById(R.id.btnSavePwd);
        btnSavePwd.setOnClickListener(this);

        addressList = (AddressSwipeListView)findViewById(R.id.lvAddrList);
        addrFirstNameEdit = (EditText)findViewById(R.id.edtAddrFirstName);
        addrLastNameEdit = (EditText)findViewById(R.id.edtAddrLastName);
        addrLine1Edit = (EditText)findViewById(R.id.edtAddr1);
        addrMobileEdit = (EditText)findViewById(R.id.edtMobileNo);
        addrCityEdit = (EditText)findViewById(R.id.edtCity);
        addrPostCodeEdit = (EditText)findViewById(R.id.edtPostCode);
        countryText = (TextView) findViewById(R.id.tvCountry);
        countryText.setOnClickListener(this);
        countryHelper = new CountryCodeAdapter(this);
        Button btnSaveAddr = (Button)findViewById(R.id.btnSaveAddr);
        btnSaveAddr.setOnClickListener(this);
        Button btnSaveAddrInfo = (Button)findViewById(R.id.btnSaveAddrInfo);
        btnSaveAddrInfo.setOnClickListener(this);
        defaultAddrCheck = (CheckBox)findViewById(R.id.ckBoxAddr);

        avatarImage  = (ImageView)findViewById(R.id.imgProfile);
        avatarImage.setOnClickListener(this);
        avatarChangeLayout = (LinearLayout)findViewById(R.id.lLChangeAvatar);
        avatarView = (CircleImageView)findViewById(R.id.imgUpdateAvatar);
        photoText = (TextView)findViewById(R.id.txAvatarPhoto);
        photoText.setOnClickListener(this);
        galleryText = (TextView)findViewById(R.id.txAvatarGallery);
        galleryText.setOnClickListener(this);
        defaultAvatarText = (TextView)findViewById(R.id.txAvatarDefault);
        defaultAvatarText.setOnClickListener(this);
        avatarSaveButton = (Button)findViewById(R.id.btnAvatarSave);
        avatarSaveButton.setOnClickListener(this);

        basicProfileLayout = (LinearLayout)findViewById(R.id.lLBasicProfile);
        // The container itself is clickable. A tap on it falls into onClick's default branch,
        // which closes any open inline editors on page 0.
        basicProfileLayout.setOnClickListener(this);
        changePwdLayout = (LinearLayout)findViewById(R.id.lLChangePwd);
        addrLayout = (ImeLineLayout)findViewById(R.id.lLAddr);
        mainScroll = (ScrollView)findViewById(R.id.svMainProfile);
        addrListLayout = (LinearLayout)findViewById(R.id.lLAddrList);
        birthDateText = (TextView)findViewById(R.id.txBrith);

        LinearLayout llDatePicker = (LinearLayout)findViewById(R.id.llDatePicker);
        llDatePicker.setVisibility(View.GONE);
        birthDatePicker = new BirthdayPicker(this);
        // A valid date from the picker reveals the save and cancel bar; an invalid one changes
        // nothing.
        birthDatePicker.setListener(new BirthdayPicker.ChangeListener() {
            public void onChanged(boolean isValid) {
                if (isValid) {
                    editCustomerLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        birthDatePicker.setEnabled(false);
        countryCodeText = (TextView)findViewById(R.id.tvCountryCode);
        // In test mode the code label gets no click listener and loses its drawables, so the
        // address phone code cannot be changed through the picker.
        if (!PlayeApp.instance.isTestMode())
            countryCodeText.setOnClickListener(this);
        else
            countryCodeText.setCompoundDrawables(null, null, null, null);
        profileCountryCodeText = (TextView)findViewById(R.id.tvProfileCountryCode);
        profileCountryCodeText.setOnClickListener(this);
        // The code list must be filled before any mobile edit, because parsePhoneNumber and
        // showCountryCodePicker both read it.
        loadCountryCodes();

        // showProfilePage skips filling the labels when this returns null.
        customer = PlayeApp.instance.loadProfile();

        showProfilePage();
        loadStoreAndCart();

        // The larger avatar on the edit page is loaded from local data only; loadStoreAndCart may
        // also start a download for the header image.
        this.loadAvatar(this.avatarView, true);

        // Kept for onActivityResult, which checks its "page" key to reopen the avatar page after a
        // camera or gallery round trip.
        if (savedInstanceState != null) {
            this.savedBundle = savedInstanceState;
            PlayeUtils.logError("userprofile onCreate:" + savedInstanceState);
        }
        else
            PlayeUtils.logError("userprofile onCreate null");

        // QR code with the customer's id and name
        this.qrImage = (ImageView)this.findViewById(R.id.scan_iv);
        // The text is a JSON object of three string fields. For example, id 42 with names X and Y
        // gives {"customerId":"42", "firstName":"X", "lastName":"Y"}. On any exception qrBitmap
        // stays null and the view is cleared.
        try {
            this.qrBitmap = generateQrCode(
                    "{\"customerId\":" + "\"" + customer.customerId + "\", " +
                    "\"firstName\":" + "\"" +  customer.firstName + "\", " +
                    "\"lastName\":" + "\"" +  customer.lastName + "\"}");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        this.qrImage.setImageBitmap(qrBitmap);
        this.qrImage.setOnClickListener(this);

        AnalyticsTracker.trackPageView(AnalyticsTracker.PageType.Profile);
    }

    @Override
    protected void onResume() {
        // Page type 21 is set before super.onResume runs; onSaveInstanceState stores the same 21
        // under "page".
        this.setPageType(21);
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Dropping the cached list makes the next address page or address-info save read fresh
        // addresses from PlayeApp.
        addresses = null;
        super.onStop();
    }

    /**
     * Returns true only when a bitmap was actually set on the view. Callers treat false as "no
     * local file" and start a download. With checkCache true the in-memory entry is dropped first,
     * so a file that changed on disk is read again. The avatar file sits under the player
     * directory in ".user", named by the file name of profile.avatarUrl, and is decoded at
     * DEFAULT_AVATAR_SIZE in both dimensions.
     */
    public boolean loadAvatar(ImageView image, boolean checkCache) {
        if (image == null)
            return false;
        boolean shown = false;
        image.setImageBitmap(null);
        Bitmap avatar = null;
        UserProfile2 profile = PlayeApp.instance.getProfile();
        if (profile != null && profile.avatarUrl != null && profile.avatarUrl.length() != 0) {
            String avatarKey = CommonUtils.getFileName(profile.avatarUrl);
            if (checkCache)
                removeCached(avatarKey);
            avatar = getCachedBitmap(avatarKey);
            // A cache hit is used as it is. Only a bitmap freshly decoded from disk goes through
            // the circle step below.
            if (avatar == null) {
                String playeDir = PlayeDirectory.ensurePlayeDir();
                playeDir += "/.user";
                final int size = getResources().getDimensionPixelOffset(R.dimen.DEFAULT_AVATAR_SIZE);
                try {
                    avatar = PlayeUtils.decodeScaledBitmap(new ExternalStorageFile(playeDir, avatarKey, true), size, size);
                    if (avatar != null)
                        PlayeUtils.logError("avatar image size = " + PlayeUtils.getBitmapSize(avatar));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (avatar != null) {
                    // The square decode is recycled only when the circle copy was made; otherwise
                    // the square bitmap is shown.
                    Bitmap newAvatar = CircleImageView.createDefaultCircleBitmap(this, avatar);
                    if (newAvatar != null) {
                        if (avatar != null && !avatar.isRecycled()) {
                            avatar.recycle();
                        }
                        avatar = newAvatar;
                    }
                }
            }
            if (avatar != null) {
                image.setImageBitmap(avatar);
                shown = true;
            } else {
                image.setImageResource(R.drawable.icon_profile);
            }
        }
        else
            image.setImageResource(R.drawable.icon_profile);
        return shown;
    }

    /**
     * Starts a download only when the profile has an avatar value. Without the service, it retries
     * every 500 ms through retryHandler message 4.
     */
    private void downloadAvatar() {
        UserProfile2 profile = PlayeApp.instance.getProfile();
        if (profile != null && profile.avatarUrl != null && profile.avatarUrl.length() != 0) {
            if (playeService != null) {
                playeService.cacheUserAvatar(profile.avatarUrl);
            } else {
                retryHandler.sendEmptyMessageDelayed(4, 500);
            }
        }
    }

    /**
     * Shows the header avatar from local data and starts a download only when nothing could be
     * shown.
     */
    private void loadStoreAndCart() {
        if (!loadAvatar(this.avatarImage, true))
            downloadAvatar();
        return;
    }

    /**
     * Returns to page 0, hides the save bar and refills every label from customer, so inline edits
     * that were not saved are discarded.
     */
    private void showProfilePage() {
        mainScroll.setVisibility(View.VISIBLE);
        addrListLayout.setVisibility(View.GONE);
        basicProfileLayout.setVisibility(View.VISIBLE);
        addrLayout.setVisibility(View.GONE);
        changePwdLayout.setVisibility(View.GONE);
        editCustomerLayout.setVisibility(View.GONE);
        avatarChangeLayout.setVisibility(View.GONE);
        this.setTitleRes(R.string.STR_USER_PROFILE_TITLE);
        currentPage = 0;
        if (customer != null) {
            firstNameText.setText(customer.firstName);
            lastNameText.setText(customer.lastName);
            emailText.setText(customer.email);
            birthText.setText(customer.birthday);
            mobileText.setText(customer.phoneNumber);
            // The birthday goes both into the picker, which the profile save reads back with
            // getDate, and into the formatted label.
            birthDatePicker.setDate(customer.birthday);
            birthDateText.setText(formatBirthDate(customer.birthday));
            profileNameText.setText(customer.firstName + " " + customer.lastName);
        }
    }

    /**
     * A date with a slash is cut to ten characters, so "25/12/1990 10:00" becomes "25/12/1990".
     * Any other date is parsed by DateHelper and rewritten as dd/MM/yyyy. On a ParseException the
     * input comes back unchanged. date must not be null, since contains is called on it first.
     */
    private String formatBirthDate(String date) {
        if (date.contains("/")) {
            if (date.length() > 10)
                date = date.substring(0, 10);
        } else {
            DateHelper dateHelper = PlayeApp.instance.getDateHelper();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            try {
                date = dateHelper.formatDate(dateHelper.parseDate(date), sdf);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    /**
     * Opens page 1 with all three password fields cleared, so nothing typed earlier is reused.
     */
    private void showChangePwdPage() {
        mainScroll.setVisibility(View.VISIBLE);
        addrListLayout.setVisibility(View.GONE);
        basicProfileLayout.setVisibility(View.GONE);
        addrLayout.setVisibility(View.GONE);
        avatarChangeLayout.setVisibility(View.GONE);
        changePwdLayout.setVisibility(View.VISIBLE);
        this.setTitleRes(R.string.STR_USER_PROFILE_CHANGE_PWD);
        curPwdEdit.setText("");
        newPwdEdit.setText("");
        confirmPwdEdit.setText("");
        currentPage = 1;
    }

    /**
     * Shows page 3 and rebuilds the adapter each time, loading addresses from PlayeApp only if the
     * cached list was dropped.
     */
    private void showAddressList() {
        mainScroll.setVisibility(View.GONE);
        addrListLayout.setVisibility(View.VISIBLE);
        this.setTitleRes(R.string.STR_USER_PROFILE_MYADDR);
        currentPage = 3;
        if (addresses == null)
            addresses = PlayeApp.instance.getProfileItems();
        showOtherDeviceLoginDialog();
    }

    /**
     * Layout shared by the address editor. It sets neither currentPage nor the title;
     * showAddressEditor does both.
     */
    private void showAddressEditPage() {
        mainScroll.setVisibility(View.VISIBLE);
        basicProfileLayout.setVisibility(View.GONE);
        avatarChangeLayout.setVisibility(View.GONE);
        addrLayout.setVisibility(View.VISIBLE);
        profileLayout.setVisibility(View.VISIBLE);
        defaultAddrLayout.setVisibility(View.VISIBLE);
        addrListLayout.setVisibility(View.GONE);
    }

    /**
     * Fills the form from currentAddress. CountryCodeAdapter.parsePhone splits the telephone, and
     * its index selects the code shown in countryCodeText. countryId is turned into a row index
     * that sets the country label.
     */
    private void showAddressEditor() {
        showAddressEditPage();
        if (isNewAddress)
            this.setTitleRes(R.string.STR_USER_PROFILE_NEW_ADDR);
        else
            this.setTitleRes(R.string.STR_EDIT_ADDRESS);
        currentPage = 2;
        if (currentAddress != null) {
            addrFirstNameEdit.setText(currentAddress.firstName);
            addrLastNameEdit.setText(currentAddress.lastName);
            addrLine1Edit.setText(currentAddress.street);
            CountryCodeAdapter.PhoneCodeParts phoneCodeParts = countryHelper.parsePhone(currentAddress.telephone);
            countryHelper.onItemSelected(phoneCodeParts.index, null, countryCodeText);
            addrMobileEdit.setText(phoneCodeParts.number);
            countryHelper.onItemSelected(countryHelper.indexOfCode(currentAddress.countryId), null, countryText);
            addrCityEdit.setText(currentAddress.city);
            addrPostCodeEdit.setText(currentAddress.postcode);
            // Only a value of exactly 1 ticks the box; any other value leaves it clear.
            if (currentAddress.isDefaultShipping == 1)
                defaultAddrCheck.setChecked(true);
            else
                defaultAddrCheck.setChecked(false);
        }
        addrLayout.setOnImeChangeListen(imeListener);
    }

    private void showAvatarEditPage() {
        mainScroll.setVisibility(View.VISIBLE);
        addrListLayout.setVisibility(View.GONE);
        basicProfileLayout.setVisibility(View.GONE);
        addrLayout.setVisibility(View.GONE);
        avatarChangeLayout.setVisibility(View.VISIBLE);
        changePwdLayout.setVisibility(View.GONE);
        this.setTitleRes(R.string.STR_USER_PROFILE_EDIT_PICTURE);
        currentPage = 4;
    }

    /**
     * Sets up the address list: clears the selection, builds a new AddressAdapter over addresses,
     * attaches the swipe width callback and the row click listener, then highlights the default
     * address.
     */
    public void showOtherDeviceLoginDialog() {
        selectedAddrIndex = -1;
        addressAdapter = new AddressAdapter(this, addresses, addressActionListener);
        addressList.setParams(swipeWidthListener);
        addressList.setAdapter(addressAdapter);
        addressList.setOnItemClickListener(itemClickListener);
        selectDefaultAddress();
    }

    /**
     * Selects the first address whose isDefaultShipping is 1. If none is found, or there is no adapter,
     * the current selection is left as it is.
     */
    private void selectDefaultAddress() {
        // The first default wins, so with defaults at rows 1 and 3, row 1 is highlighted. Only the
        // adapter highlight changes; selectedAddrIndex keeps its value.
        int sel = -1;
        if (addresses != null) {
            for (int i = 0; i < addresses.size(); i++) {
                if (addresses.get(i).isDefaultShipping == 1) {
                    sel = i;
                    break;
                }
            }
        }
        if (sel >= 0 && addressAdapter != null) {
            addressAdapter.setSelectedPosition(sel);
            addressAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Text of the address phone-code label, used directly as the telephone prefix.
     */
    private String getCountryCode() {
        return countryCodeText.getText().toString();
    }

    /**
     * Text of the profile phone-code label. It is empty when parsePhoneNumber found no known
     * prefix.
     */
    private String getProfileCountryCode() {
        return profileCountryCodeText.getText().toString();
    }

    @Override
    public void onClick(View view) {
        // Reset on every click, so onSaveInstanceState records only a photo request started by the
        // latest click. The camera sets 5 later, inside its permission callback.
        pendingPhotoRequest = 0;
        switch (view.getId()) {
            case R.id.imgProfile:
                PlayeApp.instance.hideSoftKeyboard(curPwdEdit);
                PlayeApp.instance.hideSoftKeyboard(addrFirstNameEdit);
                showAvatarEditPage();
                break;
            case R.id.scan_iv:
                // Shows the same qrBitmap enlarged in a dialog; a tap on the image dismisses it.
                LinearLayout dialog = (LinearLayout) LayoutInflater.
                        from(this).inflate(R.layout.playe_dialog, null);
                final Dialog builder = new Dialog(this,R.style.mydialog);

                builder.setContentView(dialog);
                android.view.WindowManager.LayoutParams params = builder.getWindow().getAttributes();

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                Rect frame = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

                // The height excludes the area above the visible frame. For example, a 1920 px
                // display with the frame top at 72 gives 1848 px, and the width is the full
                // display width.
                params.height = metrics.heightPixels - frame.top;
                params.width = metrics.widthPixels;

                ImageView dialogImage = (ImageView) dialog.findViewById(R.id.scan_iv_dialog);
                dialogImage.setImageBitmap(this.qrBitmap);
                dialogImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        builder.dismiss();
                    }
                });
                builder.show();
                break;
            // Opens this class's own picker over countryCodes; the choice arrives in
            // onItemSelected2.
            case R.id.tvProfileCountryCode:
                showCountryCodePicker();
                break;
            // Before this editor opens, every field whose flag is set is closed and its typed text
            // copied to its label.
            case R.id.imgFirstNameEdit: {
                commitPendingEdits();
                editingFirstName = true;
                setFirstNameEditing(true, firstNameText.getText().toString());
            }
                break;
            case R.id.imgFirstNameDone:
                // The typed text replaces the label. The save bar appears only when the text
                // differs from customer.firstName, and nothing is sent until the save button.
                setFirstNameEditing(false, firstNameEdit.getText().toString());
                PlayeApp.instance.hideSoftKeyboard(firstNameEdit);
                if (!firstNameEdit.getText().toString().equals(customer.firstName)) {
                    editCustomerLayout.setVisibility(View.VISIBLE);
                }
                editingFirstName = false;
                mobileChanged = false;
                break;
            case R.id.imgLastNameEdit: {
                commitPendingEdits();
                editingLastName = true;
                setLastNameEditing(true, lastNameText.getText().toString());
            }
                break;
            case R.id.imgLastNameDone:
                // Same as first name: the label is updated, and the save bar is shown only when
                // the text differs from customer.lastName.
                setLastNameEditing(false, lastNameEdit.getText().toString());
                PlayeApp.instance.hideSoftKeyboard(lastNameEdit);
                if (!lastNameEdit.getText().toString().equals(customer.lastName)) {
                    editCustomerLayout.setVisibility(View.VISIBLE);
                }
                editingLastName = false;
                mobileChanged = false;
                break;
            case R.id.imgEmailEdit: {
                commitPendingEdits();
                editingEmail = true;
                setEmailEditing(true, emailText.getText().toString());
            }
                break;
            case R.id.imgEmailDone:
                // Same pattern for email, compared with customer.email.
                setEmailEditing(false, emailEdit.getText().toString());
                PlayeApp.instance.hideSoftKeyboard(emailEdit);
                if (!emailEdit.getText().toString().equals(customer.email)) {
                    editCustomerLayout.setVisibility(View.VISIBLE);
                }
                editingEmail = false;
                mobileChanged = false;
                break;
            case R.id.imgMobileEdit: {
                commitPendingEdits();
                editingMobile = true;
                // The label holds code plus number; setMobileEditing splits it back into the code
                // label and the number field.
                setMobileEditing(true, mobileText.getText().toString());
            }
                break;
            // The number is joined directly to the selected code, so "+65" and "12345678" become
            // "+6512345678". The digit check runs on the trimmed number and accepts an empty one.
            // This done icon sets mobileChanged; the other done icons clear it, and saving sets it
            // again when the shown mobile differs from the stored one.
            case R.id.imgMobileDone: {
                final String mobileString = getProfileCountryCode() + mobileEdit.getText().toString();
                if (!mobileEdit.getText().toString().trim().matches("^[0-9]*$")) {
                    PlayeApp.instance.showMessage("Invalid phone number's format.");
                    return;
                }
                setMobileEditing(false, mobileString);
                PlayeApp.instance.hideSoftKeyboard(mobileEdit);
                if (!mobileString.equals(customer.phoneNumber)) {
                    editCustomerLayout.setVisibility(View.VISIBLE);
                }
                editingMobile = false;
                mobileChanged = true;
            }
                break;
            case R.id.txChangePwd:
                showChangePwdPage();
                break;
            case R.id.txChangeAddr:
                showAddressList();
                break;
            // Currency is handled by a separate activity, and nothing here waits for its result.
            case R.id.txChangeCurrency:
                Intent intent = new Intent(this, CurrencyActivity.class);
                startActivity(intent);
                break;
            // Cancel discards the inline edits by refilling the labels from customer.
            case R.id.btnEditCustomerCancel:
                showProfilePage();
                break;
            case R.id.btnEditCustomerSave:
                saveAction = 0;
                // The mobile label is compared with the stored profile, so a label that differs
                // from it asks for SMS verification even when the mobile done icon was not used in
                // this visit.
                UserProfile2 saved = PlayeApp.instance.loadProfile();
                if (saved != null && !mobileText.getText().toString().equals(saved.phoneNumber))
                    mobileChanged = true;
                if (customer != null) {
                    // Names and email come from the labels, which the done icons fill. Text in an
                    // editor that is still open is not read here.
                    customer.firstName = firstNameText.getText().toString().trim();
                    customer.lastName = lastNameText.getText().toString().trim();
                    customer.email = emailText.getText().toString().trim();
                    // For validation, the number field alone, without the code, is passed as the
                    // phone.
                    customer.phoneNumber = mobileEdit.getText().toString();
                    customer.birthday = birthDatePicker.getDate();
                    // A negative result means the input passed; any other value is a string
                    // resource id shown to the user.
                    int cannotSubmitReason = InputValidator.validateRegistration(customer.email, null, null, customer.firstName, customer.lastName,
                                                                birthDatePicker.isDateSelected(), customer.phoneNumber, true);
                    if (cannotSubmitReason >= 0) {
                        PlayeApp.instance.showMessageRes(cannotSubmitReason);
                        return;
                    }
                }
                // The mobile field is then set from the displayed text, which holds the country
                // code plus the number as built by the mobile done icon. A changed mobile is saved
                // only after the code sent to it by SMS is confirmed (104, then 107).
                customer.phoneNumber = mobileText.getText().toString();
                if (mobileChanged)
                    requestVerificationCode();
                else
                    submitProfile();
                break;
            case R.id.btnSavePwd:
                if (customer != null) {
                    // Checks run in order and stop at the first failure: current password present,
                    // new password present, new password at least 6 characters (so "12345" fails),
                    // confirmation present, confirmation matching.
                    if (curPwdEdit.getText().toString().isEmpty()) {
                        curPwdEdit.requestFocus();
                        PlayeApp.instance.showMessageRes(R.string.STR_USER_PROFILE_PWD_EMPTY);
                        return;
                    }
                    if (newPwdEdit.getText().toString().isEmpty()) {
                        newPwdEdit.requestFocus();
                        PlayeApp.instance.showMessageRes(R.string.STR_NEWPASSWORD_EMPTY);
                        return;
                    }
                    if (newPwdEdit.getText().toString().length() < 6) {
                        PlayeApp.instance.showMessageRes(R.string.STR_USER_PROFILE_PWD_TOO_SHORT);
                        return;
                    }
                    if (confirmPwdEdit.getText().toString().isEmpty()) {
                        confirmPwdEdit.requestFocus();
                        PlayeApp.instance.showMessage("Please enter confirm password.");
                        return;
                    }
                    if (!newPwdEdit.getText().toString().equals(confirmPwdEdit.getText().toString())) {
                        PlayeApp.instance.showMessageRes(R.string.STR_USER_PROFILE_PWD_NOT_MATCH);
                        return;
                    }
                    // Both passwords travel on customer with saveAction 1, and message 109 shows
                    // the success text.
                    customer.oldPassword = curPwdEdit.getText().toString();
                    customer.newPassword = newPwdEdit.getText().toString();
                    PlayeApp.instance.hideSoftKeyboard(curPwdEdit);
                    saveAction = 1;
                    submitProfile();
                }
                break;
            case R.id.btnSaveAddr: {
                if (currentAddress != null) {
                    currentAddress.firstName = addrFirstNameEdit.getText().toString().trim();
                    currentAddress.lastName = addrLastNameEdit.getText().toString().trim();
                    currentAddress.street = addrLine1Edit.getText().toString().trim();
                    final String mobileString = addrMobileEdit.getText().toString();
                    currentAddress.telephone = this.getCountryCode() + mobileString;
                    currentAddress.city = addrCityEdit.getText().toString();
                    currentAddress.postcode = addrPostCodeEdit.getText().toString();
                    //Check empty value
                    if(currentAddress.firstName.isEmpty()){
                        addrFirstNameEdit.requestFocus();
                    }else if (currentAddress.lastName.isEmpty()) {
                        addrLastNameEdit.requestFocus();
                    } else if (currentAddress.street.isEmpty()) {
                        addrLine1Edit.requestFocus();
                    } else if (mobileString.isEmpty()) {
                        addrMobileEdit.requestFocus();
                    } else if (currentAddress.city.isEmpty()) {
                        addrCityEdit.requestFocus();
                    } else if (currentAddress.postcode.isEmpty()) {
                        addrPostCodeEdit.requestFocus();
                    }
                    //End check empty value
                    if(addrMobileEdit.getText().length() != 0 && addrMobileEdit.getText().length() < 6){
                        PlayeApp.instance.showMessageRes(R.string.STR_MOBILE_NO_LIMIT);
                        addrMobileEdit.requestFocus();
                        break;
                    }
                    if(currentAddress.postcode.length() != 0 && currentAddress.postcode.length() < 6){
                        PlayeApp.instance.showMessageRes(R.string.STR_POSTAL_CODE_LIMIT);
                        addrPostCodeEdit.requestFocus();
                        break;
                    }
                    // The raw mobileString is tested here as well as currentAddress.telephone,
                    // because the stored mobile always carries the country code prefix and is
                    // never empty on its own.
                    if (currentAddress.firstName == null || currentAddress.firstName.length() == 0 ||
                            currentAddress.lastName == null || currentAddress.lastName.length() == 0 ||
                            currentAddress.street == null || currentAddress.street.length() == 0 ||
                            mobileString == null || mobileString.length() == 0 ||
                            currentAddress.city == null || currentAddress.city.length() == 0 ||
                            currentAddress.telephone == null || currentAddress.telephone.length() == 0 ||
                            currentAddress.postcode == null || currentAddress.postcode.length() == 0) {
                        PlayeApp.instance.showMessageRes(R.string.STR_CHECK_ADDRESS);
                        break;
                    }

                    // countryId is looked up from the country label's text, not from a stored
                    // index.
                    currentAddress.countryId = countryHelper.getCountryItem(countryHelper.indexOfName(countryText)).code;
                    // An unticked box leaves isDefaultShipping as it was, so this save never
                    // clears a default.
                    if (defaultAddrCheck.isChecked()) {
                        currentAddress.isDefaultShipping = 1;
                    }
                    PlayeApp.instance.hideSoftKeyboard(addrLine1Edit);
                    if (isNewAddress) {
                        addNewAddress();
                    }
                    else
                        updateAddress();
                }
                }
                break;
            // The camera writes to a new, uniquely named jpg in the .user folder. Before Android N
            // a file Uri is passed; from N on, a MediaStore content Uri is inserted for the same
            // path.
            case R.id.txAvatarPhoto:
                PermissionManager.getInstance().requestPermissions(this, new String[]{ Manifest.permission.CAMERA },
                        new PermissionCallback() {
                            @Override
                            public void onAllPermissionsGranted() {
                                pendingPhotoRequest = 5;
                                Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                                String fileName = PlayeUtils.generateUniqueId() + ".jpg";
                                String newPlayeDir = PlayeDirectory.ensurePlayeDir();
                                newPlayeDir += "/.user";
                                final ExternalStorageFile cameraFile = new ExternalStorageFile(newPlayeDir, fileName, true);
                                // capturePath is static, and onSaveInstanceState also stores it
                                // under "path" so it survives a rebuild.
                                capturePath = cameraFile.toString();
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                    captureUri = Uri.fromFile(cameraFile);
                                } else {
                                    ContentValues contentValues = new ContentValues(1);
                                    contentValues.put(MediaStore.Images.Media.DATA, capturePath);
                                    captureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                                }
                                i.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                                startActivityForResult(i, 5);
                            }

                            // The name of the denied permission is placed into the localized
                            // message with String.format.
                            @Override
                            public void onPermissionDenied(String permission) {
                                String message = String.format(Locale.getDefault(), getString(R.string.STR_PERMISSION_DENIED),
                                        permission);
                                PlayeApp.instance.showMessage(message);
                            }
                        });
                break;
            // No permission is requested for the gallery. The picked content Uri is resolved to a
            // path in onActivityResult.
            case R.id.txAvatarGallery:
                pendingPhotoRequest = 6;
                Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                galleryIntent.setType("image/*");
                startActivityForResult(galleryIntent, 6);
                break;
            // The default icon is shown at once and written as avatar.jpg, but nothing is sent
            // until the avatar save button.
            case R.id.txAvatarDefault:
                avatarView.setImageResource(R.drawable.icon_profile);
                saveDefaultAvatar();
                break;
            // saveAction 2 sends the path of avatar.jpg with the profile; message 109 then copies
            // that file under the new avatar name.
            case R.id.btnAvatarSave:
                saveAction = 2;
                if (customer != null) {
                    customer.avatarPath = getAvatarPath();
                }
                submitProfile();
                break;
            // A fresh Address together with isNewAddress makes the editor save go through
            // addNewAddress.
            case R.id.lLAddNewAddr:
            case R.id.txAddNewAddr:
                currentAddress = new Address();
                isNewAddress = true;
                showAddressEditor();
                break;
            case R.id.btnSaveAddrInfo:
                // Only a tapped row counts. The default highlight alone leads to the else branch,
                // which shows loading for 300 ms and returns to the profile page.
                if (selectedAddrIndex >= 0) {
                    if (addresses == null)
                        addresses = PlayeApp.instance.getProfileItems();
                    // The chosen address is marked default and updated; addrSavePending makes
                    // message 1001 return to the profile page.
                    currentAddress = addresses.get(selectedAddrIndex);
                    addrSavePending = true;
                    currentAddress.isDefaultShipping = 1;
                    updateAddress();
                } else {
                    PlayeApp.instance.showLoading(this);
                    retryHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PlayeApp.instance.hideLoading();
                            showProfilePage();
                        }
                    }, 300);
                }
                break;
            case R.id.title_bar_menu_btn:
                PlayeApp.instance.hideSoftKeyboard(curPwdEdit);
                PlayeApp.instance.hideSoftKeyboard(addrFirstNameEdit);
                // Back goes one level up: the password, list and avatar pages return to the
                // profile page, the address editor returns to the list, and the profile page
                // closes the activity.
                if (currentPage == 1 || currentPage == 3 || currentPage == 4) {
                    showProfilePage();
                }else if(currentPage == 2){
                    showAddressList();
                }else {
                    finish();
                }
                break;
            case R.id.tvCountryCode:
            case R.id.tvCountry:
                // CountryCodeAdapter shows its own picker and writes the choice into whichever
                // label was tapped.
                countryHelper.showCodePicker((TextView)view);
                break;
            default:
                // Reached by a tap on the basic profile container, which has this listener. On
                // page 0 it hides the keyboard and closes open inline editors.
                if (currentPage == 0) {
                    PlayeApp.instance.hideSoftKeyboard(firstNameEdit);
                    commitPendingEdits();
                }
                break;
        }
    }

    /**
     * Swaps label and editor. Entering copies the text into the editor; leaving copies it into the
     * label, which is what the profile save reads.
     */
    private void setFirstNameEditing(boolean bEditing, String text) {
        if (bEditing) {
            firstNameText.setVisibility(View.GONE);
            firstNameEdit.setVisibility(View.VISIBLE);
            firstNameEdit.setText(text);
            firstNameEditIcon.setVisibility(View.GONE);
            firstNameDoneIcon.setVisibility(View.VISIBLE);
        } else {
            firstNameText.setText(text);
            firstNameText.setVisibility(View.VISIBLE);
            firstNameEdit.setVisibility(View.GONE);
            firstNameEditIcon.setVisibility(View.VISIBLE);
            firstNameDoneIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Same label and editor swap for the last name.
     */
    private void setLastNameEditing(boolean bEditing, String text) {
        if (bEditing) {
            lastNameText.setVisibility(View.GONE);
            lastNameEdit.setVisibility(View.VISIBLE);
            lastNameEdit.setText(text);
            lastNameEditIcon.setVisibility(View.GONE);
            lastNameDoneIcon.setVisibility(View.VISIBLE);
        } else {
            lastNameText.setText(text);
            lastNameText.setVisibility(View.VISIBLE);
            lastNameEdit.setVisibility(View.GONE);
            lastNameEditIcon.setVisibility(View.VISIBLE);
            lastNameDoneIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Same label and editor swap for the email.
     */
    private void setEmailEditing(boolean bEditing, String text) {
        if (bEditing) {
            emailText.setVisibility(View.GONE);
            emailEdit.setVisibility(View.VISIBLE);
            emailEdit.setText(text);
            emailEditIcon.setVisibility(View.GONE);
            emailDoneIcon.setVisibility(View.VISIBLE);
        } else {
            emailText.setText(text);
            emailText.setVisibility(View.VISIBLE);
            emailEdit.setVisibility(View.GONE);
            emailEditIcon.setVisibility(View.VISIBLE);
            emailDoneIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Entering splits the label through parsePhoneNumber: the code goes to the code label and the
     * rest to the number field. With no known prefix, the code label becomes empty and the whole
     * text is the number.
     */
    private void setMobileEditing(boolean bEditing, String text) {
        if (bEditing) {
            mobileText.setVisibility(View.GONE);
            mobileLayout.setVisibility(View.VISIBLE);
            CountryCodeAdapter.PhoneCodeParts phoneCodeParts = parsePhoneNumber(text);
            profileCountryCodeText.setText(phoneCodeParts.prefix);
            // onItemSelected2 ignores itemIndex and tag, so this writes the same prefix to the
            // label again.
            onItemSelected2(0, phoneCodeParts.prefix, null);
            mobileEdit.setText(phoneCodeParts.number);
            mobileEditIcon.setVisibility(View.GONE);
            mobileDoneIcon.setVisibility(View.VISIBLE);
        } else {
            mobileText.setText(text);
            mobileText.setVisibility(View.VISIBLE);
            mobileLayout.setVisibility(View.GONE);
            mobileEditIcon.setVisibility(View.VISIBLE);
            mobileDoneIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Closes each open editor and copies its text into the label; the mobile text is the code
     * label followed by the number.
     */
    private void commitPendingEdits() {
        if (editingFirstName)
            setFirstNameEditing(false, firstNameEdit.getText().toString());
        if (editingLastName)
            setLastNameEditing(false, lastNameEdit.getText().toString());
        if (editingEmail)
            setEmailEditing(false, emailEdit.getText().toString());
        if (editingMobile)
            setMobileEditing(false, getProfileCountryCode() + mobileEdit.getText().toString());
    }

    /**
     * One dialog instance is reused, with its code cleared each time. A confirm with empty text
     * returns false. A non-empty code is stored and sent. Cancel returns to the profile page and
     * discards the inline edits.
     */
    private void showInputDialog() {
        if (inputDialog == null) {
            inputDialog = new SmsVerifyDialog(this);
        }
        inputDialog.setCodeText("");
        inputDialog.setConfirmListener(new SmsVerifyDialog.OnConfirmListener() {
            @Override
            public boolean onConfirm(boolean ok, String text) {
                if (ok) {
                    if (text == null || text.length() == 0)
                        return false;
                    inputValue = text;
                    submitVerificationCode();
                }
                else
                    showProfilePage();
                return true;
            }
        });
        inputDialog.show();
    }

    /**
     * Sends a code to customer.phoneNumber. The reply, message 104, opens the input dialog.
     */
    private void requestVerificationCode() {
        if (playeService != null) {
            PlayeApp.instance.showLoading(this);
            playeService.requestSmsCode(customer.phoneNumber);
        } else {
            retryHandler.sendEmptyMessageDelayed(9, 200);
        }
    }

    /**
     * Sends the phone and the typed code; message 107 reports whether the code was accepted. While
     * the service is null it retries every 200 ms through message 10.
     */
    private void submitVerificationCode() {
        if (playeService != null) {
            PlayeApp.instance.showLoading(this);
            playeService.requestWithCustomer(customer.phoneNumber, inputValue);
        } else {
            retryHandler.sendEmptyMessageDelayed(10, 200);
        }
    }

    /**
     * Replaces avatar.jpg with the bundled icon, written as a JPEG at quality 100. A failure is
     * only logged and may leave no file behind.
     */
    private void saveDefaultAvatar() {
        ExternalStorageFile externalStorageFile = new ExternalStorageFile(this.getAvatarPath(), true);
        if (externalStorageFile.exists())
            externalStorageFile.delete();
        FileOutputStream os = null;
        try {
            Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_profile);
            if (bitmap != null) {
                os = new SafeFileOutputFactory(true).openOutputStream(externalStorageFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.close();
                bitmap.recycle();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (os != null) {
                try {os.close();} catch(Exception e) {}
            }
        }
    }

    /**
     * The fixed working file for the camera photo, the gallery crop and the default icon.
     * ensurePlayeDir runs on every call.
     */
    private String getAvatarPath() {
        String playeDir = PlayeDirectory.ensurePlayeDir();
        playeDir += "/.user";
        return playeDir + "/avatar.jpg";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 7 is the crop result. The cropped avatar.jpg is decoded at 300 by 300, the crop
        // size, turned into a circle and shown on the avatar page. A missing file or a failed
        // decode shows the load error message.
        if (requestCode == 7) {
            if (resultCode == Activity.RESULT_OK) {
                System.gc();
                Bitmap bitmap = null;
                ExternalStorageFile avatarFile = new ExternalStorageFile(getAvatarPath(), true);
                if(avatarFile != null && avatarFile.exists()){
                    try {
                        bitmap = PlayeUtils.decodeScaledBitmap(avatarFile, 300, 300);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if(bitmap == null){
                        PlayeApp.instance.showMessageRes(R.string.STR_LOAD_BITMAP_ERROR);
                    }else {
                        Bitmap circleBitmap = CircleImageView.createDefaultCircleBitmap(this, bitmap);
                        if (circleBitmap != null) {
                            bitmap.recycle();
                            bitmap = circleBitmap;
                        }
                        avatarView.setCircleImage(bitmap);
                        showAvatarEditPage();
                    }
                }else {
                    PlayeApp.instance.showMessageRes(R.string.STR_LOAD_BITMAP_ERROR);
                }
            }
        } else if (requestCode == 6) {
            // Code 6 is the gallery. A "page" key in the saved state means the activity was
            // rebuilt during the pick, so the avatar page is shown again; the bundle is dropped
            // either way.
            if (savedBundle != null && savedBundle.containsKey("page")) {
                showAvatarEditPage();
                PlayeUtils.logError("userprofile onActivityResult file back");
            }
            savedBundle = null;
            PlayeUtils.logError("userprofile onActivityResult file back 1");
            if (resultCode == Activity.RESULT_OK && data != null) {
                ExternalStorageFile avatarFile = new ExternalStorageFile(getAvatarPath(), true);
                // The content Uri is resolved to a path; when that gives null, nothing further
                // happens and no message is shown.
                String fileName = MainPageActivity.resolveUriPath(this, data.getData());
                if (fileName != null) {
                    startCrop(fileName, avatarFile.toString());
                }
            }
        } else if (requestCode == 5) {
            // Code 5 is the camera. After a rebuild, the capture path comes from the saved state
            // and the Uri is rebuilt from it as a file Uri.
            if (savedBundle != null && savedBundle.containsKey("page")) {
                showAvatarEditPage();
                if (savedBundle.containsKey("path")) {
                    capturePath = savedBundle.getString("path");
                    captureUri = Uri.fromFile(new ExternalStorageFile(capturePath, true));
                }
                PlayeUtils.logError("userprofile onActivityResult camera back currBundle:" + savedBundle);
            }
            savedBundle = null;
            PlayeUtils.logError("userprofile onActivityResult camera back 1");
            if (resultCode == Activity.RESULT_OK) {
                ExternalStorageFile imagePath = new ExternalStorageFile(getAvatarPath(), true);
                // The photo is compressed into avatar.jpg and then cropped in place, with the same
                // file as input and output.
                if (MainPageActivity.saveCompressedImage(this, captureUri, imagePath, Boolean.TRUE)) {
                    startCrop(imagePath.toString(), imagePath.toString());
                }
            }
        }
    }

    /**
     * Returns null when either path is null, and startCrop then does nothing. The crop is square
     * (1:1) at 300 by 300 and is written to outputPath rather than returned as data.
     */
    public Intent createCropIntent(String inputPath, String outputPath)
    {
        Intent intent = null;

        if (inputPath != null && outputPath != null)
        {
            intent = new Intent(this, CropImage.class);
            intent.putExtra("input", inputPath);
            intent.putExtra("outPut", outputPath);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 300);
            intent.putExtra("outputY", 300);
            intent.putExtra("return-data", false);
            intent.putExtra("scale", true);
            intent.putExtra("scaleUpIfNeeded", true);
        }

        return intent;
    }

    /**
     * Request code 7 brings the cropped file back to onActivityResult.
     */
    public void startCrop(String inputPath, String outputPath)
    {
        Intent intent = createCropIntent(inputPath, outputPath);
        if (intent != null)
        {
            startActivityForResult(intent, 7);
        }
    }

    /**
     * While the service is null it retries every 200 ms through message 0, and it reads
     * currentAddress only when it finally runs.
     */
    private void addNewAddress() {
        if (playeService != null) {
            PlayeApp.instance.showLoading(this);
            playeService.addAddress(currentAddress);
        } else {
            retryHandler.sendEmptyMessageDelayed(0, 200);
        }
    }

    /**
     * Same retry pattern through message 1, sending currentAddress as an update.
     */
    private void updateAddress() {
        if (playeService != null) {
            PlayeApp.instance.showLoading(this);
            playeService.updateAddress(currentAddress);
        } else {
            retryHandler.sendEmptyMessageDelayed(1, 200);
        }
    }

    /**
     * Same retry pattern through message 2, asking for currentAddress to be removed.
     */
    private void deleteAddress() {
        if (playeService != null) {
            PlayeApp.instance.showLoading(this);
            playeService.removeAddress(currentAddress);
        } else {
            retryHandler.sendEmptyMessageDelayed(2, 200);
        }
    }

    /**
     * Sends customer with saveAction. Loading is shown only when updateProfile returns true,
     * meaning a reply is awaited. Retries go through message 3.
     */
    private void submitProfile() {
        if (playeService != null) {
            boolean bWait = playeService.updateProfile(customer, saveAction);
            if (bWait)
                PlayeApp.instance.showLoading(this);
        } else {
            retryHandler.sendEmptyMessageDelayed(3, 200);
        }
    }

    @Override
    public boolean msgCallback(int msgId, int mainCode, Object obj) {
        super.msgCallback(msgId, mainCode, obj);
        boolean bConsumed = true;
        switch (msgId) {
            case 103:
            {
                // A success reloads addresses and profile. Loading is hidden here only when the
                // header avatar was shown from disk or there is no header image; otherwise a
                // download starts and message 108 hides it.
                if (mainCode == 1) {
                    addresses = PlayeApp.instance.getProfileItems();
                    customer = PlayeApp.instance.loadProfile();
                    if (currentPage == 0)
                        showProfilePage();
                    if (addressAdapter != null) {
                        addressAdapter.setAddresses(addresses);
                    }
                    selectDefaultAddress();
                    if (avatarImage != null && !loadAvatar(avatarImage, true)) {
                        downloadAvatar();
                    } else {
                        PlayeApp.instance.hideLoading();
                    }
                } else {
                    PlayeApp.instance.hideLoading();
                }
            }
            break;
            // A sent code opens the input dialog; a failure only hides loading.
            case 104:
                PlayeApp.instance.hideLoading();
                if (mainCode == 1)
                    showInputDialog();
                break;
            case 107:
            {
                // On success the profile is submitted again as a plain profile save (saveAction
                // 0); a refused code shows the server's message.
                if (mainCode == 1) {
                    saveAction = 0;
                    mobileChanged = false;
                    submitProfile();
                } else {
                    PlayeApp.instance.hideLoading();
                    PlayeApp.instance.showToast((String) obj);
                }
            }
            break;
            // Reloads the header avatar whatever mainCode is.
            case 108:
            {
                PlayeApp.instance.hideLoading();
                loadAvatar(this.avatarImage, true);
            }
            break;
            case 109:
            {
                // A failure only hides loading, and saveAction is reset to 0 in both cases.
                if (mainCode == 1) {
                    PlayeApp.instance.hideLoading();
                    if (saveAction == 1)
                        PlayeApp.instance.showMessageRes(R.string.STR_USER_PROFILE_PWD_SUCCESS);
                    // Password and profile saves return to page 0; an avatar save stays on its
                    // page.
                    if (saveAction != 2)
                        showProfilePage();
                    else {
                        UserProfile2 profile = PlayeApp.instance.getProfile();
                        // After an avatar upload, the local avatar.jpg is copied to the file named
                        // after the new avatar URL's last part. loadAvatar then finds it on
                        // disk without downloading. A failed copy deletes the partial target, so
                        // that no broken file is read later.
                        if (profile != null && profile.avatarUrl != null && profile.avatarUrl.length() > 0 &&
                               customer.avatarPath != null && customer.avatarPath.length() > 0) {
                            String avatarKey = CommonUtils.getFileName(profile.avatarUrl);
                            String playeDir = PlayeDirectory.ensurePlayeDir();
                            playeDir += "/.user";
                            ExternalStorageFile avatarFile = new ExternalStorageFile(playeDir, avatarKey, true);
                            ExternalStorageFile newFile = new ExternalStorageFile(customer.avatarPath, true);
                            try {
                                PlayeUtils.copyFile(newFile, avatarFile);
                            } catch (IOException e) {
                                avatarFile.delete();
                                e.printStackTrace();
                            }
                        }
                    }
                    // After any successful save, the header avatar is reloaded, and it is
                    // downloaded when no local file is found.
                    if (avatarImage != null) {
                        if (!loadAvatar(avatarImage, true))
                            downloadAvatar();
                    }
                } else {
                    PlayeApp.instance.hideLoading();
                }
                saveAction = 0;
            }
            break;
            // Success reloads the addresses and shows the list again.
            case 1000:
                PlayeApp.instance.hideLoading();
                if (mainCode == 1) {
                    addresses = PlayeApp.instance.getProfileItems();
                    showAddressList();
                }
                break;
            // addrSavePending is cleared only on success, so after a failure the next 1001 still
            // returns to the profile page.
            case 1001:
                PlayeApp.instance.hideLoading();
                if (mainCode == 1) {
                    addresses = PlayeApp.instance.getProfileItems();
                    if (addrSavePending)
                        showProfilePage();
                    else
                        showAddressList();
                    addrSavePending = false;
                }
                break;
            // Success reloads the list, clears the selection and resets the swipe list's revealed
            // width to 0 before highlighting the default again.
            case 1002:
                PlayeApp.instance.hideLoading();
                if (mainCode == 1) {
                    addresses = PlayeApp.instance.getProfileItems();
                    selectedAddrIndex = -1;
                    if (addressList != null) {
                        addressList.setRightViewWidth(0);
                    }
                    if (addressAdapter != null) {
                        addressAdapter.setAddresses(addresses);
                    }
                    selectDefaultAddress();
                }
                break;
            default:
                bConsumed = false;
                break;
        }
        return bConsumed;
    }

    /**
     * Records a pending camera (5) or gallery (6) request, page 21 and, for the camera, the
     * capture path, so onActivityResult can restore them if this instance is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (pendingPhotoRequest == 5 || pendingPhotoRequest == 6) {
            outState.putInt("action", pendingPhotoRequest);
            outState.putInt("page", 21);
            if (pendingPhotoRequest == 5)
                outState.putString("path", capturePath);
        }
        super.onSaveInstanceState(outState);
        if (outState != null) {
            PlayeUtils.logError("onSaveInstanceState outState:" + outState);
        }
    }

    /**
     * Encodes at 500 by 500 and sizes the bitmap from the returned matrix. Set modules become
     * opaque black; the others stay 0, which is fully transparent in ARGB_8888. Row i, column j
     * maps to index i*width+j, so row 2, column 3 at width 500 is 1003.
     */
    public Bitmap generateQrCode(String myCodeText) throws WriterException {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        int width = 500;
        int height = 500;
        BitMatrix bitMatrix = qrCodeWriter.encode(myCodeText, BarcodeFormat.QR_CODE, width, height);
        width = bitMatrix.getWidth();
        height = bitMatrix.getHeight();

        int[] pixels = new int[width * height];
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                if (bitMatrix.get(j, i)) {
                    pixels[i * width + j] = 0xFF000000;//黑色
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);//创建图片
        return bitmap;
    }

    /**
     * Bound to the looper of the thread that builds this activity. Each message repeats one
     * service call, which checks playeService again and queues itself anew, so the call keeps
     * retrying until the service exists. Unknown ids are ignored.
     */
    private Handler retryHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    addNewAddress();
                    break;
                case 1:
                    updateAddress();
                    break;
                case 2:
                    deleteAddress();
                    break;
                case 3:
                    submitProfile();
                    break;
                case 4:
                    downloadAvatar();
                    break;
                case 9:
                    requestVerificationCode();
                    break;
                case 10:
                    submitVerificationCode();
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    /**
     * Only logs keyboard changes in the address layout.
     */
    private ImeLineLayout.ImeChangeListener imeListener = new ImeLineLayout.ImeChangeListener() {
        @Override
        public void onImeChanged(boolean bShow) {
            PlayeUtils.logError("[imeChange]bShow="+bShow);
        }
    };

    /**
     * Stores the tapped row for the address-info save and moves the adapter highlight there.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectedAddrIndex = position;
            addressAdapter.setSelectedPosition(position);
            addressAdapter.notifyDataSetInvalidated();
        }
    };

    /**
     * The reveal width of a swiped row is the action layout's measured width plus its side
     * margins, for example 8 + 200 + 8 = 216 px.
     */
    private AddressSwipeListView.SwipeWidthCallback swipeWidthListener = new AddressSwipeListView.SwipeWidthCallback() {
        @Override
        public int measureRightView(View view) {
            View lLActionLayout = view.findViewById(R.id.lLActionLayout);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lLActionLayout.getLayoutParams();
            return params.leftMargin + lLActionLayout.getMeasuredWidth() + params.rightMargin;
        }
    };

    private AddressAdapter.AddressActionListener addressActionListener = new AddressAdapter.AddressActionListener() {
        @Override
        public void onEdit(Address addr) {
            // Editing works on the list's own Address object, which btnSaveAddr then fills from
            // the form.
            isNewAddress = false;
            currentAddress = addr;
            showAddressEditor();
        }

        @Override
        public void onDelete(Address addr) {
            // Deletes right away, with no confirmation step in this class.
            currentAddress = addr;
            deleteAddress();
        }
    };

    List<String> countryCodes = new ArrayList<>();

    /**
     * Preselects the row equal to the code label's text, or row 0 if none matches. The dialog and
     * its data are built once; later calls only reset the selection.
     */
    private void showCountryCodePicker() {
        int currIdx = 0;
        for (int i = 0; i < countryCodes.size(); i++) {
            String s = countryCodes.get(i);
            if (s.contentEquals(profileCountryCodeText.getText().toString())) {
                currIdx = i;
                break;
            }
        }
        if (countryCodePicker == null) {
            countryCodePicker = new PickerDialog(this);
            countryCodePicker.setOnPickerSelectListener(this, null);
            countryCodePicker.setPickerRange(getResources().getColor(R.color.COLOR_NORMAL_TEXT),
                    getResources().getColor(R.color.COLOR_NORMAL_TEXT_COLORFUL));
            countryCodePicker.setTitleRes(R.string.STR_COUNTRY_CODE_LABLE);
            countryCodePicker.setPickerData(countryCodes);
        }
        countryCodePicker.setSelectedIndex(currIdx);
        countryCodePicker.show();
    }

    /**
     * Each region adds "+" followed by its phone code, so 65 gives "+65". It is called once from
     * onCreate; a second call would append every code again.
     */
    private void loadCountryCodes() {
        for (Region region : RegionActivity.loadRegions(this)) {
            String phoneCode = "+" + region.getPhoneCode();
            countryCodes.add(phoneCode);
        }
    }

    @Override
    public void onItemSelected2(int itemIndex, String str, Object tag) {
        if (profileCountryCodeText != null) {
            profileCountryCodeText.setText(str);
        }
    }

    /**
     * Takes the first code in countryCodes order that prefixes phone, so list order decides
     * between overlapping codes. With "+65" matching, "+6512345678" gives prefix "+65", number
     * "12345678" and that code's index. Null, empty or unmatched input gives index 0, an empty
     * prefix and the input as the number.
     */
    public CountryCodeAdapter.PhoneCodeParts parsePhoneNumber(String phone) {
        CountryCodeAdapter.PhoneCodeParts phoneCodeParts = new CountryCodeAdapter.PhoneCodeParts();
        phoneCodeParts.index = 0;
        phoneCodeParts.prefix = "";
        phoneCodeParts.number = phone;
        if (phone == null || phone.length() == 0)
            return phoneCodeParts;
        for (int i = 0; i < countryCodes.size(); i++) {
            String s = countryCodes.get(i);
            if (phone.startsWith(s)) {
                phoneCodeParts.index = i;
                phoneCodeParts.prefix = s;
                phoneCodeParts.number = phone.substring(s.length());
                break;
            }
        }
        return phoneCodeParts;
    }
}
