/*
 * Password dialog that blocks its caller until it ends. showDialog shows the dialog and runs a
 * nested Looper.loop on the calling thread. The confirm button, the Done key, the cancel button or
 * a cancel (back) each end the dialog through endDialog. endDialog stores the result and posts a
 * message to the handler created in showDialog; that handler throws, the throw leaves the nested
 * loop, and showDialog returns the stored result. endDialog needs the handler that showDialog
 * creates, so it must not run first. A password counts as correct when ServerMng already reports
 * it checked, or when verifyPassword returns a value above zero.
 */
package mr.ultrasound.ultrasync.iretrieve;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import mr.ultrasound.ultrasync.R;
import mr.ultrasound.ultrasync.main.ServerMng;

/**
 * Password dialog. showDialog blocks the caller in a nested message loop until confirm, cancel or
 * back ends it.
 */
public class Verify extends Dialog {
    private EditText password;
    private Button confirm;
    private Button cancel;
    /**
     * Null until the dialog ends; showDialog returns it.
     */
    DialogResult dialogResult;

    Handler mHandler;

    public Verify(Activity context) {
        super(context);
        setOwnerActivity(context);
        // This is the class's own no-argument onCreate, not the Dialog lifecycle method, so the
        // views and listeners exist before show is called.
        onCreate();
    }

    public enum DialogResult {
        OK, CANCEL
    }

    public DialogResult getDialogResult() {
        return dialogResult;
    }

    public void setDialogResult(DialogResult dialogResult) {
        this.dialogResult = dialogResult;
    }

    public void onCreate() {
        setContentView(R.layout.check);
        initCtrl();
    }

    private void initCtrl() {
        password = (EditText) findViewById(R.id.password);
        confirm = (Button) findViewById(R.id.confirm);
        confirm.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pw = password.getText().toString();
                boolean ret = checkPassword(pw);
                // A wrong password leaves the dialog open; checkPW has already shown the reason.
                if (ret) {
                    InputMethodManager imm = (InputMethodManager) getContext().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
                    endDialog(DialogResult.OK);
                }
            }
        });
        cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getContext().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
                endDialog(DialogResult.CANCEL);
            }
        });
        // Back (or a touch outside) cancels the dialog; it ends the loop like the cancel button.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                endDialog(DialogResult.CANCEL);
            }
        });
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String pw = password.getText().toString();
                    boolean ret = checkPassword(pw);
                    if (ret) {
                        InputMethodManager imm = (InputMethodManager) getContext().
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
                        endDialog(DialogResult.OK);
                    }
                    // Done is reported as handled even when the password is rejected, so the
                    // keyboard does not perform its default action.
                    handled = true;
                }
                return handled;
            }
        });
    }

    private boolean checkPassword(String pw) {
        boolean ret = false;
        // Once ServerMng reports the password as checked, any input, even empty, is accepted
        // without verification.
        if (ServerMng.getChecked()) {
            ret = true;
        } else {
            if (!ret) {
                ret = checkOnline(pw);
            }
        }
        return ret;
    }

    private boolean checkOnline(String pw) {
        return checkPW(pw, true);
    }

    /**
     * Always shows connectedTip for the result code, success or failure; a result above zero
     * counts as a correct password.
     */
    private boolean checkPW(String pw, boolean writeToDisk) {
        int ret = ServerMng.verifyPassword(getContext(), pw, writeToDisk);
        ServerMng.connectedTip(getContext(), ret);
        return ret > 0;
    }

    public void endDialog(DialogResult result) {
        // The result is stored before the message is sent, so the value is in place when the
        // nested loop exits and showDialog reads it.
        dismiss();
        setDialogResult(result);
        Message msg = mHandler.obtainMessage();
        mHandler.sendMessage(msg);
    }

    public DialogResult showDialog() {
        // The handler throws to leave the nested loop below once the dialog ends
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                throw new RuntimeException();
            }
        };
        super.show();
        try {
            Looper.getMainLooper();
            // Returns only when the handler's exception escapes it. The catch swallows any
            // RuntimeException thrown during the loop, which also ends the wait.
            Looper.loop();
        } catch (RuntimeException e) {
        }
        return dialogResult;
    }
}
