/*
 * Supplies fixed application metadata to the Titanium runtime through ITiAppInfo: identifier,
 * display name, version, publisher details, icon file, analytics and fullscreen switches, and
 * build and deploy types. Every getter returns a literal.
 */
package com.valnovia.mobile.jira;

import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;

public final class MobileForJiraAppInfo implements ITiAppInfo {
	private static final String LCAT = "AppInfo";

    /**
     * The application argument is accepted but neither stored nor read.
     */
    public MobileForJiraAppInfo(TiApplication app) {
    }

	@Override
    public String getId() {
		return "com.valnovia.mobile.jira";
	}

	@Override
	public String getName() {
		return "Mobile for Jira";
	}

	@Override
	public String getVersion() {
		return "3.6.0";
	}

	@Override
	public String getPublisher() {
		return "Example Publisher";
	}

	@Override
	public String getUrl() {
		return "http://www.publisher.example";
	}

	@Override
	public String getCopyright() {
		return "not specified";
	}

	@Override
	public String getDescription() {
		return "not specified";
	}

	@Override
	public String getIcon() {
		return "appicon.png";
	}

	@Override
	public boolean isAnalyticsEnabled() {
		// Analytics is reported as enabled.
		return true;
	}

	@Override
	public String getGUID() {
		return "YOUR_APP_GUID";
	}

	@Override
	public boolean isFullscreen() {
		return false;
	}

	@Override
	public String getBuildType() {
		// The build type is reported as an empty string.
		return "";
	}

	@Override
	public String getDeployType() {
		return "development";
	}
}
