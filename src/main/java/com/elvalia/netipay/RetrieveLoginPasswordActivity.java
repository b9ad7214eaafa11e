/*
 * Runs a five-page login-password reset wizard on the same pattern as sign-up: stepGroups holds
 * the pages, stepIndex the shown one, and showStep validates the target page on forward moves.
 * Next advances only while the SMS option is checked; otherwise it starts a phone call. Moving to
 * page 2 sends an SMS code, page 3 requires that code, and page 4 requires a well-formed pay
 * password. Next on the last page validates the new login password and submits it through
 * submitPasswordReset, and resetCallback reports the result and closes the screen on success.
 * Incoming SMS that match the sent text fill the code field.
 */
package com.elvalia.netipay;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elvalia.pattern.NetipayApp;
import com.elvalia.request.NetTask;

import java.util.ArrayList;

public class RetrieveLoginPasswordActivity extends BaseActivity implements com.elvalia.netipay.ActivityCallback {
    /**
     * Page on screen, written only by showStep and kept within 0..4.
     */
    private int stepIndex = 0;
    private ArrayList<ViewGroup> stepGroups = null;

    private EditText phoneInput;
    private TextView countryCodeView;
    private TextView phoneLabel;
    private EditText codeInput;
    /**
     * Code from the last sendSmsCode call, used by onSmsReceived to rebuild the expected message
     * text.
     */
    private String verifyCode = "";
    private EditText payPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmNewPasswordInput;
    private ImageView nextButton;
    /**
     * The two options are kept mutually exclusive by their own click listeners.
     */
    private RadioButton smsRadio;
    private RadioButton contactRadio;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.np_forget_password);

        ImageView backButton = (ImageView) findViewById(R.id.imgvBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        ImageView logButton = (ImageView) findViewById(R.id.imgvTitleLog);
        logButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goBack();
            }
        });

        TextView titleText = (TextView) findViewById(R.id.tvTitle);
        titleText.setText(R.string.STR_RETRIEVE_PASSWORD);

        nextButton = (ImageView) findViewById(R.id.imgvNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The option is read on every press, not only on the first page. ACTION_CALL dials
                // directly and needs the CALL_PHONE permission.
                if(smsRadio.isChecked())
                    goNext();
                else{
                    Uri uri = Uri.parse("tel:+15555550100");
                    Intent intent = new Intent(Intent.ACTION_CALL, uri);
                    startActivity(intent);
                }
            }
        });

        stepIndex = 0;
        // Position in this list is the step number: moving 0 to 1 runs no check, 1 to 2 sends the
        // SMS, 2 to 3 checks the code, and 3 to 4 checks the pay password.
        stepGroups = new ArrayList<>();
        ViewGroup lyReFirst = (ViewGroup) findViewById(R.id.lyReFirst);
        stepGroups.add(lyReFirst);
        ViewGroup lyReSecond = (ViewGroup) findViewById(R.id.lyReSecond);
        stepGroups.add(lyReSecond);
        ViewGroup lyReThrid = (ViewGroup) findViewById(R.id.lyReThrid);
        stepGroups.add(lyReThrid);
        ViewGroup lyReFour = (ViewGroup) findViewById(R.id.lyReFour);
        stepGroups.add(lyReFour);
        ViewGroup lyReFive = (ViewGroup) findViewById(R.id.lyReFive);
        stepGroups.add(lyReFive);


        phoneInput = (EditText) findViewById(R.id.etfPhone);
        countryCodeView = (TextView) findViewById(R.id.tvfCode);

        // The calling code starts without "+"; sendSmsCode adds one when building the SMS
        // destination.
        String countryCode = AppLog.getCountry(this.getApplicationContext());
        String countryName = AppLog.getCallingCode(this.getApplicationContext(), countryCode);
        countryCodeView.setText(countryName);

        countryCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        phoneLabel = (TextView) findViewById(R.id.tvsPhone);
        codeInput = (EditText) findViewById(R.id.etsCode);
        TextView resendButton = (TextView) findViewById(R.id.tvsResend);
        resendButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        resendButton.setTextColor(Color.BLUE);
        // Resend generates and sends a new code without changing page, replacing verifyCode.
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendSmsCode();
            }
        });

        payPasswordInput = (EditText)findViewById(R.id.etRePayPass);
        newPasswordInput = (EditText)findViewById(R.id.etNewLoginPassword);
        confirmNewPasswordInput = (EditText)findViewById(R.id.ettNewLoginPassword);
        smsRadio = (RadioButton) findViewById(R.id.rbSms);
        // The SMS option is selected by default, so next advances until the contact option is
        // picked.
        smsRadio.setChecked(true);
        smsRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking one option unchecks the other so only one stays selected.
                contactRadio.setChecked(false);
            }
        });
        contactRadio = (RadioButton) findViewById(R.id.rbContact);
        contactRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                smsRadio.setChecked(false);
            }
        });
        // Shows the first page without checks; setActionCallback then registers this screen with
        // netService once ready.
        showStep(stepIndex,false);
        setActionCallback(backAction);
    }

    private void goBack(){
        // On the first page back closes the screen; elsewhere it steps back one page without
        // validation.
        if(stepIndex == 0) {
            finish();
        }else {
            showStep(stepIndex-1,false);
        }
    }

    private void goNext(){
        int size =stepGroups.size();
        // On the last page next submits instead of switching pages. submitPasswordReset shows its
        // own toasts on failure, so nothing more is done here.
        if(stepIndex == size-1 ){
            NetipayApp.getInstance().hideSoftInput(this.newPasswordInput);
            if(!submitPasswordReset()) {
            }
        }else{
            showStep(stepIndex + 1,true);
        }
    }

    /**
     * Same switching rules as sign-up, but index 1 has no check and the next button stays visible
     * on every page.
     */
    private void showStep(int index,boolean validate){
        if(stepGroups !=null) {
            int size = stepGroups.size();
            if(index >= 0 && index <= size -1) {
                if(validate) {
                    if (index == 2) {
                        if (!sendSmsCode())
                            return;
                        else
                            NetipayApp.getInstance().hideSoftInput(phoneInput);
                    } else if (index == 3) {
                        if (!checkSmsCode())
                            return;
                        else
                            NetipayApp.getInstance().hideSoftInput(this.codeInput);
                    } else if(index==4) {
                        if(!validatePayPassword())
                            return;
                        else
                            NetipayApp.getInstance().hideSoftInput(payPasswordInput);
                    }
                }
                // Other pages become INVISIBLE, so they keep their layout space; null entries are
                // skipped.
                for(int i =0;i<size;i++){
                    ViewGroup stepLayout = stepGroups.get(i);
                    if(stepLayout == null)continue;
                    if(i == index){
                        stepLayout.setVisibility(View.VISIBLE);
                    }else{
                        stepLayout.setVisibility(View.INVISIBLE);
                    }
                }
                stepIndex = index;
            }
        }
    }


    /**
     * Unlike sign-up, only an empty number is rejected; there is no minimum length.
     */
    private boolean sendSmsCode() {
        String phone = phoneInput.getText().toString().trim();
        int length = phone.length();
        if (length < 1)
        {
            NetipayApp.getInstance().showToast(R.string.STR_INPUT_PHONENUMBER);
            return false;
        }
        else
        {
//-----send sms code random--------------------------------------------------
               this.verifyCode = NetipayApp.getInstance().generateVerifyCode();
               String content = getText(R.string.STR_SMS_TIPS).toString().trim().replace("%s",verifyCode);
//        3.发送短信到客户端
               String phoneText = "+"+countryCodeView.getText().toString()+phoneInput.getText().toString();
               // Destination is "+", the calling-code text and the untrimmed input; no sent or
               // delivery intents are passed, so true is returned once the send is requested.
               SmsManager.getDefault().sendTextMessage(phoneText, null, content, null, null);
//        4.保存手机号
               String text = (String) getText(R.string.STR_PHONE_NUMBER);
               phoneLabel.setText(text + ":" + phoneText);
               NetipayApp.getInstance().showToast(R.string.STR_CODE_SEND);

//-----send sms code--------------------------------------------------
            return true;
        }
    }

    /**
     * Empty input gets its own toast; otherwise NetipayApp.checkVerifyCode decides.
     */
    private boolean checkSmsCode(){
        String codes = codeInput.getText().toString().trim();
        if(codes.length()<1){
            NetipayApp.getInstance().showToast(R.string.STR_INPUT_CODE_RECEIVED );
            return false;
        }
        else if(!NetipayApp.getInstance().checkVerifyCode(codes)){
            NetipayApp.getInstance().showToast(R.string.STR_CODE_WRONG );
            return false;
        }
        return true;
    }

    /**
     * A password needs at least 6 characters, all ASCII letters or digits, e.g. "abc12" fails on
     * length and "abc123" passes.
     */
    private boolean validatePassword(String password){
        int length = password.length();
        if (length < 1)
        {
            NetipayApp.getInstance().showToast(R.string.STR_INPUT_PASSWORD);
            return false;
        } else if (length < 6){
            NetipayApp.getInstance().showToast(R.string.STR_PASSWORD_LIMIT);
            return false;
        }
        else if (password.matches("\\n[\\s| ]*\\r")){
            NetipayApp.getInstance().showToast(R.string.STR_PASSWORD_CONSISTS);
            return false;
        }
        else
        {
            if(password.matches("^[A-Za-z0-9]+$")){
                return true;
            }
            else {
                NetipayApp.getInstance().showToast(R.string.STR_PASSWORD_CONSISTS);
                return false;
            }
        }
    }

    private boolean validatePayPassword(){
        String password = payPasswordInput.getText().toString().trim();
        // Only the format is checked here; a pay password that does not match the account shows up
        // only as retCode 3 in resetCallback.
        return validatePassword(password);
    }

    /**
     * Returns true once the request is dispatched or the no-service fallback runs. It returns
     * false when the new password is invalid, the confirmation differs, or buildUrl yields null.
     * The confirmation is not validated alone, because it must equal the already validated new
     * password.
     */
    private boolean submitPasswordReset(){
        String newPassword = newPasswordInput.getText().toString().trim();
        if(this.validatePassword(newPassword)){
            String reNewPassword = this.confirmNewPasswordInput.getText().toString().trim();
            if(!newPassword.equals(reNewPassword)){
                NetipayApp.getInstance().showToast(R.string.STR_DIFFERENT_PASSWORD);
                return false;
            }
            else{
                newPassword = AppLog.encryptPassword(newPassword);
                String phone = countryCodeView.getText().toString().trim();
                String mobile = phoneInput.getText().toString().trim();
                // Calling code and number are joined with no "+", matching the sign-up request
                // format.
                mobile = phone+mobile;
                String paypassword = AppLog.encryptPassword(payPasswordInput.getText().toString().trim());
                StringBuilder param = NetipayApp.getInstance().createParams();
                // Both passwords are encrypted values; item is always 1 and the string ends with
                // "&".
                param.append("&mobile="+mobile).append("&pwd="+newPassword).append("&passpay="+paypassword).append("&item="+1+"&");
                String msg = AppLog.buildRequest(this, param.toString());
                String grPwd = NetipayApp.getInstance().buildUrl(10, msg);
                if(grPwd!=null){
                    Object obj = null;
                    NetTask netTask = new NetTask(8, obj, resetCallback);
                    if(this.netService!=null){
                        AppLog.showProgress(RetrieveLoginPasswordActivity.this);
                        this.netService.request(grPwd,netTask);
                    }
                    else{
                        // Without a netService the callback gets retCode 1, which shows the
                        // no-network toast, and the screen closes.
                        resetCallback.onComplete(1,null,null);
                        finish();
                    }
                    return true;
                }
                return false;
            }
        }

        return false;
    }

    /**
     * Only retCode 0 counts as success and closes the screen; 3 reports a wrong pay password, and
     * 1 or any other value shows the no-network toast. This is the reverse of sign-up, where
     * unlisted codes mean success.
     */
    private NetTask.TaskCallback resetCallback = new NetTask.TaskCallback() {
        @Override
        public void onComplete(int retCode, Object result, Object downloadParameter) {
            AppLog.hideProgress();
            AppLog.log("RetrieveLoginPasswordActivity download_finish Reason:"+retCode);
            if(retCode == 1){
                NetipayApp.getInstance().showToast(R.string.STR_NO_NETWORK );
            }
            else if(retCode == 0){
                NetipayApp.getInstance().showToast(R.string.STR_MODIFY_PASSWORD_SUCC);
                finish();
            }
            else if(retCode == 3){
                NetipayApp.getInstance().showToast(R.string.STR_PAY_PASSWORD_WRONG);
            }
            else{
                NetipayApp.getInstance().showToast(R.string.STR_NO_NETWORK );
            }

        }
    };

    @Override
    public void onSimStateChanged(boolean isAbnormal) {
    }

    private ActionCallback backAction = new ActionCallback() {

        @Override
        public void onReady() {
            // Registers this activity as the netService listener once the service is available.
            netService.setListener(RetrieveLoginPasswordActivity.this);
        }
    };

    @Override
    public void onSmsReceived(String address,String body){
        // Fills the code field only when the sender contains the typed number and the body equals
        // the sent text ignoring case; the user still presses next to verify.
        if(address!=null && address.contains(phoneInput.getText().toString().trim())){
            String tip = getText(R.string.STR_SMS_TIPS).toString().trim().replace("%s",verifyCode);
            if(tip.equalsIgnoreCase(body)){
                this.codeInput.setText(verifyCode);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK and an "id" extra replaces the calling code, stored
        // here with a leading "+".
        if (requestCode == 1 && resultCode == RESULT_OK)
            if (data != null) {
                String countryCodeName = data.getStringExtra("id");
                if (countryCodeName != null) {
                    countryCodeView.setText("+"+countryCodeName + "");
                }
            }
    }
}
