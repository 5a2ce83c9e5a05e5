/*
 * Declares the callbacks that CiceroEngineJni uses to pass native engine events on. Integer codes
 * from the engine arrive already converted to CiceroServiceSupra enums or
 * CiceroEngineJni.TSpecialMessageType.
 */
package com.fenmeria.supra.engine;

import com.fenmeria.supra.CiceroServiceSupra;

public interface CiceroEngineJniObserverInterface {
	public void IncomingCall(int aCallID, String aPhoneNumber, String aDisplayName, boolean aVideoCall);
	/**
	 * Codes the engine does not recognise arrive as the Unknown or Unavailable constants, not as
	 * errors.
	 */
	public void DomainAvailabilityChanged(CiceroServiceSupra.TDomainType aDomain,CiceroServiceSupra.TAvailabilityState aAvailabilityState, int reason);
	public void SignalStrengthChanged(CiceroServiceSupra.TDomainType aDomain,int aSignalStrength);
	public void LineStateChanged(int aCallID,CiceroServiceSupra.TDomainType aDomainType,CiceroServiceSupra.TLineStatus aLineStatus, int aReason);
	public void LineQualityChanged(int aCallID,CiceroServiceSupra.TLineQuality aLineQuality);
	public void DomainQualityChanged(CiceroServiceSupra.TDomainType networkType, CiceroServiceSupra.TDomainQuality cat, int value);
	/**
	 * There is no destination port parameter, so CiceroEngineJni drops that value before calling.
	 */
	public void IncomingMessage(int aMessageID , int aTotalParts , int aPartNum , int aCSMS, String aNumber, String aMessage);
	public void MessageStateChanged(int aMessageID,CiceroServiceSupra.TMessageStatus aMessageStatus);
	public void VoiceMailNotification(boolean messages,int aNew,int aOld, int aUrgentNew, int aUrgentOld);

	public void SetNormalMode(boolean aNormalMode);
	public void SetLoudspeaker(boolean onOff);
	public void JavaSetMute(boolean onOff);
	public void SetRate(int rate);
	public void HandleVideoStreamChange(int aCallID,int newMediaDirection);
    /**
     * Special message codes that CiceroEngineJni does not map arrive as ESMNone.
     */
    public void HandleSpecialMessage(CiceroEngineJni.TSpecialMessageType message, String arg);
    public void TickerCompleted();
}
