package jp.co.obraria.appli.android.sgk;

import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.minors.MinorSender;

/**
 * The application: sets what the social library needs before it starts, then registers the
 * message handlers. The web and API hosts come from the url_fqdn and api_url_fqdn settings.
 */
public class SgkApplication extends Consts {

    @Override
    public void onCreate() {
        URL_FQDN = getString(R.string.url_fqdn);
        API_URL_FQDN = getString(R.string.api_url_fqdn);
        setAppVersionCode("1000000");
        setAppVersionName("1.0.0");
        setAppVersionInfo("Ver.1.0.0");
        setAgreementDialogVersionForGooglePlay(1);
        setMinorsDialogVersion(1);
        MinorSender.setServerUrl(getString(R.string.minors_server_url));
        setResourceDownload(true);
        setPlaySoundMode(true);
        super.onCreate();
        setGlobalMenuLImageSize();
        new AdjustHandler(getMessageSender());
        new PartyHandler(getMessageSender());
        new AgreementDialogHandler(getMessageSender());
    }
}
