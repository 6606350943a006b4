package eu.rallanor.utils;

/**
 * The outcome of a background task: either its result or the exception it threw.
 */
public class ResultOrException<R> {

    private final R mResult;

    private final Exception mException;

    public ResultOrException(R result) {
        mResult = result;
        mException = null;
    }

    public ResultOrException(Exception exception) {
        mResult = null;
        mException = exception;
    }

    public R getResult() {
        return mResult;
    }

    /**
     * Null when the task succeeded.
     */
    public Exception getException() {
        return mException;
    }
}
