// Stand-in for the S3 client (Amazon S3 storage service): keeps the endpoint, region and timeouts
// that TransferUtility's upload uses. No region endpoint is built in: an endpoint must be set.
package com.amazonaws.services.s3;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;

public class AmazonS3Client implements AmazonS3 {
    private final ClientConfiguration mConfiguration;
    private Region mRegion;
    private String mEndpoint;

    public AmazonS3Client(CognitoCachingCredentialsProvider credentialsProvider, ClientConfiguration configuration) {
        mConfiguration = configuration;
    }

    @Override
    public void setRegion(Region region) {
        mRegion = region;
    }

    /** An endpoint without a scheme gets https://. */
    @Override
    public void setEndpoint(String endpoint) {
        mEndpoint = endpoint.contains("://") ? endpoint : "https://" + endpoint;
    }

    public String getEndpoint() {
        return mEndpoint;
    }

    public ClientConfiguration getClientConfiguration() {
        return mConfiguration;
    }
}
