// Stand-in for the SmartAdServer SDK (ad service, not rebuilt): the ad that a load would deliver.
// The stand-in never delivers one.
package com.smartadserver.android.library.model;

public class SASAdElement {
}
