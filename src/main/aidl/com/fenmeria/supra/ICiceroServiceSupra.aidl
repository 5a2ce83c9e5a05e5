package com.fenmeria.supra;

import com.fenmeria.supra.ui.IInCallActivity;

/**
 * Calls the in-call screen makes on the phone service.
 */
interface ICiceroServiceSupra {
	void dialCall(String number, boolean aVideoCall);
	void stop();
	void endCall(int aLineID);
	void setInCallActivity(IInCallActivity cb);
	void removeInCallActivity();
	void setLoudSpeaker(boolean on);
	void setMute(boolean mute);
	void hold(int lineID);
	void endHold(int lineID);
	void reject(int lineID);
	void answer(int lineID, boolean aVideoCall);
	void sendDTMF(int lineId, int tone);
	void setVideoActive(boolean aVideoActive);
}
