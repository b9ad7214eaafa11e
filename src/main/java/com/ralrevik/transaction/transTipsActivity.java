/*
 * Shows the checkout completion screen under a custom title bar. When started with a "type" extra,
 * it wires three buttons. Each button opens the transactions, vault or main page screen and then
 * closes this screen. The back control also leads to the main page.
 */
package com.ralrevik.transaction;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.ralrevik.activity.MainPageActivity;
import com.ralrevik.activity.TransactionsActivity;
import com.ralrevik.activity.VaultActivity;
import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.R;

public class transTipsActivity extends BaseFrameActivity implements OnClickListener{

    Button vaultButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android needs the custom title feature requested before setContentView; the title layout
        // is applied after the content is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.playe_transaction_succ);
        getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.playe_nomal_title);
        
        setPageType(25);
        setTitleRes(R.string.STR_CHECKOUT);
        setBackClickListener(this);
        
        Intent intent = getIntent();
        // With no launching intent the screen closes at once.
        if (intent == null){
            finish();
            return;
        }
        
        // Without a "type" extra the three buttons get no click listener, so only the back control
        // set by setBackClickListener reacts.
        if (intent.hasExtra("type")){
            intent.getIntExtra("type", 0);
            Button tranBtn = (Button) findViewById(R.id.btnGotoTran);
            tranBtn.setOnClickListener(this);
            ((Button) findViewById(R.id.btnGoHome)).setOnClickListener(this);
            vaultButton = (Button) findViewById(R.id.btnVault);
            vaultButton.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Every branch that navigates calls finish(), so going back from the new screen does not
        // return here. The imgvBack id shares the home branch.
        switch(v.getId()){
        case R.id.btnGotoTran:
            startActivity(new Intent(this, TransactionsActivity.class));
            finish();
            break;
        case R.id.btnVault:
            startActivity(new Intent(this, VaultActivity.class));
            finish();
            break;
        case R.id.imgvBack:
        case R.id.btnGoHome:
            startActivity(new Intent(this, MainPageActivity.class));
            finish();
            break;
        default:
            break;
        }
    }
}
