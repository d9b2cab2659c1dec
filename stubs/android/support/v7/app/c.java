/*
 * Stand-in for the support library's AlertDialog (obfuscated name c), written for this project:
 * its Builder (obfuscated name a) wraps android.app.AlertDialog.Builder.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class c {
    private c() {
    }

    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** setMessage. */
        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** setView. */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** Positive button labelled OK. */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Negative button labelled Cancel. */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** setOnCancelListener. */
        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Lets back and outside taps cancel the dialog. */
        public a a() {
            builder.setCancelable(true);
            return this;
        }

        /** Creates the dialog (not shown yet). */
        public Dialog b() {
            return builder.create();
        }
    }
}
