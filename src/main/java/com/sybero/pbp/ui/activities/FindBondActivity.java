/*
 * Full-screen search dialog with a search box plus back and clear icons. It raises the soft
 * keyboard shortly after creation. When the keyboard's search or enter action fires, it hands the
 * typed text to a caller-supplied ClickListenerInterface and closes. Callers must pass an Activity
 * as the context and call setClicklistener before the user can submit.
 */
package com.sybero.pbp.ui.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybero.pbp.R;
import com.sybero.pbp.utils.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

public class FindBondActivity extends Dialog {
    public static final String TAG = LogUtils.makeLogTag(SearchDiscountActivity.class);
    private EditText discountSearch; // 搜索框
    private ImageView back;// 返回按钮
    private ImageView cancel; // 清楚按钮

    /**
     * Receives the search text. It must be set before a search action, or the doConfirm call
     * throws a NullPointerException.
     */
    private ClickListenerInterface clickListenerInterface;

    private Context context;

    public FindBondActivity(Context context) {
        super(context, R.style.Dialog_Fullscreen);
        // The cast requires an Activity context; any other Context throws ClassCastException here.
        this.setOwnerActivity((Activity) context);
        this.context = context;
    }

    public void setClicklistener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        setListern();
    }

    private void setListern() {

        discountSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers the enter key and IME_ACTION_SEARCH the keyboard's search
                // button. Returning false leaves the event unconsumed.
                if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    clickListenerInterface.doConfirm(discountSearch.getText().toString());
                    // This cancel() is the Dialog method that closes the dialog, not the ImageView
                    // field of the same name.
                    cancel();
                }
                return false;
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears the query but keeps the dialog open.
                discountSearch.setText("");
            }
        });

    }

    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.find_number, null);
        setContentView(view);

        back = (ImageView) view.findViewById(R.id.back);
        cancel = (ImageView) view.findViewById(R.id.cancel);
        discountSearch = (EditText) view.findViewById(R.id.discount_search);
        // TimerTask.run executes on the Timer's own background thread, so the keyboard call is
        // posted back to the view's UI thread. The 200 ms delay lets the dialog appear before
        // focus is requested.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                discountSearch.post(new Runnable() {
                    @Override
                    public void run() {
                        showKeyboard();
                    }
                });
            }

        }, 200);
    }

    public void showKeyboard() {
        // Public, so it can be called before initView has bound the field; the null check skips it
        // then.
        if (discountSearch != null) {
            // 设置可获得焦点
            discountSearch.setFocusable(true);
            discountSearch.setFocusableInTouchMode(true);
            // 请求获得焦点
            discountSearch.requestFocus();
            // 调用系统输入法
            InputMethodManager inputManager = (InputMethodManager) discountSearch.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(discountSearch, 0);
        }
    }

    /**
     * Callback for the dialog's owner; doConfirm gets the search text exactly as typed.
     */
    public interface ClickListenerInterface {

        public void doConfirm(String search);

        public void doCancel();
    }
}
