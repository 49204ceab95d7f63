/*
 * Holds the Scope enum, whose only value JVM is passed with each StatsVO.
 */
package com.zoho.instrument;

public class Stats
{
	public enum Scope { JVM }
}
