// Stand-in for an AWS region (Amazon Web Services): wraps a Regions value.
package com.amazonaws.regions;

public class Region {
    private final Regions mRegions;

    private Region(Regions regions) {
        mRegions = regions;
    }

    public static Region getRegion(Regions regions) {
        return new Region(regions);
    }

    public String getName() {
        return mRegions.getName();
    }
}
