/*
 * Plain holder of audio tuning values with defaults: every gain is 100, aesMode is 2, and every
 * flag is false.
 */
package com.fenmeria.utils.data;

public class AudioSettings 
{
	/**
	 * Each LS-suffixed field is stored apart from its plain counterpart and has its own getter and
	 * setter.
	 */
	int micGain = 100;
	int micGainLS = 100;
	int volGain = 100;
	int volGainLS = 100;
	/**
	 * There is no setter, so aesMode stays 2 unless code in this package writes the
	 * package-private field directly.
	 */
	int aesMode = 2;
	boolean noiseSuppression = false;
	boolean noiseSuppressionLS = false;
	boolean aec = false;
	boolean aecLS = false;
	boolean forceInCallMode = false;
	
	public int getMicGain() {
		return micGain;
	}
	public void setMicGain(int micGain) {
		this.micGain = micGain;
	}
	public int getMicGainLS() {
		return micGainLS;
	}
	public void setMicGainLS(int micGainLS) {
		this.micGainLS = micGainLS;
	}
	public int getVolGain() {
		return volGain;
	}
	public void setVolGain(int volGain) {
		this.volGain = volGain;
	}
	public int getVolGainLS() {
		return volGainLS;
	}
	public void setVolGainLS(int volGainLS) {
		this.volGainLS = volGainLS;
	}
	public boolean isNoiseSuppression() {
		return noiseSuppression;
	}
	public void setNoiseSuppression(boolean noiseSuppression) {
		this.noiseSuppression = noiseSuppression;
	}
	public boolean isNoiseSuppressionLS() {
		return noiseSuppressionLS;
	}
	public void setNoiseSuppressionLS(boolean noiseSuppressionLS) {
		this.noiseSuppressionLS = noiseSuppressionLS;
	}
	public boolean isAec() {
		return aec;
	}
	public void setAec(boolean aec) {
		this.aec = aec;
	}
	public boolean isAecLS() {
		return aecLS;
	}
	public void setAecLS(boolean aecLS) {
		this.aecLS = aecLS;
	}	
	public boolean isForceInCallMode() {
		return forceInCallMode;
	}
	/**
	 * Stores into forceInCallMode even though the parameter is named inCallMode.
	 */
	public void setForceInCallMode(boolean inCallMode) {
		this.forceInCallMode = inCallMode;
	}
	
	public int getAesMode()
	{
		return aesMode;
	}
}
