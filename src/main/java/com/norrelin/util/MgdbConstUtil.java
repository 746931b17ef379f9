/*
 * Public static values shared by the MongoDB logging code: two name strings, the level numbers
 * MgdbOptUtil stores as log_leval (debug 1, info 2, error 3, warn 4), and eight project name
 * strings; none is final, so any code can reassign them.
 */
package com.norrelin.util;

public class MgdbConstUtil {
	public static String CT_MGLOG_DB="Tpp";
	public static String CT_MGLOG_TABLE="TppLog";
	
	public static int CT_LOG_DEBUG=1;
	public static int CT_LOG_INFO=2;
	public static int CT_LOG_ERROR=3;
	public static int CT_LOG_WARN=4;
	
	public static String CT_TPP_ADMIN="tpp_admin";
	public static String CT_TPP_AGENT="tpp_agent";
	public static String CT_TPP_APP="tpp_app";
	public static String CT_TPP_CORE="tpp_core";
	public static String CT_TPP_JUMP="tpp_jump";
	public static String CT_TPP_NOTIFY="tpp_notify";
	public static String CT_TPP_PAY="tpp_pay";
	public static String CT_TPP_WEB="tpp_web";
}
