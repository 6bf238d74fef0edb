/*
 * Builds AWS service clients (IAM, Athena, Glue, S3, CloudTrail) for one stored AWS account,
 * identified by its auth id. Each factory method looks up that account's credentials and home
 * region in the configuration store, creates a fresh proxy setup, and applies its client
 * configuration when one is returned. The IAM, Athena and S3 methods pass lookup and build
 * failures to the caller. The Glue and CloudTrail methods catch them, log at FINE and return null.
 * No client is cached, so every call builds a new one.
 */
package com.calvodex.ciem.aws;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.services.athena.AmazonAthena;
import com.amazonaws.services.athena.AmazonAthenaClientBuilder;
import com.amazonaws.services.cloudtrail.AWSCloudTrail;
import com.amazonaws.services.cloudtrail.AWSCloudTrailClientBuilder;
import com.amazonaws.services.glue.AWSGlueClient;
import com.amazonaws.services.glue.AWSGlueClientBuilder;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagementClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.calvodex.ciem.configuration.ConfigurationManager;
import com.calvodex.ciem.proxy.AWSProxySetup;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AWSClientManager
{

	/**
	 * Failures from the Glue and CloudTrail factories are logged only at FINE, so they do not
	 * appear at the default INFO level.
	 */
	private static Logger logger = Logger.getLogger(AWSClientManager.class.getName());

		
	/**
	 * Lookup or build errors propagate through the declared Exception, so callers never receive a
	 * null client from this method.
	 */
	public static AmazonIdentityManagement getIAMClient(Long aws_auth_id) throws Exception
	{
		AWSProxySetup proxyObj = new AWSProxySetup();
		AWSCredentials awscred =ConfigurationManager.getAwsCredentials(aws_auth_id);
		String region = ConfigurationManager.getHomeRegion(aws_auth_id);
		// The client is pinned to the account's home region, so calls to region-scoped IAM
		// endpoints always go through that single region.
		AmazonIdentityManagementClientBuilder clientBuilder = AmazonIdentityManagementClientBuilder.standard().withRegion(region).withCredentials(new AWSStaticCredentialsProvider(awscred));
		// The proxy configuration is fetched a second time when it is applied. With no
		// configuration, the builder keeps the SDK's default client configuration.
		if(proxyObj.awsProxySettings() != null) {
			clientBuilder.withClientConfiguration(proxyObj.awsProxySettings());
		}
		return clientBuilder.build();
	}
	
	public static AmazonAthena getAthenaClient(Long aws_auth_id) throws Exception
	{
		AWSProxySetup proxyObj = new AWSProxySetup();
		AWSCredentials awscred =ConfigurationManager.getAwsCredentials(aws_auth_id);
		String region = ConfigurationManager.getHomeRegion(aws_auth_id);
		AmazonAthenaClientBuilder clientBuilder = AmazonAthenaClientBuilder.standard().withRegion(region).withCredentials(new AWSStaticCredentialsProvider(awscred));
		if(proxyObj.awsProxySettings() != null) {
			clientBuilder.withClientConfiguration(proxyObj.awsProxySettings());
		}
		return clientBuilder.build();
	}
	
	/**
	 * Unlike the throwing factories, any failure here is caught and the method returns null.
	 * Callers must check for null before use.
	 */
	public static AWSGlueClient getGlueClient(Long aws_auth_id) {
		AWSGlueClient glueClient = null;
		try {
			AWSProxySetup proxyObj = new AWSProxySetup();
			AWSCredentials awscred =ConfigurationManager.getAwsCredentials(aws_auth_id);
			String region = ConfigurationManager.getHomeRegion(aws_auth_id);
			AWSGlueClientBuilder clientBuilder = AWSGlueClientBuilder.standard().withRegion(region).withCredentials(new AWSStaticCredentialsProvider(awscred));
			if(proxyObj.awsProxySettings() != null) {
				clientBuilder.withClientConfiguration(proxyObj.awsProxySettings());
			}
			// The builder returns the general Glue interface, and the cast narrows it to the
			// concrete client type this method declares.
			glueClient = (AWSGlueClient) clientBuilder.build();
		}
		catch (Exception e) {
			logger.log(Level.FINE,"Exception ocurred when getting glue client");
		}
		return glueClient;
	}

	/**
	 * Behaves the same way as the IAM factory: region-bound, proxied when configured, and errors
	 * propagate to the caller.
	 */
	public static AmazonS3 getS3Client(Long aws_auth_id) throws Exception
	{
		AWSProxySetup proxyObj = new AWSProxySetup();
		AWSCredentials awscred =ConfigurationManager.getAwsCredentials(aws_auth_id);
		String region = ConfigurationManager.getHomeRegion(aws_auth_id);

		// Create S3 client
		AmazonS3ClientBuilder clientBuilder = AmazonS3ClientBuilder.standard()
				.withRegion(region)
				.withCredentials(new AWSStaticCredentialsProvider(awscred));
		if (proxyObj.awsProxySettings() != null) {
			clientBuilder.withClientConfiguration(proxyObj.awsProxySettings());
		}
		return clientBuilder.build();
	}
	/**
	 * Returns null when credentials, region or client construction fail, and the failure is logged
	 * only at FINE.
	 */
	public static AWSCloudTrail getCloudTrailClient(Long aws_auth_id)
	{
		AWSCloudTrail awsCloudTrail = null;
		try {
			AWSProxySetup proxyObj = new AWSProxySetup();
			AWSCredentials awscred = ConfigurationManager.getAwsCredentials(aws_auth_id);
			String region = ConfigurationManager.getHomeRegion(aws_auth_id);
			AWSCloudTrailClientBuilder clientBuilder = AWSCloudTrailClientBuilder.standard().withRegion(region).withCredentials(new AWSStaticCredentialsProvider(awscred));
			if (proxyObj.awsProxySettings() != null) {
				clientBuilder.withClientConfiguration(proxyObj.awsProxySettings());
			}
			awsCloudTrail = clientBuilder.build();
		} catch (Exception e){
			logger.log(Level.FINE,"Error creating AWS CloudTrail client");
		}
		return awsCloudTrail;
	}

	
}
