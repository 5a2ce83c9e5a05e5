/*
 * Receives the three DecisionMessage events, negative click, positive click and dismissal, and
 * subclasses must implement all three.
 */
package com.fenmeria.utils;

import android.content.DialogInterface;

public abstract class DecisionMessageObserver {
    
    abstract public void OnDaClickNegative(DialogInterface dialog, int which);
    
    abstract public void OnDaClickPositive(DialogInterface dialog, int which);
    
    abstract public void OnDaDismiss(DialogInterface dialog);
    
}
