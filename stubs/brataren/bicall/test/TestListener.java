/*
 * Stand-in for the BiCall client library of the instant messaging server (not to be had here):
 * the listener that only prints what the server pushes.
 */
package brataren.bicall.test;

import brataren.bicall.BiData;
import brataren.bicall.BiListener;

public class TestListener implements BiListener {
	public void onBiData(BiData bd) {
		System.out.println("BiCall data: type " + (bd == null ? 0 : bd.m_iDataType));
	}
}
