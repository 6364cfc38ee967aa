/*
 * Stand-in for the BiCall client library of the instant messaging server (not to be had here):
 * the listener of the data the server pushes on a connection.
 */
package brataren.bicall;

public interface BiListener {
	public void onBiData(BiData bd);
}
