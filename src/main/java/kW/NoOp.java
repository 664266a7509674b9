/*
 * Stub whose switch always reports disabled and whose action does nothing.
 */
package kW;

public class NoOp {
	
	static public boolean isEnabled() {
		return false;
	}
	static public void doNothing() {
	}
}
