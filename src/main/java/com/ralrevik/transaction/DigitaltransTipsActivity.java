/*
 * Shows a screen with a custom title and three buttons leading to the main page, the vault or the
 * transactions list. Each choice, including the back arrow, starts its target and finishes this
 * activity, so returning does not land here again.
 */
package com.ralrevik.transaction;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.ralrevik.activity.MainPageActivity;
import com.ralrevik.activity.TransactionsActivity;
import com.ralrevik.activity.VaultActivity;
import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.R;

public class DigitaltransTipsActivity extends BaseFrameActivity implements View.OnClickListener{
    Button vaultButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView, and its layout is
        // installed with setFeatureInt after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.playe_transaction_succ_digital);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.playe_nomal_title);
        this.setPageType(25);

        setTitleRes(R.string.STR_CHECKOUT);
        setBackClickListener(this);
        Button GoTran = (Button) findViewById(R.id.btnGotoTran);
        GoTran.setOnClickListener(this);

        Button GoHome=(Button)findViewById(R.id.btnGoHome);
        GoHome.setOnClickListener(this);

        vaultButton=findViewById(R.id.btnVault);
        vaultButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            // Back goes to the main page like the home button, rather than popping the stack.
            case R.id.imgvBack:
            case R.id.btnGoHome:
                startActivity(new Intent(DigitaltransTipsActivity.this, MainPageActivity.class));
                finish();
                break;
            case R.id.btnVault:
                startActivity(new Intent(DigitaltransTipsActivity.this, VaultActivity.class));
                finish();
                break;
            case R.id.btnGotoTran:
                startActivity(new Intent(DigitaltransTipsActivity.this, TransactionsActivity.class));
                finish();
                break;
        }
    }
}
