/*
 * Modal dialog with a title, a message and up to two buttons, built from values stored before it
 * is shown. The constructor and setters only record text, alignment and button mode. onCreate runs
 * on first show: it inflates the layout, copies those values into the views, narrows the window to
 * 250dp and wires both buttons to dismiss the dialog and then report 0 or 1 to the listener.
 * getClickableSpan builds a linked message for setSpannableString, and a plain message takes
 * precedence when both are set.
 */
package com.bravitec.savetools.alert;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bravitec.savetools.Me.STWebActivity;
import com.bravitec.savetools.R;

public class CommonAlert extends AlertDialog {

    public interface ClickListener{
        public void onClick(int action); //0 cancel, 1 confirm
    }

    private String title=null;
    private String message=null;
    private SpannableString spannableString=null;
    private String cancel=null;
    private String confirm=null;

    private TextView titleTV;
    private TextView msgTv;
    private Button cancelBtn;
    private Button confirmBtn;
    private ClickListener clickListener;
    private Context context;
    /**
     * Kept in a field because the message view exists only after onCreate, so a setMessageCenter
     * call made before show still takes effect.
     */
    private int textAlignment = View.TEXT_ALIGNMENT_INHERIT;
    private boolean onlyOneButton = false;


    /**
     * Leaves every text field and the listener null; setText(null) renders empty labels, and
     * button clicks then only dismiss.
     */
    protected CommonAlert(Context context) {
        super(context);
        this.context = context;
    }

    public CommonAlert(Context context, String title, String message, String cancel, String confirm, ClickListener clickListener) {
        super(context);
        this.title = title;
        this.message = message;
        this.cancel = cancel;
        this.confirm = confirm;
        this.context = context;
        this.clickListener = clickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_alert);
        titleTV = findViewById(R.id.alert_title);
        msgTv = findViewById(R.id.alert_message);
        cancelBtn = findViewById(R.id.alert_cancel);
        confirmBtn = findViewById(R.id.alert_confirm);

        titleTV.setText(title);
        msgTv.setTextAlignment(textAlignment);
        // A non-null plain message wins, so the spannable text is used only when message is null,
        // as after the protected constructor or when null is passed.
        if(message!=null){
            msgTv.setText(message);
        }else if(spannableString!=null){
            msgTv.setText(spannableString);
            // LinkMovementMethod routes touches to ClickableSpan.onClick; without it the links
            // render but do nothing. The dialog is also made non-cancelable, so back or an outside
            // tap cannot skip it.
            msgTv.setMovementMethod(LinkMovementMethod.getInstance());
            setCancelable(false);
        }
        cancelBtn.setText(cancel);
        confirmBtn.setText(confirm);
        if (onlyOneButton) cancelBtn.setVisibility(View.GONE);

        Window win = this.getWindow();
        win.getDecorView().setBackgroundResource(R.drawable.round);
        WindowManager.LayoutParams params = win.getAttributes();
        // 250dp converted to pixels for this screen, e.g. 250 × 3.0 density = 750 px; the cast
        // drops any fraction.
        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, context.getResources().getDisplayMetrics());
        params.width = (int) width;
        win.setAttributes(params);
        win.getDecorView().setPadding(0, 0, 0, 0);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss comes before the callback, so the listener runs with the dialog already
                // closing; the listener is optional.
                dismiss();
                if(clickListener!=null) clickListener.onClick(0);
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(clickListener!=null) clickListener.onClick(1);
            }
        });
    }

    public void setSpannableString(SpannableString spannableString) {
        this.spannableString = spannableString;
    }

    /**
     * Works before and after show: it updates the live view if onCreate has run, and the stored
     * value covers the case where it has not.
     */
    public void setMessageCenter(){
        if(msgTv!=null) msgTv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        textAlignment = View.TEXT_ALIGNMENT_CENTER;

    }

    /**
     * Same pattern as setMessageCenter: hides the cancel button now if it exists and remembers the
     * choice for onCreate.
     */
    public void setAlertOnlyOneButton(){
        if(cancelBtn!=null) cancelBtn.setVisibility(View.GONE);
        onlyOneButton = true;
    }

    /**
     * Loads the agreement text and turns two fixed character ranges, 66–72 and 73–79 (end
     * exclusive), into underlined blue links that open in-app web pages. Each range is applied
     * only when the string is longer than its end index, so a shorter text gets no link instead of
     * an out-of-range setSpan exception.
     */
    public static SpannableString getClickableSpan(final Context context){
        SpannableString spStr= new SpannableString(context.getString(R.string.agreement_content));
        if(spStr.length()>72){
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(true);
                }

                @Override
                public void onClick(View widget) {
                    String url ="https://docs.example/product/onesave_user.html";
                    String title ="用户协议";
                    STWebActivity.startWebActivity(context, title, url);
                }
            };
            spStr.setSpan(clickableSpan,66,72, 33);
            spStr.setSpan(new ForegroundColorSpan(context.getColor(R.color.colorBlue)), 66, 72, 33);
        }

        if(spStr.length()>79){
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(true);
                }

                @Override
                public void onClick(View widget) {
                    String url ="https://docs.example/product/onesave_privacy.html";
                    String title ="隐私政策";
                    STWebActivity.startWebActivity(context, title, url);
                }
            };
            spStr.setSpan(clickableSpan,73,79, 33);
            spStr.setSpan(new ForegroundColorSpan(context.getColor(R.color.colorBlue)), 73, 79, 33);
        }
        return spStr;
    }

}
