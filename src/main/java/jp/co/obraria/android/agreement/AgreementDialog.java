package jp.co.obraria.android.agreement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/**
 * Terms-of-use agreement dialog: an AlertDialog showing the terms (a URL, or HTML text) in a WebView,
 * with agree and decline buttons. An agreement is kept per version in the SharedPreferences file
 * PREFS_NAME, so a new version asks again. With toBeChecked, a check box is shown under the terms and
 * the agree button works only while it is checked. Subclasses override onAgree/onDecline/onCancel
 * (calling super) and onUrlLinkTapped.
 */
public class AgreementDialog {

    public static final String PREFS_NAME = "jp.co.obraria.android.agreement";
    private static final String KEY_AGREED_PREFIX = "agreed_";

    private static final String DEFAULT_TITLE = "利用規約";
    private static final String DEFAULT_POSITIVE_LABEL = "同意する";
    private static final String NEGATIVE_LABEL = "同意しない";
    private static final String CHECK_LABEL = "上記の内容に同意します";

    private final Context mContext;
    private final int mVersion;
    private final String mLanguageUrl;
    private final boolean mToBeChecked;
    private final String mTitle;
    private final String mMessage;
    private final String mPositiveButtonLabel;
    private AlertDialog mDialog;

    /**
     * @param show whether the check box is shown (see toBeChecked)
     */
    public AgreementDialog(Context context, int version, String languageUrl, boolean show) {
        this(context, version, languageUrl, show, null, null, null);
    }

    /**
     * @param context context the dialog is shown in (an Activity)
     * @param version version of the terms
     * @param languageUrl URL of the terms, or their HTML
     * @param toBeChecked whether a check box must be checked before agreeing
     * @param title title, or null for the default
     * @param message message above the terms, or null for none
     * @param positiveButtonLabel label of the agree button, or null for the default
     */
    public AgreementDialog(Context context, int version, String languageUrl, boolean toBeChecked,
            String title, String message, String positiveButtonLabel) {
        mContext = context;
        mVersion = version;
        mLanguageUrl = languageUrl;
        mToBeChecked = toBeChecked;
        mTitle = title;
        mMessage = message;
        mPositiveButtonLabel = positiveButtonLabel;
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return whether this version of the terms has been agreed to
     */
    public boolean isAgreed() {
        return prefs().getBoolean(KEY_AGREED_PREFIX + mVersion, false);
    }

    public void show() {
        WebView webView = new WebView(mContext);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onUrlLinkTapped(view, url);
            }
        });
        if (URLUtil.isValidUrl(mLanguageUrl)) {
            webView.loadUrl(mLanguageUrl);
        } else {
            webView.loadDataWithBaseURL(null, mLanguageUrl, "text/html", "UTF-8", null);
        }

        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(webView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        final CheckBox checkBox = new CheckBox(mContext);
        if (mToBeChecked) {
            checkBox.setText(CHECK_LABEL);
            layout.addView(checkBox, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setTitle(mTitle != null ? mTitle : DEFAULT_TITLE)
                .setView(layout)
                .setCancelable(true)
                .setPositiveButton(mPositiveButtonLabel != null ? mPositiveButtonLabel : DEFAULT_POSITIVE_LABEL,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onAgree();
                            }
                        })
                .setNegativeButton(NEGATIVE_LABEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDecline();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AgreementDialog.this.onCancel();
                    }
                });
        if (mMessage != null) {
            builder.setMessage(mMessage);
        }
        mDialog = builder.create();
        mDialog.show();

        if (mToBeChecked) {
            mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isChecked);
                }
            });
        }
    }

    /**
     * The agree button: keeps the agreement of this version. The dialog closes.
     */
    public void onAgree() {
        prefs().edit().putBoolean(KEY_AGREED_PREFIX + mVersion, true).commit();
    }

    /**
     * The decline button: nothing is kept, so the dialog is shown again next time. The dialog closes.
     */
    public void onDecline() {
    }

    /**
     * The dialog was closed without an answer (back key or a tap outside).
     */
    public void onCancel() {
    }

    /**
     * A link tapped in the terms.
     * @return true when handled here; false lets the WebView open it
     */
    public boolean onUrlLinkTapped(WebView view, String url) {
        return false;
    }
}
