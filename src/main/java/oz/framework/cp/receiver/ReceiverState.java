/*
 * Integer codes for a receiver's running and stopped states, held in static fields.
 */
package oz.framework.cp.receiver;

public class ReceiverState
{
        static public int RUNNING = 300;
        static public int STOPPED = 301;
}
