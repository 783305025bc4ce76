/*
 * Common entry point for the run modes that Main chooses between.
 */
package sytemex;

public interface Role {
	public void start(Configuration config);
}
