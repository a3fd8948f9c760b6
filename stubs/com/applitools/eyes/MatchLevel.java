// Stand-in for the visual-testing SDK's class of this name, written from this program's callers.
package com.applitools.eyes;

/**
 * How the server compares a screenshot with its baseline: NONE always matches, LAYOUT compares the
 * sizes, STRICT and EXACT compare every pixel.
 */
public enum MatchLevel {
	NONE, LAYOUT, STRICT, EXACT
}
