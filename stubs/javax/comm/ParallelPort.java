/*
 * Stand-in for javax.comm.ParallelPort (Java Communications API), which no registry serves:
 * PortObj only declares arrays of it.
 */
package javax.comm;

public class ParallelPort {
}
