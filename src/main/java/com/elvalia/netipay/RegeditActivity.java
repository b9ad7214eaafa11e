/*
 * Drives a five-page sign-up wizard. stepGroups holds the page layouts, stepIndex marks the
 * visible one, and showStep is the single place that switches pages, running a check chosen by the
 * target page on forward moves. Moving to page 1 sends a generated code by SMS to the typed
 * number. Page 2 requires that code back, page 3 requires a nickname and login password, and page
 * 4 requires matching pay passwords and then opens the password keyboard. Confirming the keyboard
 * builds an encoded parameter string, turns it into a request URL and hands it to netService.
 * registerCallback reports the outcome and closes the screen on success, while incoming SMS that
 * match the sent text fill the code field.
 */
package com.elvalia.netipay;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalia.pattern.NetipayApp;
import com.elvalia.pattern.PasswordListener;
import com.elvalia.request.NetTask;

import java.util.ArrayList;
import java.util.HashMap;

public class RegeditActivity extends BaseActivity implements com.elvalia.netipay.ActivityCallback {
    /**
     * Index into stepGroups of the page on screen; only showStep writes it, and it stays within
     * 0..4 because showStep ignores out-of-range indexes.
     */
    private int stepIndex = 0;
    /**
     * Stays null when onCreate finishes early for a missing SIM, which is why showStep checks it
     * before use.
     */
    private ArrayList<ViewGroup> stepGroups = null;
    private TextView countryCodeView;
    private EditText phoneInput;
    private TextView phoneLabel;

    private EditText codeInput;
    private EditText nicknameInput;
    private EditText passwordInput;
    private EditText payPasswordInput;
    private EditText confirmPayPasswordInput;
    /**
     * Code from the last sendSmsCode call; onSmsReceived rebuilds the expected message text from
     * it, while the typed code is checked through NetipayApp.checkVerifyCode instead.
     */
    private String verifyCode = "";
    private ImageView nextButton;

