package com.calvodex.ciem.aws.services.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;

import java.util.ArrayList;
import java.util.List;

public class S3APIOperation {

    public static List<String> getAllAwsRegions(AmazonS3 amazonS3, String trailBucketLocation) {
        List<String> resultList = new ArrayList<>();
        String bucketName = extractBucketName(trailBucketLocation);
        String prefix = extractSuffix(trailBucketLocation, bucketName);
        // The "/" delimiter makes S3 group keys into common prefixes that end at the next slash;
        // prefix "logs/" with key "logs/us-east-1/a.gz" gives "logs/us-east-1/", which becomes
        // "us-east-1".
        ListObjectsV2Request req = new ListObjectsV2Request().withBucketName(bucketName).withPrefix(prefix).withDelimiter("/");
        ListObjectsV2Result result = amazonS3.listObjectsV2(req);

        for (String commonPrefix : result.getCommonPrefixes()) {
            String nextFolder = commonPrefix.substring(prefix.length());

            if(!nextFolder.isEmpty() && nextFolder.endsWith("/")){
                nextFolder = nextFolder.substring(0, nextFolder.length() - 1);
                resultList.add(nextFolder);
            }
        }
        return resultList;
    }

    public static String extractBucketName(String s3Uri) {
        String withoutScheme = s3Uri.substring(5);
        int slashIndex = withoutScheme.indexOf('/');
        if (slashIndex == -1) {
            return withoutScheme;
        } else {
            return withoutScheme.substring(0, slashIndex);
        }
    }
    public static String extractSuffix(String s3Uri, String bucketName) {
        if (!s3Uri.startsWith("s3://")) {
            throw new IllegalArgumentException("Invalid S3 URI: " + s3Uri);
        }
        String withoutSchemeAndBucket = s3Uri.length() > 5 + bucketName.length() ? s3Uri.substring(5 + bucketName.length() + 1) : "";
        return withoutSchemeAndBucket.isEmpty() || withoutSchemeAndBucket.endsWith("/") ? withoutSchemeAndBucket : withoutSchemeAndBucket + "/";
    }
}
