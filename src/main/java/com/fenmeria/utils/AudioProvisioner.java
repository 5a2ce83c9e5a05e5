/*
 * Builds an AudioSettings profile for a device from its maker, model and API level. Echo
 * cancellation and noise suppression are switched on for every device, both as plain and as LS
 * settings. Mic and volume gains are then set only for models matched by exact string; other
 * devices keep whatever AudioSettings starts with. The maker is compared without regard to case,
 * and the model with case.
 */
package com.fenmeria.utils;

import com.fenmeria.utils.data.AudioSettings;

import java.util.Locale;

public class AudioProvisioner {
	
	/**
	 * Throws NullPointerException if deviceMake or deviceModel is null. The maker and model checks
	 * are separate if blocks, not an else-if chain, so when more than one applies, the later one's
	 * values win.
	 */
	public static AudioSettings setAudioSettings(String deviceMake, String deviceModel, int ApiNum)
	{		
		AudioSettings audioSettings = new AudioSettings();
		
		// Locale.US keeps the lowercasing stable. Under a Turkish default locale, "I" would become
		// a dotless i, and a maker such as "HUAWEI" would then fail to match "huawei".
		String deviceMakeLowercase = deviceMake.toLowerCase(Locale.US);
		
		// enabled for every device
		audioSettings.setAec(true);
		audioSettings.setAecLS(true);
		audioSettings.setNoiseSuppression(true);
		audioSettings.setNoiseSuppressionLS(true);		
		
		// Only HTC models listed below get gains; any other HTC model keeps the defaults.
		if (deviceMakeLowercase.equals("htc"))
		{
			if (deviceModel.equals("HTC Panache"))
			{
				// Each matched model sets all four gains: the plain mic and volume pair and the LS
				// pair.
				audioSettings.setMicGain(100);
				audioSettings.setVolGain(200);
				audioSettings.setMicGainLS(30);
				audioSettings.setVolGainLS(800);
			}
			else if (deviceModel.equals("HTC Sensation Z710e"))
			{
				if (ApiNum >= 14)  // ICS 4.0
				{
					audioSettings.setMicGain(100);
					audioSettings.setVolGain(250);
					audioSettings.setMicGainLS(100);
					audioSettings.setVolGainLS(1000);
				}
				else
				{
					audioSettings.setMicGain(100);
					audioSettings.setVolGain(250);
					audioSettings.setMicGainLS(100);
					audioSettings.setVolGainLS(1000);
				}
			}
			else if (deviceModel.equals("HTC resound"))
			{
				if (ApiNum >= 14)  // ICS 4.0
				{
					audioSettings.setMicGain(100);
					audioSettings.setVolGain(250);
					audioSettings.setMicGainLS(100);
					audioSettings.setVolGainLS(1000);
				}
				else
				{
					audioSettings.setMicGain(100);
					audioSettings.setVolGain(250);
					audioSettings.setMicGainLS(100);
					audioSettings.setVolGainLS(1000);
				}
			}
			else if (deviceModel.equals("HTC One S"))
			{
				audioSettings.setMicGain(100);
				audioSettings.setVolGain(150);
				audioSettings.setMicGainLS(100);
				audioSettings.setVolGainLS(200);
			}
		}	
		if (deviceMakeLowercase.equals("samsung"))
		{
			if (deviceModel.equals("GT-S566"))
			{
				audioSettings.setMicGain(100);
				audioSettings.setVolGain(100);
				audioSettings.setMicGainLS(100);
				audioSettings.setVolGainLS(100);
			}
			else if (deviceModel.equals("SGH-T959"))
			{
				audioSettings.setMicGain(100);
				audioSettings.setVolGain(100);
				audioSettings.setMicGainLS(100);
				audioSettings.setVolGainLS(100);
			}
			else if (deviceModel.equals("SGH-T75"))
			{
				audioSettings.setMicGain(100);
				audioSettings.setVolGain(100);
				audioSettings.setMicGainLS(100);
				audioSettings.setVolGainLS(100);
			}
			else if (deviceModel.equals("Nexus S"))
			{
				if (ApiNum >= 16)  // Jelly bean 4.1
				{
					audioSettings.setMicGain(100);
					audioSettings.setVolGain(200);
					audioSettings.setMicGainLS(100);
					audioSettings.setVolGainLS(800);
				}
				else
				{
					audioSettings.setMicGain(100);
					audioSettings.setVolGain(200);
					audioSettings.setMicGainLS(100);
					audioSettings.setVolGainLS(800);
				}
			}
			else if (deviceModel.equals("GT-I9100"))
			{
				audioSettings.setMicGain(100);
				audioSettings.setVolGain(100);
				audioSettings.setMicGainLS(100);
				audioSettings.setVolGainLS(100);
			}	
			else if (deviceModel.equals("GT-I9300"))
			{
				audioSettings.setMicGain(110);
				audioSettings.setVolGain(100);
				audioSettings.setMicGainLS(100);
				audioSettings.setVolGainLS(100);
			}	
			else if (deviceModel.equals("GT-I9505"))
			{
				audioSettings.setMicGain(100);
				audioSettings.setVolGain(100);
				audioSettings.setMicGainLS(100);
				// This model's LS volume gain is 5, against 100 for the other Samsung models here.
				audioSettings.setVolGainLS(5);
			}
		}   // samsung
		
		if (deviceMakeLowercase.equals("tct"))
		{
			if (deviceModel.equals("ALCATEL_one_touch_995"))
			{				
				audioSettings.setMicGain(110);
				audioSettings.setVolGain(100);
				audioSettings.setMicGainLS(100);
				audioSettings.setVolGainLS(100);
			}
			else if (deviceModel.equals("ALCATEL_one_touch_990S"))
			{
				audioSettings.setMicGain(110);
				audioSettings.setVolGain(100);
				audioSettings.setMicGainLS(100);
				audioSettings.setVolGainLS(100);				
			}
		}

		if (deviceMakeLowercase.equals("huawei"))
		{
			if (deviceModel.equals("HUAWEI-U9000"))
			{				
				audioSettings.setMicGain(110);
				audioSettings.setVolGain(100);
				audioSettings.setMicGainLS(100);
				audioSettings.setVolGainLS(100);
			}
			else if (deviceModel.equals("U9200"))
			{
				audioSettings.setMicGain(110);
				audioSettings.setVolGain(100);
				audioSettings.setMicGainLS(100);
				audioSettings.setVolGainLS(100);				
			}
		}

		if (deviceMakeLowercase.equals("lge"))
		{
			if (deviceModel.equals("LG-P999"))
			{				
				audioSettings.setMicGain(110);
				audioSettings.setVolGain(100);
				audioSettings.setMicGainLS(100);
				audioSettings.setVolGainLS(100);
			}
		}

		// Matched on the model alone, whatever the maker, so it also runs after any maker block
		// above.
		if (deviceModel.equals("Nexus One"))
		{			
			audioSettings.setMicGain(110);
			audioSettings.setVolGain(100);
			audioSettings.setMicGainLS(100);
			audioSettings.setVolGainLS(100);
		}
		
		// The LT-series models are also matched by model alone. They share the same gains: 50 for
		// the mic and 200 for volume, rising to 400 for LS volume.
		if (deviceModel.equals("LT28h"))
		{
			audioSettings.setMicGain(50);
			audioSettings.setVolGain(200);
			audioSettings.setMicGainLS(50);
			audioSettings.setVolGainLS(400);
		}
		if (deviceModel.equals("LT18i"))
		{
			// Only LT18i and LT15i force in-call mode; every other device keeps the AudioSettings
			// default.
			audioSettings.setForceInCallMode(true);
			audioSettings.setMicGain(50);
			audioSettings.setVolGain(200);
			audioSettings.setMicGainLS(50);
			audioSettings.setVolGainLS(400);
		}
        if (deviceModel.equals("LT15i"))
        {
            audioSettings.setForceInCallMode(true);
            audioSettings.setMicGain(50);
            audioSettings.setVolGain(200);
            audioSettings.setMicGainLS(50);
            audioSettings.setVolGainLS(400);
        }
		
		// A new object is built on each call, so callers can change it without affecting later
		// results.
		return audioSettings;
	}
}
