package jp.co.obraria.android.lib.social.download;

/**
 * The resource download data of the top API reply: header.resource_url and header.resource_hash.
 */
public class ResourceDownloadJsonData {
    public String mRequestUrl;
    public String mHashCode;
}
