/*
 * Takes a ringtone list and, as written, leaves it unchanged.
 */
package com.fenmeria.utils;

import java.util.ArrayList;

public class CustomRingtonesFeeder {
    
    public void getCustomRingtones(ArrayList<CicRingtone> tempCustonRingtones) {
    }
}
