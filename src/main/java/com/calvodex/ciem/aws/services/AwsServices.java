/*
 * Builds a fixed lookup table that maps a full event source host name, such as
 * "kms.amazonaws.com", to a short service prefix such as "kms". A static initializer fills a local
 * HashMap once, when the class is first initialized. It then publishes that map through a final
 * field as an unmodifiable view. The two static accessors only read that view: one hands out the
 * whole table, the other resolves one event source. There is no instance state and no required
 * call order, because class initialization always completes before either accessor body can run.
 */
package com.calvodex.ciem.aws.services;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AwsServices {

	/**
	 * The single shared table, assigned exactly once, at the end of the static block below. It is
	 * final and refers to an unmodifiable view, so no code path can add, remove or replace an
	 * entry after class initialization. Java's class initialization rules mean any thread that
	 * calls an accessor sees the fully built map, never a partly filled one. Any extra mapping
	 * therefore has to be added inside the static block, before the wrapping step.
	 */
	private static final Map<String, String> AWS_SERVICE_EVENTPOINT;
	
	/**
	 * Returns the same unmodifiable view on every call, not a copy, so callers share one object
	 * and can hold on to it without extra cost. Calls such as put, remove or clear on the returned
	 * map throw UnsupportedOperationException rather than changing the table. Iteration follows
	 * the backing HashMap, so its order is unspecified and does not match the order of the put
	 * calls below. A caller that needs sorted output must sort the keys or values itself.
	 */
	public static Map<String, String> getAwsServiceEventPointMap() {
		return AWS_SERVICE_EVENTPOINT;
	}
	
	
	/**
	 * Resolves one event source by an exact, case-sensitive lookup of the whole string. The key
	 * must include the ".amazonaws.com" suffix exactly as stored. For example, "s3.amazonaws.com"
	 * gives "s3", while "S3.amazonaws.com", "s3" and "s3.amazonaws.com " with a trailing space all
	 * give null. An unknown source, or a null argument, also returns null, because the backing
	 * HashMap accepts a null lookup key and stores no null key. Callers must therefore handle a
	 * null result rather than expect an exception or a default value.
	 */
	public static String getServicePrefix(String eventSource) {
		return AWS_SERVICE_EVENTPOINT.get(eventSource);
	}
	

	static {
		// A plain mutable HashMap is filled first and wrapped only at the end. The unwrapped
		// reference stays local to this block and is never stored in a field, so once the block
		// ends nothing can reach it to change it. No initial capacity is given, so the map
		// rehashes a few times as the 401 entries go in. That cost is paid once, at class
		// initialization.
		Map<String, String> AWS_SERVICE_EVENTPOINT_MAP = new HashMap<>();
		// Every key follows the same shape: a lowercase label, then ".amazonaws.com". In nearly
		// every entry the value is that label unchanged, so "a2c.amazonaws.com" maps to "a2c".
		// Entries run roughly in alphabetical order of the value. That order has no effect on
		// lookups or iteration, but it makes a repeated key easy to spot. A repeat would silently
		// replace the earlier value, because put overwrites without warning.
		AWS_SERVICE_EVENTPOINT_MAP.put("a2c.amazonaws.com", "a2c");
		AWS_SERVICE_EVENTPOINT_MAP.put("a4b.amazonaws.com", "a4b");
		AWS_SERVICE_EVENTPOINT_MAP.put("access-analyzer.amazonaws.com", "access-analyzer");
		AWS_SERVICE_EVENTPOINT_MAP.put("account.amazonaws.com", "account");
		AWS_SERVICE_EVENTPOINT_MAP.put("acm.amazonaws.com", "acm");
		AWS_SERVICE_EVENTPOINT_MAP.put("acm-pca.amazonaws.com", "acm-pca");
		AWS_SERVICE_EVENTPOINT_MAP.put("activate.amazonaws.com", "activate");
		AWS_SERVICE_EVENTPOINT_MAP.put("airflow.amazonaws.com", "airflow");
		AWS_SERVICE_EVENTPOINT_MAP.put("amplify.amazonaws.com", "amplify");
		AWS_SERVICE_EVENTPOINT_MAP.put("amplifybackend.amazonaws.com", "amplifybackend");
		AWS_SERVICE_EVENTPOINT_MAP.put("amplifyuibuilder.amazonaws.com", "amplifyuibuilder");
		AWS_SERVICE_EVENTPOINT_MAP.put("aoss.amazonaws.com", "aoss");
		// Hosts that look related are still separate keys with separate values; nothing in this
		// table links one to another. A lookup of "apigateway.amazonaws.com" gives "apigateway",
		// and "execute-api.amazonaws.com" (added further down) gives "execute-api". Any grouping
		// of such prefixes has to be done by the caller.
		AWS_SERVICE_EVENTPOINT_MAP.put("apigateway.amazonaws.com", "apigateway");
		AWS_SERVICE_EVENTPOINT_MAP.put("app-integrations.amazonaws.com", "app-integrations");
		AWS_SERVICE_EVENTPOINT_MAP.put("appconfig.amazonaws.com", "appconfig");
		AWS_SERVICE_EVENTPOINT_MAP.put("appfabric.amazonaws.com", "appfabric");
		AWS_SERVICE_EVENTPOINT_MAP.put("appflow.amazonaws.com", "appflow");
		AWS_SERVICE_EVENTPOINT_MAP.put("application-autoscaling.amazonaws.com", "application-autoscaling");
		AWS_SERVICE_EVENTPOINT_MAP.put("application-cost-profiler.amazonaws.com", "application-cost-profiler");
		AWS_SERVICE_EVENTPOINT_MAP.put("application-signals.amazonaws.com", "application-signals");
		AWS_SERVICE_EVENTPOINT_MAP.put("application-transformation.amazonaws.com", "application-transformation");
		AWS_SERVICE_EVENTPOINT_MAP.put("applicationinsights.amazonaws.com", "applicationinsights");
		AWS_SERVICE_EVENTPOINT_MAP.put("appmesh.amazonaws.com", "appmesh");
		// Because getServicePrefix matches whole strings only, "appmesh-preview.amazonaws.com" is
		// not found through the "appmesh" entry above it, or the other way round. Each hyphenated
		// variant needs its own put. Removing one of these lines makes that exact host resolve to
		// null, with no fallback to a shorter prefix.
		AWS_SERVICE_EVENTPOINT_MAP.put("appmesh-preview.amazonaws.com", "appmesh-preview");
		AWS_SERVICE_EVENTPOINT_MAP.put("apprunner.amazonaws.com", "apprunner");
		AWS_SERVICE_EVENTPOINT_MAP.put("appstream.amazonaws.com", "appstream");
		AWS_SERVICE_EVENTPOINT_MAP.put("appstudio.amazonaws.com", "appstudio");
		AWS_SERVICE_EVENTPOINT_MAP.put("appsync.amazonaws.com", "appsync");
		AWS_SERVICE_EVENTPOINT_MAP.put("apptest.amazonaws.com", "apptest");
		AWS_SERVICE_EVENTPOINT_MAP.put("aps.amazonaws.com", "aps");
		AWS_SERVICE_EVENTPOINT_MAP.put("arc-zonal-shift.amazonaws.com", "arc-zonal-shift");
		AWS_SERVICE_EVENTPOINT_MAP.put("arsenal.amazonaws.com", "arsenal");
		AWS_SERVICE_EVENTPOINT_MAP.put("artifact.amazonaws.com", "artifact");
		AWS_SERVICE_EVENTPOINT_MAP.put("athena.amazonaws.com", "athena");
		AWS_SERVICE_EVENTPOINT_MAP.put("auditmanager.amazonaws.com", "auditmanager");
		// The pair "autoscaling" and "autoscaling-plans" shows the pattern for suffixed variants:
		// the value keeps the hyphen and the extra word exactly as in the host label. A new
		// variant should be added the same way, with the value copied from the label rather than
		// shortened.
		AWS_SERVICE_EVENTPOINT_MAP.put("autoscaling.amazonaws.com", "autoscaling");
		AWS_SERVICE_EVENTPOINT_MAP.put("autoscaling-plans.amazonaws.com", "autoscaling-plans");
		AWS_SERVICE_EVENTPOINT_MAP.put("aws-marketplace.amazonaws.com", "aws-marketplace");
		AWS_SERVICE_EVENTPOINT_MAP.put("aws-marketplace-management.amazonaws.com", "aws-marketplace-management");
		AWS_SERVICE_EVENTPOINT_MAP.put("aws-portal.amazonaws.com", "aws-portal");
		AWS_SERVICE_EVENTPOINT_MAP.put("awsconnector.amazonaws.com", "awsconnector");
		AWS_SERVICE_EVENTPOINT_MAP.put("b2bi.amazonaws.com", "b2bi");
		AWS_SERVICE_EVENTPOINT_MAP.put("backup.amazonaws.com", "backup");
		AWS_SERVICE_EVENTPOINT_MAP.put("backup-gateway.amazonaws.com", "backup-gateway");
		AWS_SERVICE_EVENTPOINT_MAP.put("backup-storage.amazonaws.com", "backup-storage");
		AWS_SERVICE_EVENTPOINT_MAP.put("batch.amazonaws.com", "batch");
		AWS_SERVICE_EVENTPOINT_MAP.put("bcm-data-exports.amazonaws.com", "bcm-data-exports");
		AWS_SERVICE_EVENTPOINT_MAP.put("bedrock.amazonaws.com", "bedrock");
		AWS_SERVICE_EVENTPOINT_MAP.put("billing.amazonaws.com", "billing");
		AWS_SERVICE_EVENTPOINT_MAP.put("billingconductor.amazonaws.com", "billingconductor");
		AWS_SERVICE_EVENTPOINT_MAP.put("braket.amazonaws.com", "braket");
		AWS_SERVICE_EVENTPOINT_MAP.put("budgets.amazonaws.com", "budgets");
		AWS_SERVICE_EVENTPOINT_MAP.put("bugbust.amazonaws.com", "bugbust");
		AWS_SERVICE_EVENTPOINT_MAP.put("cases.amazonaws.com", "cases");
		AWS_SERVICE_EVENTPOINT_MAP.put("cassandra.amazonaws.com", "cassandra");
		AWS_SERVICE_EVENTPOINT_MAP.put("ce.amazonaws.com", "ce");
		AWS_SERVICE_EVENTPOINT_MAP.put("chatbot.amazonaws.com", "chatbot");
		AWS_SERVICE_EVENTPOINT_MAP.put("chime.amazonaws.com", "chime");
		AWS_SERVICE_EVENTPOINT_MAP.put("cleanrooms.amazonaws.com", "cleanrooms");
		AWS_SERVICE_EVENTPOINT_MAP.put("cleanrooms-ml.amazonaws.com", "cleanrooms-ml");
		AWS_SERVICE_EVENTPOINT_MAP.put("cloud9.amazonaws.com", "cloud9");
		AWS_SERVICE_EVENTPOINT_MAP.put("clouddirectory.amazonaws.com", "clouddirectory");
		AWS_SERVICE_EVENTPOINT_MAP.put("cloudformation.amazonaws.com", "cloudformation");
		AWS_SERVICE_EVENTPOINT_MAP.put("cloudfront.amazonaws.com", "cloudfront");
		AWS_SERVICE_EVENTPOINT_MAP.put("cloudfront-keyvaluestore.amazonaws.com", "cloudfront-keyvaluestore");
		AWS_SERVICE_EVENTPOINT_MAP.put("cloudhsm.amazonaws.com", "cloudhsm");
		AWS_SERVICE_EVENTPOINT_MAP.put("cloudsearch.amazonaws.com", "cloudsearch");
		AWS_SERVICE_EVENTPOINT_MAP.put("cloudshell.amazonaws.com", "cloudshell");
		// Like the other "-data" entries further down, "cloudtrail-data" is its own key. It
		// resolves to "cloudtrail-data", never to "cloudtrail", so code that groups prefixes by
		// their first part must split on the hyphen itself.
		AWS_SERVICE_EVENTPOINT_MAP.put("cloudtrail.amazonaws.com", "cloudtrail");
		AWS_SERVICE_EVENTPOINT_MAP.put("cloudtrail-data.amazonaws.com", "cloudtrail-data");
		AWS_SERVICE_EVENTPOINT_MAP.put("cloudwatch.amazonaws.com", "cloudwatch");
		AWS_SERVICE_EVENTPOINT_MAP.put("codeartifact.amazonaws.com", "codeartifact");
		AWS_SERVICE_EVENTPOINT_MAP.put("codebuild.amazonaws.com", "codebuild");
		AWS_SERVICE_EVENTPOINT_MAP.put("codecatalyst.amazonaws.com", "codecatalyst");
		AWS_SERVICE_EVENTPOINT_MAP.put("codecommit.amazonaws.com", "codecommit");
		AWS_SERVICE_EVENTPOINT_MAP.put("codeconnections.amazonaws.com", "codeconnections");
		AWS_SERVICE_EVENTPOINT_MAP.put("codedeploy.amazonaws.com", "codedeploy");
		AWS_SERVICE_EVENTPOINT_MAP.put("codedeploy-commands-secure.amazonaws.com", "codedeploy-commands-secure");
		AWS_SERVICE_EVENTPOINT_MAP.put("codeguru.amazonaws.com", "codeguru");
		AWS_SERVICE_EVENTPOINT_MAP.put("codeguru-profiler.amazonaws.com", "codeguru-profiler");
		AWS_SERVICE_EVENTPOINT_MAP.put("codeguru-reviewer.amazonaws.com", "codeguru-reviewer");
		AWS_SERVICE_EVENTPOINT_MAP.put("codeguru-security.amazonaws.com", "codeguru-security");
		AWS_SERVICE_EVENTPOINT_MAP.put("codepipeline.amazonaws.com", "codepipeline");
		AWS_SERVICE_EVENTPOINT_MAP.put("codestar.amazonaws.com", "codestar");
		AWS_SERVICE_EVENTPOINT_MAP.put("codestar-connections.amazonaws.com", "codestar-connections");
		AWS_SERVICE_EVENTPOINT_MAP.put("codestar-notifications.amazonaws.com", "codestar-notifications");
		AWS_SERVICE_EVENTPOINT_MAP.put("codewhisperer.amazonaws.com", "codewhisperer");
		AWS_SERVICE_EVENTPOINT_MAP.put("cognito-identity.amazonaws.com", "cognito-identity");
		AWS_SERVICE_EVENTPOINT_MAP.put("cognito-idp.amazonaws.com", "cognito-idp");
		AWS_SERVICE_EVENTPOINT_MAP.put("cognito-sync.amazonaws.com", "cognito-sync");
		AWS_SERVICE_EVENTPOINT_MAP.put("comprehend.amazonaws.com", "comprehend");
		AWS_SERVICE_EVENTPOINT_MAP.put("comprehendmedical.amazonaws.com", "comprehendmedical");
		AWS_SERVICE_EVENTPOINT_MAP.put("compute-optimizer.amazonaws.com", "compute-optimizer");
		AWS_SERVICE_EVENTPOINT_MAP.put("config.amazonaws.com", "config");
		AWS_SERVICE_EVENTPOINT_MAP.put("connect.amazonaws.com", "connect");
		AWS_SERVICE_EVENTPOINT_MAP.put("connect-campaigns.amazonaws.com", "connect-campaigns");
		AWS_SERVICE_EVENTPOINT_MAP.put("consoleapp.amazonaws.com", "consoleapp");
		AWS_SERVICE_EVENTPOINT_MAP.put("consolidatedbilling.amazonaws.com", "consolidatedbilling");
		AWS_SERVICE_EVENTPOINT_MAP.put("controlcatalog.amazonaws.com", "controlcatalog");
		AWS_SERVICE_EVENTPOINT_MAP.put("controltower.amazonaws.com", "controltower");
		AWS_SERVICE_EVENTPOINT_MAP.put("cost-optimization-hub.amazonaws.com", "cost-optimization-hub");
		AWS_SERVICE_EVENTPOINT_MAP.put("cur.amazonaws.com", "cur");
		AWS_SERVICE_EVENTPOINT_MAP.put("customer-verification.amazonaws.com", "customer-verification");
		AWS_SERVICE_EVENTPOINT_MAP.put("databrew.amazonaws.com", "databrew");
		AWS_SERVICE_EVENTPOINT_MAP.put("dataexchange.amazonaws.com", "dataexchange");
		AWS_SERVICE_EVENTPOINT_MAP.put("datapipeline.amazonaws.com", "datapipeline");
		AWS_SERVICE_EVENTPOINT_MAP.put("datasync.amazonaws.com", "datasync");
		AWS_SERVICE_EVENTPOINT_MAP.put("datazone.amazonaws.com", "datazone");
		AWS_SERVICE_EVENTPOINT_MAP.put("dax.amazonaws.com", "dax");
		AWS_SERVICE_EVENTPOINT_MAP.put("dbqms.amazonaws.com", "dbqms");
		AWS_SERVICE_EVENTPOINT_MAP.put("deadline.amazonaws.com", "deadline");
		AWS_SERVICE_EVENTPOINT_MAP.put("deepcomposer.amazonaws.com", "deepcomposer");
		AWS_SERVICE_EVENTPOINT_MAP.put("deeplens.amazonaws.com", "deeplens");
		AWS_SERVICE_EVENTPOINT_MAP.put("deepracer.amazonaws.com", "deepracer");
		AWS_SERVICE_EVENTPOINT_MAP.put("detective.amazonaws.com", "detective");
		AWS_SERVICE_EVENTPOINT_MAP.put("devicefarm.amazonaws.com", "devicefarm");
		AWS_SERVICE_EVENTPOINT_MAP.put("devops-guru.amazonaws.com", "devops-guru");
		AWS_SERVICE_EVENTPOINT_MAP.put("directconnect.amazonaws.com", "directconnect");
		AWS_SERVICE_EVENTPOINT_MAP.put("discovery.amazonaws.com", "discovery");
		AWS_SERVICE_EVENTPOINT_MAP.put("dlm.amazonaws.com", "dlm");
		AWS_SERVICE_EVENTPOINT_MAP.put("dms.amazonaws.com", "dms");
		AWS_SERVICE_EVENTPOINT_MAP.put("docdb-elastic.amazonaws.com", "docdb-elastic");
		AWS_SERVICE_EVENTPOINT_MAP.put("drs.amazonaws.com", "drs");
		AWS_SERVICE_EVENTPOINT_MAP.put("ds.amazonaws.com", "ds");
		AWS_SERVICE_EVENTPOINT_MAP.put("dynamodb.amazonaws.com", "dynamodb");
		AWS_SERVICE_EVENTPOINT_MAP.put("ebs.amazonaws.com", "ebs");
		// Three keys begin with "ec2", and each maps to its own label: "ec2",
		// "ec2-instance-connect" and "ec2messages". Some variants use a hyphen and some run the
		// words together; the value always copies the key's label letter for letter, so the table
		// can be checked by comparing each value with the text before ".amazonaws.com".
		AWS_SERVICE_EVENTPOINT_MAP.put("ec2.amazonaws.com", "ec2");
		AWS_SERVICE_EVENTPOINT_MAP.put("ec2-instance-connect.amazonaws.com", "ec2-instance-connect");
		AWS_SERVICE_EVENTPOINT_MAP.put("ec2messages.amazonaws.com", "ec2messages");
		AWS_SERVICE_EVENTPOINT_MAP.put("ecr.amazonaws.com", "ecr");
		AWS_SERVICE_EVENTPOINT_MAP.put("ecr-public.amazonaws.com", "ecr-public");
		AWS_SERVICE_EVENTPOINT_MAP.put("ecs.amazonaws.com", "ecs");
		AWS_SERVICE_EVENTPOINT_MAP.put("eks.amazonaws.com", "eks");
		AWS_SERVICE_EVENTPOINT_MAP.put("eks-auth.amazonaws.com", "eks-auth");
		AWS_SERVICE_EVENTPOINT_MAP.put("elastic-inference.amazonaws.com", "elastic-inference");
		AWS_SERVICE_EVENTPOINT_MAP.put("elasticache.amazonaws.com", "elasticache");
		AWS_SERVICE_EVENTPOINT_MAP.put("elasticbeanstalk.amazonaws.com", "elasticbeanstalk");
		AWS_SERVICE_EVENTPOINT_MAP.put("elasticfilesystem.amazonaws.com", "elasticfilesystem");
		AWS_SERVICE_EVENTPOINT_MAP.put("elasticloadbalancing.amazonaws.com", "elasticloadbalancing");
		AWS_SERVICE_EVENTPOINT_MAP.put("elasticmapreduce.amazonaws.com", "elasticmapreduce");
		AWS_SERVICE_EVENTPOINT_MAP.put("elastictranscoder.amazonaws.com", "elastictranscoder");
		AWS_SERVICE_EVENTPOINT_MAP.put("elemental-activations.amazonaws.com", "elemental-activations");
		AWS_SERVICE_EVENTPOINT_MAP.put("elemental-appliances-software.amazonaws.com", "elemental-appliances-software");
		AWS_SERVICE_EVENTPOINT_MAP.put("elemental-support-cases.amazonaws.com", "elemental-support-cases");
		AWS_SERVICE_EVENTPOINT_MAP.put("elemental-support-content.amazonaws.com", "elemental-support-content");
		AWS_SERVICE_EVENTPOINT_MAP.put("emr-containers.amazonaws.com", "emr-containers");
		AWS_SERVICE_EVENTPOINT_MAP.put("emr-serverless.amazonaws.com", "emr-serverless");
		AWS_SERVICE_EVENTPOINT_MAP.put("entityresolution.amazonaws.com", "entityresolution");
		AWS_SERVICE_EVENTPOINT_MAP.put("es.amazonaws.com", "es");
		AWS_SERVICE_EVENTPOINT_MAP.put("events.amazonaws.com", "events");
		AWS_SERVICE_EVENTPOINT_MAP.put("evidently.amazonaws.com", "evidently");
		AWS_SERVICE_EVENTPOINT_MAP.put("execute-api.amazonaws.com", "execute-api");
		AWS_SERVICE_EVENTPOINT_MAP.put("finspace.amazonaws.com", "finspace");
		AWS_SERVICE_EVENTPOINT_MAP.put("finspace-api.amazonaws.com", "finspace-api");
		AWS_SERVICE_EVENTPOINT_MAP.put("firehose.amazonaws.com", "firehose");
		AWS_SERVICE_EVENTPOINT_MAP.put("fis.amazonaws.com", "fis");
		AWS_SERVICE_EVENTPOINT_MAP.put("fms.amazonaws.com", "fms");
		AWS_SERVICE_EVENTPOINT_MAP.put("forecast.amazonaws.com", "forecast");
		AWS_SERVICE_EVENTPOINT_MAP.put("frauddetector.amazonaws.com", "frauddetector");
		AWS_SERVICE_EVENTPOINT_MAP.put("freertos.amazonaws.com", "freertos");
		AWS_SERVICE_EVENTPOINT_MAP.put("freetier.amazonaws.com", "freetier");
		AWS_SERVICE_EVENTPOINT_MAP.put("fsx.amazonaws.com", "fsx");
		AWS_SERVICE_EVENTPOINT_MAP.put("gamelift.amazonaws.com", "gamelift");
		AWS_SERVICE_EVENTPOINT_MAP.put("geo.amazonaws.com", "geo");
		AWS_SERVICE_EVENTPOINT_MAP.put("glacier.amazonaws.com", "glacier");
		AWS_SERVICE_EVENTPOINT_MAP.put("globalaccelerator.amazonaws.com", "globalaccelerator");
		AWS_SERVICE_EVENTPOINT_MAP.put("glue.amazonaws.com", "glue");
		AWS_SERVICE_EVENTPOINT_MAP.put("grafana.amazonaws.com", "grafana");
		AWS_SERVICE_EVENTPOINT_MAP.put("greengrass.amazonaws.com", "greengrass");
		AWS_SERVICE_EVENTPOINT_MAP.put("groundstation.amazonaws.com", "groundstation");
		AWS_SERVICE_EVENTPOINT_MAP.put("groundtruthlabeling.amazonaws.com", "groundtruthlabeling");
		AWS_SERVICE_EVENTPOINT_MAP.put("guardduty.amazonaws.com", "guardduty");
		AWS_SERVICE_EVENTPOINT_MAP.put("health.amazonaws.com", "health");
		AWS_SERVICE_EVENTPOINT_MAP.put("healthlake.amazonaws.com", "healthlake");
		AWS_SERVICE_EVENTPOINT_MAP.put("honeycode.amazonaws.com", "honeycode");
		AWS_SERVICE_EVENTPOINT_MAP.put("iam.amazonaws.com", "iam");
		AWS_SERVICE_EVENTPOINT_MAP.put("identity-sync.amazonaws.com", "identity-sync");
		AWS_SERVICE_EVENTPOINT_MAP.put("identitystore.amazonaws.com", "identitystore");
		AWS_SERVICE_EVENTPOINT_MAP.put("identitystore-auth.amazonaws.com", "identitystore-auth");
		AWS_SERVICE_EVENTPOINT_MAP.put("imagebuilder.amazonaws.com", "imagebuilder");
		AWS_SERVICE_EVENTPOINT_MAP.put("importexport.amazonaws.com", "importexport");
		AWS_SERVICE_EVENTPOINT_MAP.put("inspector.amazonaws.com", "inspector");
		AWS_SERVICE_EVENTPOINT_MAP.put("inspector-scan.amazonaws.com", "inspector-scan");
		// Digits are part of the label and are kept. "inspector2.amazonaws.com" maps to
		// "inspector2", distinct from "inspector", so two differently numbered hosts never resolve
		// to the same value by accident.
		AWS_SERVICE_EVENTPOINT_MAP.put("inspector2.amazonaws.com", "inspector2");
		AWS_SERVICE_EVENTPOINT_MAP.put("internetmonitor.amazonaws.com", "internetmonitor");
		AWS_SERVICE_EVENTPOINT_MAP.put("invoicing.amazonaws.com", "invoicing");
		AWS_SERVICE_EVENTPOINT_MAP.put("iot.amazonaws.com", "iot");
		AWS_SERVICE_EVENTPOINT_MAP.put("iot-device-tester.amazonaws.com", "iot-device-tester");
		AWS_SERVICE_EVENTPOINT_MAP.put("iot1click.amazonaws.com", "iot1click");
		AWS_SERVICE_EVENTPOINT_MAP.put("iotanalytics.amazonaws.com", "iotanalytics");
		AWS_SERVICE_EVENTPOINT_MAP.put("iotdeviceadvisor.amazonaws.com", "iotdeviceadvisor");
		AWS_SERVICE_EVENTPOINT_MAP.put("iotevents.amazonaws.com", "iotevents");
		AWS_SERVICE_EVENTPOINT_MAP.put("iotfleethub.amazonaws.com", "iotfleethub");
		AWS_SERVICE_EVENTPOINT_MAP.put("iotfleetwise.amazonaws.com", "iotfleetwise");
		AWS_SERVICE_EVENTPOINT_MAP.put("iotjobsdata.amazonaws.com", "iotjobsdata");
		AWS_SERVICE_EVENTPOINT_MAP.put("iotsitewise.amazonaws.com", "iotsitewise");
		AWS_SERVICE_EVENTPOINT_MAP.put("iottwinmaker.amazonaws.com", "iottwinmaker");
		AWS_SERVICE_EVENTPOINT_MAP.put("iotwireless.amazonaws.com", "iotwireless");
		AWS_SERVICE_EVENTPOINT_MAP.put("iq.amazonaws.com", "iq");
		AWS_SERVICE_EVENTPOINT_MAP.put("iq-permission.amazonaws.com", "iq-permission");
		AWS_SERVICE_EVENTPOINT_MAP.put("ivs.amazonaws.com", "ivs");
		AWS_SERVICE_EVENTPOINT_MAP.put("ivschat.amazonaws.com", "ivschat");
		AWS_SERVICE_EVENTPOINT_MAP.put("kafka.amazonaws.com", "kafka");
		AWS_SERVICE_EVENTPOINT_MAP.put("kafka-cluster.amazonaws.com", "kafka-cluster");
		AWS_SERVICE_EVENTPOINT_MAP.put("kafkaconnect.amazonaws.com", "kafkaconnect");
		AWS_SERVICE_EVENTPOINT_MAP.put("kendra.amazonaws.com", "kendra");
		AWS_SERVICE_EVENTPOINT_MAP.put("kendra-ranking.amazonaws.com", "kendra-ranking");
		AWS_SERVICE_EVENTPOINT_MAP.put("kinesis.amazonaws.com", "kinesis");
		AWS_SERVICE_EVENTPOINT_MAP.put("kinesisanalytics.amazonaws.com", "kinesisanalytics");
		AWS_SERVICE_EVENTPOINT_MAP.put("kinesisvideo.amazonaws.com", "kinesisvideo");
		AWS_SERVICE_EVENTPOINT_MAP.put("kms.amazonaws.com", "kms");
		AWS_SERVICE_EVENTPOINT_MAP.put("lakeformation.amazonaws.com", "lakeformation");
		AWS_SERVICE_EVENTPOINT_MAP.put("lambda.amazonaws.com", "lambda");
		AWS_SERVICE_EVENTPOINT_MAP.put("launchwizard.amazonaws.com", "launchwizard");
		AWS_SERVICE_EVENTPOINT_MAP.put("lex.amazonaws.com", "lex");
		AWS_SERVICE_EVENTPOINT_MAP.put("license-manager.amazonaws.com", "license-manager");
		// The longest entries follow the same rule as short ones. A host label of any length maps
		// to itself, so "license-manager-linux-subscriptions.amazonaws.com" gives back
		// "license-manager-linux-subscriptions". Nothing in the table truncates or normalizes
		// values.
		AWS_SERVICE_EVENTPOINT_MAP.put("license-manager-linux-subscriptions.amazonaws.com", "license-manager-linux-subscriptions");
		AWS_SERVICE_EVENTPOINT_MAP.put("license-manager-user-subscriptions.amazonaws.com", "license-manager-user-subscriptions");
		AWS_SERVICE_EVENTPOINT_MAP.put("lightsail.amazonaws.com", "lightsail");
		AWS_SERVICE_EVENTPOINT_MAP.put("logs.amazonaws.com", "logs");
		AWS_SERVICE_EVENTPOINT_MAP.put("lookoutequipment.amazonaws.com", "lookoutequipment");
		AWS_SERVICE_EVENTPOINT_MAP.put("lookoutmetrics.amazonaws.com", "lookoutmetrics");
		AWS_SERVICE_EVENTPOINT_MAP.put("lookoutvision.amazonaws.com", "lookoutvision");
		// Short labels made of a letter and a digit work the same as longer ones.
		// "m2.amazonaws.com" maps to "m2", and "macie2" below it keeps its trailing digit as well.
		AWS_SERVICE_EVENTPOINT_MAP.put("m2.amazonaws.com", "m2");
		AWS_SERVICE_EVENTPOINT_MAP.put("machinelearning.amazonaws.com", "machinelearning");
		AWS_SERVICE_EVENTPOINT_MAP.put("macie2.amazonaws.com", "macie2");
		AWS_SERVICE_EVENTPOINT_MAP.put("managedblockchain.amazonaws.com", "managedblockchain");
		AWS_SERVICE_EVENTPOINT_MAP.put("managedblockchain-query.amazonaws.com", "managedblockchain-query");
		AWS_SERVICE_EVENTPOINT_MAP.put("mapcredits.amazonaws.com", "mapcredits");
		AWS_SERVICE_EVENTPOINT_MAP.put("marketplacecommerceanalytics.amazonaws.com", "marketplacecommerceanalytics");
		AWS_SERVICE_EVENTPOINT_MAP.put("mechanicalturk.amazonaws.com", "mechanicalturk");
		AWS_SERVICE_EVENTPOINT_MAP.put("mediaconnect.amazonaws.com", "mediaconnect");
		AWS_SERVICE_EVENTPOINT_MAP.put("mediaconvert.amazonaws.com", "mediaconvert");
		AWS_SERVICE_EVENTPOINT_MAP.put("mediaimport.amazonaws.com", "mediaimport");
		AWS_SERVICE_EVENTPOINT_MAP.put("medialive.amazonaws.com", "medialive");
		AWS_SERVICE_EVENTPOINT_MAP.put("mediapackage.amazonaws.com", "mediapackage");
		AWS_SERVICE_EVENTPOINT_MAP.put("mediapackage-vod.amazonaws.com", "mediapackage-vod");
		AWS_SERVICE_EVENTPOINT_MAP.put("mediapackagev2.amazonaws.com", "mediapackagev2");
		AWS_SERVICE_EVENTPOINT_MAP.put("mediastore.amazonaws.com", "mediastore");
		AWS_SERVICE_EVENTPOINT_MAP.put("mediatailor.amazonaws.com", "mediatailor");
		AWS_SERVICE_EVENTPOINT_MAP.put("medical-imaging.amazonaws.com", "medical-imaging");
		AWS_SERVICE_EVENTPOINT_MAP.put("memorydb.amazonaws.com", "memorydb");
		AWS_SERVICE_EVENTPOINT_MAP.put("mgh.amazonaws.com", "mgh");
		AWS_SERVICE_EVENTPOINT_MAP.put("mgn.amazonaws.com", "mgn");
		AWS_SERVICE_EVENTPOINT_MAP.put("migrationhub-orchestrator.amazonaws.com", "migrationhub-orchestrator");
		AWS_SERVICE_EVENTPOINT_MAP.put("migrationhub-strategy.amazonaws.com", "migrationhub-strategy");
		AWS_SERVICE_EVENTPOINT_MAP.put("mobileanalytics.amazonaws.com", "mobileanalytics");
		AWS_SERVICE_EVENTPOINT_MAP.put("mobiletargeting.amazonaws.com", "mobiletargeting");
		AWS_SERVICE_EVENTPOINT_MAP.put("monitron.amazonaws.com", "monitron");
		// This is the one entry in the table whose value differs from its key's label.
		// "amazonmq.amazonaws.com" maps to "mq", not to "amazonmq". It sits among the "m" lines
		// because the list is ordered by value, not by key. Code that tries to derive a prefix by
		// stripping the suffix from a host would get "amazonmq" here and would not agree with this
		// table.
		AWS_SERVICE_EVENTPOINT_MAP.put("amazonmq.amazonaws.com", "mq");
		AWS_SERVICE_EVENTPOINT_MAP.put("neptune-db.amazonaws.com", "neptune-db");
		AWS_SERVICE_EVENTPOINT_MAP.put("neptune-graph.amazonaws.com", "neptune-graph");
		AWS_SERVICE_EVENTPOINT_MAP.put("network-firewall.amazonaws.com", "network-firewall");
		AWS_SERVICE_EVENTPOINT_MAP.put("networkmanager.amazonaws.com", "networkmanager");
		AWS_SERVICE_EVENTPOINT_MAP.put("networkmanager-chat.amazonaws.com", "networkmanager-chat");
		AWS_SERVICE_EVENTPOINT_MAP.put("networkmonitor.amazonaws.com", "networkmonitor");
		AWS_SERVICE_EVENTPOINT_MAP.put("nimble.amazonaws.com", "nimble");
		AWS_SERVICE_EVENTPOINT_MAP.put("notifications.amazonaws.com", "notifications");
		AWS_SERVICE_EVENTPOINT_MAP.put("notifications-contacts.amazonaws.com", "notifications-contacts");
		AWS_SERVICE_EVENTPOINT_MAP.put("oam.amazonaws.com", "oam");
		AWS_SERVICE_EVENTPOINT_MAP.put("omics.amazonaws.com", "omics");
		AWS_SERVICE_EVENTPOINT_MAP.put("one.amazonaws.com", "one");
		AWS_SERVICE_EVENTPOINT_MAP.put("opsworks.amazonaws.com", "opsworks");
		AWS_SERVICE_EVENTPOINT_MAP.put("opsworks-cm.amazonaws.com", "opsworks-cm");
		AWS_SERVICE_EVENTPOINT_MAP.put("organizations.amazonaws.com", "organizations");
		AWS_SERVICE_EVENTPOINT_MAP.put("osis.amazonaws.com", "osis");
		AWS_SERVICE_EVENTPOINT_MAP.put("outposts.amazonaws.com", "outposts");
		AWS_SERVICE_EVENTPOINT_MAP.put("panorama.amazonaws.com", "panorama");
		AWS_SERVICE_EVENTPOINT_MAP.put("partnercentral-account-management.amazonaws.com", "partnercentral-account-management");
		AWS_SERVICE_EVENTPOINT_MAP.put("payment-cryptography.amazonaws.com", "payment-cryptography");
		AWS_SERVICE_EVENTPOINT_MAP.put("payments.amazonaws.com", "payments");
		AWS_SERVICE_EVENTPOINT_MAP.put("pca-connector-ad.amazonaws.com", "pca-connector-ad");
		AWS_SERVICE_EVENTPOINT_MAP.put("pca-connector-scep.amazonaws.com", "pca-connector-scep");
		AWS_SERVICE_EVENTPOINT_MAP.put("pcs.amazonaws.com", "pcs");
		AWS_SERVICE_EVENTPOINT_MAP.put("personalize.amazonaws.com", "personalize");
		AWS_SERVICE_EVENTPOINT_MAP.put("pi.amazonaws.com", "pi");
		AWS_SERVICE_EVENTPOINT_MAP.put("pipes.amazonaws.com", "pipes");
		AWS_SERVICE_EVENTPOINT_MAP.put("polly.amazonaws.com", "polly");
		AWS_SERVICE_EVENTPOINT_MAP.put("pricing.amazonaws.com", "pricing");
		AWS_SERVICE_EVENTPOINT_MAP.put("private-networks.amazonaws.com", "private-networks");
		AWS_SERVICE_EVENTPOINT_MAP.put("profile.amazonaws.com", "profile");
		AWS_SERVICE_EVENTPOINT_MAP.put("proton.amazonaws.com", "proton");
		AWS_SERVICE_EVENTPOINT_MAP.put("purchase-orders.amazonaws.com", "purchase-orders");
		AWS_SERVICE_EVENTPOINT_MAP.put("q.amazonaws.com", "q");
		AWS_SERVICE_EVENTPOINT_MAP.put("qapps.amazonaws.com", "qapps");
		AWS_SERVICE_EVENTPOINT_MAP.put("qbusiness.amazonaws.com", "qbusiness");
		AWS_SERVICE_EVENTPOINT_MAP.put("qldb.amazonaws.com", "qldb");
		AWS_SERVICE_EVENTPOINT_MAP.put("quicksight.amazonaws.com", "quicksight");
		AWS_SERVICE_EVENTPOINT_MAP.put("ram.amazonaws.com", "ram");
		AWS_SERVICE_EVENTPOINT_MAP.put("rbin.amazonaws.com", "rbin");
		AWS_SERVICE_EVENTPOINT_MAP.put("rds.amazonaws.com", "rds");
		AWS_SERVICE_EVENTPOINT_MAP.put("rds-data.amazonaws.com", "rds-data");
		AWS_SERVICE_EVENTPOINT_MAP.put("rds-db.amazonaws.com", "rds-db");
		AWS_SERVICE_EVENTPOINT_MAP.put("redshift.amazonaws.com", "redshift");
		AWS_SERVICE_EVENTPOINT_MAP.put("redshift-data.amazonaws.com", "redshift-data");
		AWS_SERVICE_EVENTPOINT_MAP.put("redshift-serverless.amazonaws.com", "redshift-serverless");
		AWS_SERVICE_EVENTPOINT_MAP.put("refactor-spaces.amazonaws.com", "refactor-spaces");
		AWS_SERVICE_EVENTPOINT_MAP.put("rekognition.amazonaws.com", "rekognition");
		AWS_SERVICE_EVENTPOINT_MAP.put("repostspace.amazonaws.com", "repostspace");
		AWS_SERVICE_EVENTPOINT_MAP.put("resiliencehub.amazonaws.com", "resiliencehub");
		AWS_SERVICE_EVENTPOINT_MAP.put("resource-explorer.amazonaws.com", "resource-explorer");
		// A label may end in a hyphen and a digit. "resource-explorer-2.amazonaws.com" gives
		// "resource-explorer-2", a value separate from the "resource-explorer" entry just above.
		// The lookup never treats the trailing "-2" as a version to drop.
		AWS_SERVICE_EVENTPOINT_MAP.put("resource-explorer-2.amazonaws.com", "resource-explorer-2");
		AWS_SERVICE_EVENTPOINT_MAP.put("resource-groups.amazonaws.com", "resource-groups");
		AWS_SERVICE_EVENTPOINT_MAP.put("rhelkb.amazonaws.com", "rhelkb");
		AWS_SERVICE_EVENTPOINT_MAP.put("robomaker.amazonaws.com", "robomaker");
		AWS_SERVICE_EVENTPOINT_MAP.put("rolesanywhere.amazonaws.com", "rolesanywhere");
		// Seven keys start with "route53", and each resolves only to its own value. A lookup for
		// "route53.amazonaws.com" returns "route53", never one of the longer variants. A lookup
		// for a route53 host not listed here returns null, even though several close matches
		// exist.
		AWS_SERVICE_EVENTPOINT_MAP.put("route53.amazonaws.com", "route53");
		AWS_SERVICE_EVENTPOINT_MAP.put("route53-recovery-cluster.amazonaws.com", "route53-recovery-cluster");
		AWS_SERVICE_EVENTPOINT_MAP.put("route53-recovery-control-config.amazonaws.com", "route53-recovery-control-config");
		AWS_SERVICE_EVENTPOINT_MAP.put("route53-recovery-readiness.amazonaws.com", "route53-recovery-readiness");
		AWS_SERVICE_EVENTPOINT_MAP.put("route53domains.amazonaws.com", "route53domains");
		AWS_SERVICE_EVENTPOINT_MAP.put("route53profiles.amazonaws.com", "route53profiles");
		AWS_SERVICE_EVENTPOINT_MAP.put("route53resolver.amazonaws.com", "route53resolver");
		AWS_SERVICE_EVENTPOINT_MAP.put("rum.amazonaws.com", "rum");
		// Four keys share the "s3" start: "s3", "s3-object-lambda", "s3-outposts" and "s3express".
		// Only an exact match counts, so "s3express.amazonaws.com" yields "s3express", and a host
		// in another form, such as one with a region or bucket part in front of it, finds no entry
		// and yields null.
		AWS_SERVICE_EVENTPOINT_MAP.put("s3.amazonaws.com", "s3");
		AWS_SERVICE_EVENTPOINT_MAP.put("s3-object-lambda.amazonaws.com", "s3-object-lambda");
		AWS_SERVICE_EVENTPOINT_MAP.put("s3-outposts.amazonaws.com", "s3-outposts");
		AWS_SERVICE_EVENTPOINT_MAP.put("s3express.amazonaws.com", "s3express");
		AWS_SERVICE_EVENTPOINT_MAP.put("sagemaker.amazonaws.com", "sagemaker");
		AWS_SERVICE_EVENTPOINT_MAP.put("sagemaker-geospatial.amazonaws.com", "sagemaker-geospatial");
		AWS_SERVICE_EVENTPOINT_MAP.put("sagemaker-groundtruth-synthetic.amazonaws.com", "sagemaker-groundtruth-synthetic");
		AWS_SERVICE_EVENTPOINT_MAP.put("sagemaker-mlflow.amazonaws.com", "sagemaker-mlflow");
		AWS_SERVICE_EVENTPOINT_MAP.put("savingsplans.amazonaws.com", "savingsplans");
		AWS_SERVICE_EVENTPOINT_MAP.put("scheduler.amazonaws.com", "scheduler");
		AWS_SERVICE_EVENTPOINT_MAP.put("schemas.amazonaws.com", "schemas");
		AWS_SERVICE_EVENTPOINT_MAP.put("scn.amazonaws.com", "scn");
		AWS_SERVICE_EVENTPOINT_MAP.put("sdb.amazonaws.com", "sdb");
		AWS_SERVICE_EVENTPOINT_MAP.put("secretsmanager.amazonaws.com", "secretsmanager");
		AWS_SERVICE_EVENTPOINT_MAP.put("securityhub.amazonaws.com", "securityhub");
		AWS_SERVICE_EVENTPOINT_MAP.put("securitylake.amazonaws.com", "securitylake");
		AWS_SERVICE_EVENTPOINT_MAP.put("serverlessrepo.amazonaws.com", "serverlessrepo");
		AWS_SERVICE_EVENTPOINT_MAP.put("servicecatalog.amazonaws.com", "servicecatalog");
		AWS_SERVICE_EVENTPOINT_MAP.put("servicediscovery.amazonaws.com", "servicediscovery");
		AWS_SERVICE_EVENTPOINT_MAP.put("serviceextract.amazonaws.com", "serviceextract");
		AWS_SERVICE_EVENTPOINT_MAP.put("servicequotas.amazonaws.com", "servicequotas");
		AWS_SERVICE_EVENTPOINT_MAP.put("ses.amazonaws.com", "ses");
		AWS_SERVICE_EVENTPOINT_MAP.put("shield.amazonaws.com", "shield");
		AWS_SERVICE_EVENTPOINT_MAP.put("signer.amazonaws.com", "signer");
		AWS_SERVICE_EVENTPOINT_MAP.put("signin.amazonaws.com", "signin");
		AWS_SERVICE_EVENTPOINT_MAP.put("simspaceweaver.amazonaws.com", "simspaceweaver");
		AWS_SERVICE_EVENTPOINT_MAP.put("sms.amazonaws.com", "sms");
		AWS_SERVICE_EVENTPOINT_MAP.put("sms-voice.amazonaws.com", "sms-voice");
		AWS_SERVICE_EVENTPOINT_MAP.put("snow-device-management.amazonaws.com", "snow-device-management");
		AWS_SERVICE_EVENTPOINT_MAP.put("snowball.amazonaws.com", "snowball");
		AWS_SERVICE_EVENTPOINT_MAP.put("sns.amazonaws.com", "sns");
		AWS_SERVICE_EVENTPOINT_MAP.put("sqlworkbench.amazonaws.com", "sqlworkbench");
		AWS_SERVICE_EVENTPOINT_MAP.put("sqs.amazonaws.com", "sqs");
		// The "ssm" block holds the plain key, five hyphenated variants and "ssmmessages". As
		// everywhere in the table, the value equals the label, so a caller comparing results
		// against "ssm" must use a prefix or split test itself if it wants the variants to count.
		AWS_SERVICE_EVENTPOINT_MAP.put("ssm.amazonaws.com", "ssm");
		AWS_SERVICE_EVENTPOINT_MAP.put("ssm-contacts.amazonaws.com", "ssm-contacts");
		AWS_SERVICE_EVENTPOINT_MAP.put("ssm-guiconnect.amazonaws.com", "ssm-guiconnect");
		AWS_SERVICE_EVENTPOINT_MAP.put("ssm-incidents.amazonaws.com", "ssm-incidents");
		AWS_SERVICE_EVENTPOINT_MAP.put("ssm-quicksetup.amazonaws.com", "ssm-quicksetup");
		AWS_SERVICE_EVENTPOINT_MAP.put("ssm-sap.amazonaws.com", "ssm-sap");
		AWS_SERVICE_EVENTPOINT_MAP.put("ssmmessages.amazonaws.com", "ssmmessages");
		// The three "sso" keys, "sso", "sso-directory" and "sso-oauth", each return their own
		// label. None of them falls back to "sso" through this class.
		AWS_SERVICE_EVENTPOINT_MAP.put("sso.amazonaws.com", "sso");
		AWS_SERVICE_EVENTPOINT_MAP.put("sso-directory.amazonaws.com", "sso-directory");
		AWS_SERVICE_EVENTPOINT_MAP.put("sso-oauth.amazonaws.com", "sso-oauth");
		AWS_SERVICE_EVENTPOINT_MAP.put("states.amazonaws.com", "states");
		AWS_SERVICE_EVENTPOINT_MAP.put("storagegateway.amazonaws.com", "storagegateway");
		AWS_SERVICE_EVENTPOINT_MAP.put("sts.amazonaws.com", "sts");
		AWS_SERVICE_EVENTPOINT_MAP.put("support.amazonaws.com", "support");
		AWS_SERVICE_EVENTPOINT_MAP.put("supportapp.amazonaws.com", "supportapp");
		AWS_SERVICE_EVENTPOINT_MAP.put("supportplans.amazonaws.com", "supportplans");
		AWS_SERVICE_EVENTPOINT_MAP.put("supportrecommendations.amazonaws.com", "supportrecommendations");
		AWS_SERVICE_EVENTPOINT_MAP.put("sustainability.amazonaws.com", "sustainability");
		AWS_SERVICE_EVENTPOINT_MAP.put("swf.amazonaws.com", "swf");
		AWS_SERVICE_EVENTPOINT_MAP.put("synthetics.amazonaws.com", "synthetics");
		AWS_SERVICE_EVENTPOINT_MAP.put("tag.amazonaws.com", "tag");
		AWS_SERVICE_EVENTPOINT_MAP.put("tax.amazonaws.com", "tax");
		AWS_SERVICE_EVENTPOINT_MAP.put("textract.amazonaws.com", "textract");
		AWS_SERVICE_EVENTPOINT_MAP.put("thinclient.amazonaws.com", "thinclient");
		AWS_SERVICE_EVENTPOINT_MAP.put("timestream.amazonaws.com", "timestream");
		AWS_SERVICE_EVENTPOINT_MAP.put("timestream-influxdb.amazonaws.com", "timestream-influxdb");
		AWS_SERVICE_EVENTPOINT_MAP.put("tiros.amazonaws.com", "tiros");
		AWS_SERVICE_EVENTPOINT_MAP.put("tnb.amazonaws.com", "tnb");
		AWS_SERVICE_EVENTPOINT_MAP.put("transcribe.amazonaws.com", "transcribe");
		AWS_SERVICE_EVENTPOINT_MAP.put("transfer.amazonaws.com", "transfer");
		AWS_SERVICE_EVENTPOINT_MAP.put("translate.amazonaws.com", "translate");
		AWS_SERVICE_EVENTPOINT_MAP.put("trustedadvisor.amazonaws.com", "trustedadvisor");
		AWS_SERVICE_EVENTPOINT_MAP.put("ts.amazonaws.com", "ts");
		AWS_SERVICE_EVENTPOINT_MAP.put("user-subscriptions.amazonaws.com", "user-subscriptions");
		AWS_SERVICE_EVENTPOINT_MAP.put("vendor-insights.amazonaws.com", "vendor-insights");
		AWS_SERVICE_EVENTPOINT_MAP.put("verified-access.amazonaws.com", "verified-access");
		AWS_SERVICE_EVENTPOINT_MAP.put("verifiedpermissions.amazonaws.com", "verifiedpermissions");
		AWS_SERVICE_EVENTPOINT_MAP.put("voiceid.amazonaws.com", "voiceid");
		AWS_SERVICE_EVENTPOINT_MAP.put("vpc-lattice.amazonaws.com", "vpc-lattice");
		AWS_SERVICE_EVENTPOINT_MAP.put("vpc-lattice-svcs.amazonaws.com", "vpc-lattice-svcs");
		// Three "waf" keys resolve separately: "waf", "waf-regional" and "wafv2". The last joins a
		// version suffix straight onto the label with no hyphen, and its value keeps that form.
		AWS_SERVICE_EVENTPOINT_MAP.put("waf.amazonaws.com", "waf");
		AWS_SERVICE_EVENTPOINT_MAP.put("waf-regional.amazonaws.com", "waf-regional");
		AWS_SERVICE_EVENTPOINT_MAP.put("wafv2.amazonaws.com", "wafv2");
		AWS_SERVICE_EVENTPOINT_MAP.put("wam.amazonaws.com", "wam");
		AWS_SERVICE_EVENTPOINT_MAP.put("wellarchitected.amazonaws.com", "wellarchitected");
		AWS_SERVICE_EVENTPOINT_MAP.put("wickr.amazonaws.com", "wickr");
		AWS_SERVICE_EVENTPOINT_MAP.put("wisdom.amazonaws.com", "wisdom");
		AWS_SERVICE_EVENTPOINT_MAP.put("workdocs.amazonaws.com", "workdocs");
		AWS_SERVICE_EVENTPOINT_MAP.put("worklink.amazonaws.com", "worklink");
		AWS_SERVICE_EVENTPOINT_MAP.put("workmail.amazonaws.com", "workmail");
		AWS_SERVICE_EVENTPOINT_MAP.put("workmailmessageflow.amazonaws.com", "workmailmessageflow");
		AWS_SERVICE_EVENTPOINT_MAP.put("workspaces.amazonaws.com", "workspaces");
		AWS_SERVICE_EVENTPOINT_MAP.put("workspaces-web.amazonaws.com", "workspaces-web");
		// The final put. Any new mapping must go in before the wrapping line below. Once the field
		// has been assigned, the view cannot be written to, and the local map can no longer be
		// reached from anywhere.
		AWS_SERVICE_EVENTPOINT_MAP.put("xray.amazonaws.com", "xray");
		// Wrapping turns the fully filled local map into a read-only view and assigns it as the
		// only value the final field ever holds. Because the wrap happens after the last put, no
		// reader can observe the table mid-fill. If every key above is distinct, size() on the
		// view is 401, one per put call.
		AWS_SERVICE_EVENTPOINT = Collections.unmodifiableMap(AWS_SERVICE_EVENTPOINT_MAP);

	}

}
