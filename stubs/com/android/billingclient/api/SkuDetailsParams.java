// Stand-in for the Play Billing client's SKU query (Google Play store): holds the SKU ids and their type.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The builder copies the SKU id list it is given, and build() hands that list and the type to a
 * new params object.
 */
public class SkuDetailsParams {
    private List<String> mSkusList;
    private String mType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getSkusList() {
        return mSkusList;
    }

    public String getType() {
        return mType;
    }

    public static final class Builder {
        private List<String> mSkusList;
        private String mType;

        public Builder setSkusList(List<String> skusList) {
            mSkusList = new ArrayList<>(skusList);
            return this;
        }

        public Builder setType(String type) {
            mType = type;
            return this;
        }

        public SkuDetailsParams build() {
            SkuDetailsParams params = new SkuDetailsParams();
            params.mSkusList = mSkusList;
            params.mType = mType;
            return params;
        }
    }
}
