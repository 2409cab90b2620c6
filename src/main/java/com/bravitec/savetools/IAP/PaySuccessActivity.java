/*
 * Shows the screen PayActivity opens after the server confirms an order as paid. Its single button
 * moves the user on to MainActivity.
 */
package com.bravitec.savetools.IAP;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.bravitec.savetools.MainPage.MainActivity;
import com.bravitec.savetools.R;
import com.bravitec.savetools.utils.StatusBarUtil;

/**
 * 支付成功页
 */
public class PaySuccessActivity extends AppCompatActivity implements View.OnClickListener  {

    private Button successBtn;

    private static final String TAG = "MyTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTranslucentStatusBar(this);
        setContentView(R.layout.activity_pay_success);

        successBtn = findViewById(R.id.pay_success_btn);
        successBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Log.i(TAG, "onClick: 支付成功");
        // Starts MainActivity with a plain intent that carries no flags and does not finish this
        // page.
        startActivity(new Intent(this, MainActivity.class));
    }

}
