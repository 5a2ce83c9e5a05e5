/*
 * Receives OSTimer's end-of-period tick and forwarded stop broadcasts.
 */
package com.fenmeria.ciceroutilslib;

public interface OSTimerObserver
{
   void TimerTickReceived();
   void TimerStopReceived();
}
