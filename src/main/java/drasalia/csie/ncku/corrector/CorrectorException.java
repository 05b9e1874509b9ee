package drasalia.csie.ncku.corrector;

import java.io.IOException;

/**
 * CorrectorException carries the message that Corrector shows in the result pane when a
 * compilation or an execution can't go on.
 * <br><br>
 * It extends Throwable rather than Exception, so that ExecTask can catch it beside Exception.
 */
public class CorrectorException extends Throwable {

	public CorrectorException(String message) {
		super(message);
	}

	public CorrectorException(IOException cause) {
		super(cause);
	}
}
