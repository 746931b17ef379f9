/*
 * Carries the per-request context that MgdbOptUtil copies into every log document: the log4j
 * logger it uses for its own output, the key prefixed to messages, project name, client IP and
 * referer, session ID and user ID. It only holds what the caller sets; unset fields stay null and
 * are put into documents unchanged.
 */
package com.norrelin.util;

import org.apache.log4j.Logger;

public class MgdbPOJO {
	private Logger logger;
	private String logKey;
	private String tppProject;
	private String fromIp;
	private String fromReferer;
	private String jSessionID;
	private String UserOBJID;
	
	
	public Logger getLogger() {
		return logger;
	}
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	public String getLogKey() {
		return logKey;
	}
	public void setLogKey(String logKey) {
		this.logKey = logKey;
	}
	public String getTppProject() {
		return tppProject;
	}
	public void setTppProject(String tppProject) {
		this.tppProject = tppProject;
	}
	public String getFromIp() {
		return fromIp;
	}
	public void setFromIp(String fromIp) {
		this.fromIp = fromIp;
	}
	public String getFromReferer() {
		return fromReferer;
	}
	public void setFromReferer(String fromReferer) {
		this.fromReferer = fromReferer;
	}
	public String getjSessionID() {
		return jSessionID;
	}
	public void setjSessionID(String jSessionID) {
		this.jSessionID = jSessionID;
	}
	public String getUserOBJID() {
		return UserOBJID;
	}
	public void setUserOBJID(String userOBJID) {
		UserOBJID = userOBJID;
	}
	
}
