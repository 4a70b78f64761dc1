// Stand-in for the S3 client interface (Amazon S3 storage service): the calls the app makes on it.
package com.amazonaws.services.s3;

import com.amazonaws.regions.Region;

public interface AmazonS3 {
    void setRegion(Region region);

    void setEndpoint(String endpoint);
}
