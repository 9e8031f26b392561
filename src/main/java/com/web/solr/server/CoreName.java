/*
 * Lists the two Solr core names; MetaDataServer matches coreName strings against their name()
 * values.
 */
package com.web.solr.server;

public enum CoreName {
	video_web, video_data_day;
}