    private com.elvalia.pattern.PasswordKeyboard passwordKeyboard;
    HashMap<String,Object> pendingParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.np_regedit);
        // The code is sent by SMS from this device, so without a ready SIM the screen shows a
        // toast and finishes before any view or listener is bound.
        if (!isSimReady()) {
            NetipayApp.getInstance().showToast(R.string.STR_SIM_ABNORMAL);
            this.finish();
        }
        else {
            stepIndex = 0;
            // Position in this list is the step number used by showStep: 0 phone, 1 code, 2
            // nickname and login password, 3 pay password, 4 the last page, where the next button
            // is hidden.
            stepGroups = new ArrayList<>();
            ViewGroup lyFirst = (ViewGroup) findViewById(R.id.lyFirst);
            stepGroups.add(lyFirst);
            ViewGroup lySecond = (ViewGroup) findViewById(R.id.lySecond);
            stepGroups.add(lySecond);
            ViewGroup lyThrid = (ViewGroup) findViewById(R.id.lyThrid);
            stepGroups.add(lyThrid);
            ViewGroup lyFour = (ViewGroup) findViewById(R.id.lyfour);
            stepGroups.add(lyFour);
            ViewGroup lyFive = (ViewGroup) findViewById(R.id.lyfive);
            stepGroups.add(lyFive);


            ImageView backButton = (ImageView) findViewById(R.id.imgvBack);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
            // The title logo acts as a second back button.
            ImageView logButton = (ImageView) findViewById(R.id.imgvTitleLog);
            logButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
            TextView titleText = (TextView) findViewById(R.id.tvTitle);
            titleText.setText(R.string.STR_REGISTER);

            nextButton = (ImageView) findViewById(R.id.imgvNext);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goNext();
                }
            });

            phoneInput = (EditText) findViewById(R.id.etfPhone);

            countryCodeView = (TextView) findViewById(R.id.tvfCode);
            countryCodeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // The calling code shown here is derived from the device country; sendSmsCode prefixes
            // it with "+", while the registration request puts it before the number with no "+".
            String countryCode = AppLog.getCountry(this.getApplicationContext());
            String countryName = AppLog.getCallingCode(this.getApplicationContext(), countryCode);
            countryCodeView.setText(countryName);

            phoneLabel = (TextView) findViewById(R.id.tvsPhone);
            codeInput = (EditText) findViewById(R.id.etsCode);
            TextView resendButton = (TextView) findViewById(R.id.tvsResend);
            resendButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
            resendButton.setTextColor(Color.BLUE);
            // Resend calls sendSmsCode directly without changing page, so each press generates a
            // new code and replaces verifyCode.
            resendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendSmsCode();
                }
            });

            nicknameInput = (EditText)findViewById(R.id.ettNick);
            passwordInput = (EditText)findViewById(R.id.ettPassword);
            payPasswordInput = (EditText) findViewById(R.id.etRePayPass);
            confirmPayPasswordInput = (EditText) findViewById(R.id.etftPay);
            pendingParams = null;
            // validate is false, so the first page appears with no checks; checks run only on
            // forward moves.
            showStep(stepIndex,false);
            // Once the base activity reports ready, backAction registers this activity as the
            // netService listener.
            setActionCallback(backAction);
        }
    }

    private boolean isSimReady() {
        TelephonyManager mTelephonyManager = (TelephonyManager) RegeditActivity.this
                .getSystemService(Context.TELEPHONY_SERVICE);
        // SIM_STATE_READY means a SIM is present and unlocked; absent, locked or unknown states
        // all fail.
        return mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    @SuppressWarnings("deprecation")
    private void goBack(){
        // On the first page back closes the screen; elsewhere it steps back one page without
        // validation, and the fields keep their text.
        if(stepIndex == 0) {
            finish();
        }else {
            showStep(stepIndex-1,false);
        }
    }

    private void goNext(){
        int size =stepGroups.size();
        // The last page has no further step, so next does nothing here; completion goes through
        // the password keyboard instead.
        if(stepIndex == size-1 );
        else{
            showStep(stepIndex + 1,true);
        }
    }

    /**
     * The check is picked by the target index, so moving from page 2 to 3 runs validateNickname.
     * If a check fails it has already shown a toast, and the page and stepIndex stay unchanged.
     */
    private void showStep(int index,boolean validate){
        if(stepGroups !=null) {
            int size = stepGroups.size();
            if(index >= 0 && index <= size -1) {
                if(validate) {
                    if (index == 1) {
                        if (!sendSmsCode())
                            return;
                        else
                            NetipayApp.getInstance().hideSoftInput(phoneInput);
                    } else if (index == 2) {
                        if (!checkSmsCode())
                            return;
                        else
                            NetipayApp.getInstance().hideSoftInput(this.codeInput);
                    } else if(index==3) {
                        if(!validateNickname())
                            return;
                        else {
                            NetipayApp.getInstance().hideSoftInput(nicknameInput);
                            NetipayApp.getInstance().hideSoftInput(passwordInput);
                        }
                    } else if(index==4) {
                        if(!validatePayPassword())
                            return;
                        else {
                            NetipayApp.getInstance().hideSoftInput(payPasswordInput);
                            NetipayApp.getInstance().hideSoftInput(confirmPayPasswordInput);
                        }
                    }
                }

                // Only the last page hides the next button, because registration is finished from
                // the keyboard there.
                if(index >= 4)
                    nextButton.setVisibility(View.GONE);
                else
                    nextButton.setVisibility(View.VISIBLE);

                // Other pages become INVISIBLE, not GONE, so they still take up layout space; null
                // entries, from ids not found, are skipped.
                for(int i =0;i<size;i++){
                    ViewGroup stepLayout = stepGroups.get(i);
                    if(stepLayout == null)continue;
                    if(i == index){
                        stepLayout.setVisibility(View.VISIBLE);
                    }else{
                        stepLayout.setVisibility(View.INVISIBLE);
                    }
                }
                // Updated only after the switch, so a failed check leaves the wizard where it was.
                stepIndex = index;
            }
        }
    }

    /**
     * Sends a fresh code and returns true; an empty number or one of 1 to 3 characters is
     * rejected. For example, "12" has length 2 and gives the length-limit toast and false.
     */
    private boolean sendSmsCode() {
//1.获取输入框中的手机号
        String phone = phoneInput.getText().toString().trim();
        int length = phone.length();
        if (length < 1)
        {
            NetipayApp.getInstance().showToast(R.string.STR_INPUT_PHONENUMBER);
            return false;
        } else if (length < 4){
            NetipayApp.getInstance().showToast(R.string.STR_PHONE_NUMER_LIMIT);
            return false;
        }
        else
        {
//2.生成短信码
            this.verifyCode = NetipayApp.getInstance().generateVerifyCode();
            // The template's "%s" is replaced by the code; onSmsReceived rebuilds this same text
            // to recognise the incoming message.
            String content = getText(R.string.STR_SMS_TIPS).toString().trim().replace("%s",verifyCode);

//3.发送短信到客户端
            String phoneText = "+"+countryCodeView.getText().toString()+phoneInput.getText().toString();
            // Destination is "+", the calling-code text and the raw untrimmed input; code "44" and
            // input "7700" give "+447700". No sent or delivery intents are passed, so the method
            // returns true whatever happens to the message.
            SmsManager.getDefault().sendTextMessage(phoneText, null, content, null, null);
//4.保存手机号
            String text = (String) getText(R.string.STR_PHONE_NUMBER);
            // Shows the full destination on the code page so the user can see where the code went.
            phoneLabel.setText(text + ":" + phoneText);
            NetipayApp.getInstance().showToast(R.string.STR_CODE_SEND);

            return true;
        }
    }

    /**
     * Empty input gets its own toast; otherwise the decision belongs to
     * NetipayApp.checkVerifyCode, not to the local verifyCode field.
     */
    private boolean checkSmsCode(){
//1.获取短信码
        String codes = codeInput.getText().toString().trim();
//2.跟当前的短信码比较
        if(codes.length()<1){
            NetipayApp.getInstance().showToast(R.string.STR_INPUT_CODE_RECEIVED);
            return false;
        }
        else if(!NetipayApp.getInstance().checkVerifyCode(codes)){
            NetipayApp.getInstance().showToast(R.string.STR_CODE_WRONG );
            return false;
        }
        return true;
    }

    /**
     * Page 2 holds both the nickname and the login password, so this validates both. Checks run in
     * order: empty, shorter than 4, contains a space, then the password. Trimming first means edge
     * spaces don't count, so "ab c" passes the length check and fails on the space.
     */
    private boolean validateNickname(){
        String nick = nicknameInput.getText().toString().trim();
        int length = nick.length();
        if (length < 1)
        {
            NetipayApp.getInstance().showToast(R.string.STR_INPUT_NICKNAME);
            return false;
        } else if (length > 0 && length < 4){
            NetipayApp.getInstance().showToast(R.string.STR_NICKNAME_LIMIT);
            return false;
        } else if (nick.contains(" ")){
            NetipayApp.getInstance().showToast(R.string.STR_NICKNAME_CONSISTS);
            return false;
        }
        else
        {
            String password = passwordInput.getText().toString().trim();
            return validatePassword(password);
        }
    }

    /**
     * Shared by login and pay passwords: a password needs at least 6 characters, all ASCII letters
     * or digits. "abc12" gets the length toast, "abc 123" the character toast, and "abc123"
     * passes.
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
            // Any character outside A-Z, a-z and 0-9 fails with the same toast as the whitespace
            // check above.
            if(password.matches("^[A-Za-z0-9]+$")){
                return true;
            }
            else {
                NetipayApp.getInstance().showToast(R.string.STR_PASSWORD_CONSISTS);
                return false;
            }
        }
    }

    /**
     * Each field is checked alone and shows its own toast; && skips the second when the first
     * fails. When both match, the keyboard is created once, reused and shown, and true lets
     * showStep move to page 4.
     */
    private boolean validatePayPassword(){
        String password = payPasswordInput.getText().toString().trim();
        String rePassword = confirmPayPasswordInput.getText().toString().trim();
        if (validatePassword(password)&&validatePassword(rePassword)){
            if(!password.equals(rePassword)) {
                NetipayApp.getInstance().showToast(R.string.STR_DIFFERENT_PASSWORD);
                return false;
            }
            else{
                if(passwordKeyboard == null){
                    passwordKeyboard = new com.elvalia.pattern.PasswordKeyboard(this,stepListener,null);
                }
                passwordKeyboard.show();
                return true;
            }
        }
        return false;
    }

    /**
     * Runs when the password keyboard is confirmed; the pattern password comes from NetipayApp's
     * pattern lock.
     */
    private PasswordListener stepListener = new PasswordListener() {

        @Override
        public void onConfirm(Object attach) {
            //1.组合上传参数
            String nickname = nicknameInput.getText().toString().trim();
            String mobile = phoneInput.getText().toString().trim();
            // Both passwords pass through AppLog.encryptPassword; the pay password is read from
            // the confirm field, which validatePayPassword already matched to the first.
            String loginPassword = AppLog.encryptPassword(passwordInput.getText().toString().trim());
            String payPassword = AppLog.encryptPassword(confirmPayPasswordInput.getText().toString().trim());
            String graphPwd = NetipayApp.getInstance().getPatternLock().getPassword();
            String phone = countryCodeView.getText().toString().trim();
            // Calling code and number are joined with no "+", e.g. "44" and "7700" give "447700",
            // unlike the SMS destination.
            mobile = phone+mobile;
            StringBuilder param = NetipayApp.getInstance().createParams();
            // Only the nickname is URL-encoded; the other values are appended as they are, and the
            // string ends with "&".
            param.append("&mobile="+mobile).append("&passlogin="+loginPassword)
                    .append("&passpay="+payPassword).append("&nickname="+Uri.encode(nickname))
                    .append("&passgraph="+ AppLog.encryptGraphPassword(graphPwd)+"&");
            // graphPwd is reused to hold the request string and then the URL; a null URL means
            // nothing is sent and the keyboard confirm ends here.
            graphPwd = AppLog.buildRequest(RegeditActivity.this, param.toString());

            graphPwd = NetipayApp.getInstance().buildUrl(8, graphPwd);

            if(graphPwd != null){

                Object obj = null;
                NetTask netTask = new NetTask(1, obj, registerCallback);
                // Without a netService the callback gets retCode 1, which shows the failure toast,
                // and the screen closes.
                if(netService != null) {
                    AppLog.showProgress(RegeditActivity.this);
                    netService.request(graphPwd, netTask);
                }
                else{
                    registerCallback.onComplete(1,null,null);
                    finish();
                }
            }
        }

        @Override
        public void onCancel(Object attach) {
            // Cancelling the keyboard steps back one page, normally from page 4 to page 3.
            goBack();
        }
    };

    /**
     * retCode 1, 2 and 3 map to failure, no-network and data-error toasts; any other value counts
     * as success. For example, 0 shows the success message with calling code and number, then
     * closes the screen.
     */
    private NetTask.TaskCallback registerCallback = new NetTask.TaskCallback() {
        @Override
        public void onComplete(int retCode, Object result, Object downloadParameter) {
            AppLog.hideProgress();
            AppLog.log("RegeditActivity download_finish Reason:"+retCode);
            if(retCode == 1){
                NetipayApp.getInstance().showToast(R.string.STR_REGEDIT_FAILTURE);
            }
            else if(retCode == 2){
                NetipayApp.getInstance().showToast(R.string.STR_NO_NETWORK);
            }else if(retCode == 3){
                NetipayApp.getInstance().showToast(R.string.STR_REGEDIT_DATA_ERROR);
            }
            else{

                String mobile = phoneInput.getText().toString().trim();
                String phone = countryCodeView.getText().toString().trim();
                mobile = phone+mobile;

                String successful = getText(R.string.STR_REGEDIT_SUCC).toString()+" "+mobile;
                NetipayApp.getInstance().showMessage(successful);

                finish();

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
            netService.setListener(RegeditActivity.this);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        boolean handled = false;
        if(stepIndex == 4&& passwordKeyboard != null){
            handled = passwordKeyboard.onKeyDown(keyCode, event);
        }

        if (handled == false) {
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                goBack();
                handled = true;
            } else {
                handled = super.onKeyDown(keyCode, event);
            }
        }
        return handled;
    }

    @Override
    protected void onSaveInstanceState(Bundle save) {
        // On the last page the keyboard writes its own state into the bundle before the framework
        // state is saved.
        if(stepIndex==4) {
            if(passwordKeyboard == null)
                return;
            passwordKeyboard.saveState(save);
        }
        super.onSaveInstanceState(save);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the keyboard and drops the reference so it is not reused after destroy.
        if(passwordKeyboard != null){
            passwordKeyboard.destroy();
            passwordKeyboard = null;
        }
    }

    @Override
    public void onSmsReceived(String address,String body){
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
        // Only request code 1 with RESULT_OK and an "id" extra replaces the calling-code text;
        // here it is stored without "+".
        if (requestCode == 1 && resultCode == RESULT_OK)
            if (data != null) {
                String countryCodeName = data.getStringExtra("id");
                if (countryCodeName != null) {
                    countryCodeView.setText(countryCodeName + "");
                }
            }
    }
}
