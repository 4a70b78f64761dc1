// Stand-in for the Cognito credentials provider (Amazon Cognito sign-in service): keeps the
// identity pool id and region it is given; no sign-in is made and requests go unsigned.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {
    private final String mIdentityPoolId;
    private final Regions mRegion;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        mIdentityPoolId = identityPoolId;
        mRegion = region;
    }

    public String getIdentityPoolId() {
        return mIdentityPoolId;
    }

    public Regions getRegion() {
        return mRegion;
    }
}
