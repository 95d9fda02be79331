// Stand-in for the Xiaomi game-center SDK, a sign-in and billing service that cannot run here. It
// answers at once: sign-in answers "not signed in" unless a test's own call set an account, billing
// answers unpaid unless a test's own call set another code, exit answers what a test set (by default
// the code that confirms exit).
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.util.Log;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

public class MiCommplatform {
    public interface OnLoginProcessListener {
        void finishLoginProcess(int code, MiAccountInfo account);
    }

    public interface OnPayProcessListener {
        void finishPayProcess(int code);
    }

    public interface OnExitListener {
        void onExit(int code);
    }

    public static final int LOGIN_SUCCESS = 0;
    public static final int NOT_SIGNED_IN = -1;
    public static final int PAY_SUCCESS = 0;
    public static final int UNPAID = -1;
    public static final int EXIT_CONFIRMED = 10001;

    private static final String TAG = "MiCommplatform";
    private static final MiCommplatform instance = new MiCommplatform();

    private Activity agreedActivity;
    private MiAccountInfo account;
    private int loginCode = NOT_SIGNED_IN;
    private int payCode = UNPAID;
    private int exitCode = EXIT_CONFIRMED;

    public static MiCommplatform getInstance() {
        return instance;
    }

    /** For tests: the account (or failure code, with a null account) that sign-in answers. */
    public void setLoginAnswer(int code, MiAccountInfo account) {
        this.loginCode = code;
        this.account = account;
    }

    /** For tests: the code that billing answers. */
    public void setPayAnswer(int code) {
        this.payCode = code;
    }

    /** For tests: the code that exit answers. */
    public void setExitAnswer(int code) {
        this.exitCode = code;
    }

    /** The activity that agreed to the SDK's terms, or null. */
    public Activity getAgreedActivity() {
        return agreedActivity;
    }

    public void onUserAgreed(Activity activity) {
        agreedActivity = activity;
    }

    /**
     * The activity is ignored here; the real SDK shows its own sign-in screens over it before
     * answering.
     */
    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        Log.i(TAG, "miLogin answers " + loginCode);
        listener.finishLoginProcess(loginCode, account);
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        Log.i(TAG, "miUniPay " + buyInfo.getCpOrderId() + " amount " + buyInfo.getAmount() + " answers " + payCode);
        listener.finishPayProcess(payCode);
    }

    /**
     * The activity is ignored and no dialog appears, where the real SDK shows its exit dialog over
     * it.
     */
    public void miAppExit(Activity activity, OnExitListener listener) {
        listener.onExit(exitCode);
    }
}
