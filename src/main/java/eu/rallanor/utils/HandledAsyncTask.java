/*
 * Runs doTask on the AsyncTask background thread and wraps its return value, or any Exception it
 * throws, in a ResultOrException. onPostExecute then passes that on the main thread to onSuccess
 * or onFailure, and always to onFinally.
 */
package eu.rallanor.utils;

import android.os.AsyncTask;

/**
 * An extension of AsyncTask which handles exceptions thrown in doTask
 */
public abstract class HandledAsyncTask<Params, Progress, Result>
        extends AsyncTask<Params, Progress, ResultOrException<Result>>
{
    @Override
    protected final ResultOrException<Result> doInBackground(
            Params... pParameters)
    {
        try
        {
            return new ResultOrException<Result>(doTask(pParameters));
        }
        catch (Exception pException)
        {
            // Called on the background thread before the main-thread onFailure, for work that has
            // to happen there.
            onBackgroundException(pException);
            return new ResultOrException<Result>(pException);
        }
    }

    protected abstract Result doTask(Params... pParameters) throws Exception;

    protected void onBackgroundException(Exception pException)
    {
    }

    protected void onSuccess(Result pResult)
    {
    }

    protected void onFailure(Exception pException)
    {
    }

    protected void onFinally()
    {
    }

    @Override
    protected final void onPostExecute(ResultOrException<Result> pResultOrException)
    {
        try
        {
            if (pResultOrException.getException() != null)
            {
                onFailure(pResultOrException.getException());
            }
            else
            {
                onSuccess(pResultOrException.getResult());
            }
        }
        finally
        {
            // Runs even when onSuccess or onFailure throws.
            onFinally();
        }
    }


}
