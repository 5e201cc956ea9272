/*
 * Joins the endless and timed contracts so one implementation serves both.
 */
package com.evsania.s4h.bluetooth.scanners;

interface BluetoothScanner extends BluetoothEndlessScanner, BluetoothScannerWithTimeout {
}
