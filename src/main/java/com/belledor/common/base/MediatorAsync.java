package com.belledor.common.base;

import android.os.AsyncTask;

/**
 * Асинхронный запрос
 */
public abstract class MediatorAsync<Result> extends AsyncTask<Void, Void, Result> {

    /**
     * Stays null when task() succeeds; when it is set, the result passed on is null.
     */
    private Exception mException = null;

    @Override
    protected final Result doInBackground(Void... params) {
        Result result = null;
        try {
            result = task();
        } catch (Exception e) {
            mException = e;
        }

        return result;
    }

    @Override
    protected final void onPostExecute(Result response) {
        // Runs on the UI thread, and AsyncTask does not call it for a task that was cancelled.
        callback(mException, response);
    }

    /**
     * Основная задача, выполняемая в фоновом потоке.
     * При возникновении ошибок выбрасывается исключение
     */
    protected abstract Result task() throws Exception;

    /**
     * Коллбек в потоке приложения
     *
     * @param result    если exception != null, то result всегда == null
     */
    protected abstract void callback(Exception exception, Result result);
}
