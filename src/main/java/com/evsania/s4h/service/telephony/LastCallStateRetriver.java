/*
 * Checks whether the latest outgoing call-log entry for a number has a duration above zero, then
 * passes that boolean to a callback. The constructor starts the work itself, on an AsyncTask. The
 * query runs in the background and the callback runs in onPostExecute on the main thread. The
 * result is false if there is no matching entry, the cursor is null, or the query throws
 * SQLException.
 */
package com.evsania.s4h.service.telephony;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.provider.CallLog;

import com.evsania.debug.Logger;

public final class LastCallStateRetriver {

    private static final String LOG_KEY = LastCallStateRetriver.class.getSimpleName();
    /**
     * Placeholders are filled in order: the call type first, then the number. The number must
     * equal the stored string exactly.
     */
    private static final String OUTGOING_CALL_SELECTION = CallLog.Calls.TYPE + " = ? AND " +
            CallLog.Calls.NUMBER + " = ?";
    /**
     * Newest first, so moveToFirst lands on the most recent matching call.
     */
    private static final String SORT_BY_DESC = CallLog.Calls.DATE + " DESC";

    public LastCallStateRetriver(final Context context,
                                 final String number,
                                 final CallStateCallback callStateCallback) {
        // Execution begins as soon as the object is constructed. Callers don't need to keep the
        // instance.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(final Void... params) {
                return isLastCallSuccessful(context, number);
            }

            @Override
            protected void onPostExecute(final Boolean isSuccess) {
                callStateCallback.onRetrieved(isSuccess);
            }
        }.execute();
    }

    private boolean isLastCallSuccessful(final Context context, final String number) {
        boolean isSuccess = false;
        Cursor callLogCursor = null;
        try {
            callLogCursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null,
                    OUTGOING_CALL_SELECTION,
                    new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE), number},
                    SORT_BY_DESC);

            // Checking getCount first keeps moveToFirst and getInt off an empty result.
            if (callLogCursor != null && callLogCursor.getCount() != 0) {
                final int durationIndex = callLogCursor.getColumnIndex(CallLog.Calls.DURATION);
                callLogCursor.moveToFirst();
                final int duration = callLogCursor.getInt(durationIndex);
                // The duration column is in seconds. A last call of 12 gives true, while an
                // outgoing call that never connected logs 0 and gives false.
                isSuccess = duration > 0;
            }

        } catch (final SQLException e) {
            Logger.d(LOG_KEY, e.toString());
        } finally {
            // Closes the cursor on every path, including after an SQLException.
            if (callLogCursor != null) {
                callLogCursor.close();
            }
        }
        return isSuccess;
    }

    public interface CallStateCallback {
        void onRetrieved(boolean isCallSuccessful);
    }

}
