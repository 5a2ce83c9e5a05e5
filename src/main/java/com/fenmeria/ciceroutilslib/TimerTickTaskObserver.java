/*
 * Hooks TimerTickTask calls: two on its worker thread, completion on the UI thread.
 */
package com.fenmeria.ciceroutilslib;

public interface TimerTickTaskObserver 
{
    void TickTickBackgroundTask();
    void TimerTickCompleted();
    void TimerTickEnding();
}
