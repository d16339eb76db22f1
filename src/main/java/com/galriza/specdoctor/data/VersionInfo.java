package com.galriza.specdoctor.data;

import java.io.Serializable;

/** The newest version of the app on the server: its version code and the APK's download URL. */
public class VersionInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String upGradeUrl;
	private String version;

	public String getUpGradeUrl() {
		return upGradeUrl;
	}

	public void setUpGradeUrl(String upGradeUrl) {
		this.upGradeUrl = upGradeUrl;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
