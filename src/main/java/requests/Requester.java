/*
 * Single-method callback taking a long commit counter, usable as a lambda target.
 */
package requests;

public interface Requester {
	void request(long commitCounter);
}
