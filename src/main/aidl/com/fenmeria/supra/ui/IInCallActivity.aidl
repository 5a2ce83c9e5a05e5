package com.fenmeria.supra.ui;

/**
 * Events the phone service reports to the in-call screen.
 */
interface IInCallActivity {
	void LineStateChanged(int aLineId, int aLineState, int aDomainType);
	void incomingCall(int aLineID, String aPhoneNumber, String aDisplayName);
	void LineQualityChanged(boolean aLowQualityDetected);
	void HandleVideoStreamChange(int newMediaDirection);
}
