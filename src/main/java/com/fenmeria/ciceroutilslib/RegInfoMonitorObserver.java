/*
 * Receives RegInfoMonitor's signal strength in dBm, cell identity with operator codes, and
 * geocoded place with coordinates as strings.
 */
package com.fenmeria.ciceroutilslib;

public interface RegInfoMonitorObserver
{
    void CellRSSIChanged(final int rssi);
    void CellLocationChanged(final String id, final String lac, final String mnc, final String mcc, final String timestamp);
    void LocationChanged(final String city, final String region, final String country, final String lon, final String lat, final String locationtimestamp);
}
