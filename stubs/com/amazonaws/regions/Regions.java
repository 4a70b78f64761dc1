// Stand-in for the AWS region names (Amazon Web Services): the one region the app names.
package com.amazonaws.regions;

public enum Regions {
    AP_NORTHEAST_1("ap-northeast-1");

    private final String mName;

    Regions(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
