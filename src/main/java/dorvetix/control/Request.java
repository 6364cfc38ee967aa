package dorvetix.control;

/**
 * A command sent to the control server of the mail server (CtrlSessionAdmin); execute sends
 * it, appends the answer to sbReturn and gives a return code (0: done).
 */
public abstract class Request {
	public abstract int execute(StringBuffer sbReturn);
}
