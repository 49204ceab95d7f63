package com.zoho.instrument;

/**
 * An issue a request carries; UserMetrics counts and samples issues by this id.
 */
public interface Issue
{
	short getIssueId();
}
