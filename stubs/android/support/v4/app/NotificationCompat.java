/*
 * Hands each builder call straight to the platform Notification.Builder and returns itself, so
 * calls chain.
 */
package android.support.v4.app;

// Stand-in for the support library's NotificationCompat (outside code, not served here).

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

    /**
     * Builds through the platform's Notification.Builder.
     */
    public static class Builder {
        private final Notification.Builder _builder;

        @SuppressWarnings("deprecation")
        public Builder(Context context) {
            _builder = new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) {
            _builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            _builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            _builder.setContentText(text);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            _builder.setContentIntent(intent);
            return this;
        }

        public Notification build() {
            return _builder.build();
        }
    }
}
