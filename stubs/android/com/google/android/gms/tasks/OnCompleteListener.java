/* Stand-in for the Google Play services tasks listener of the same name. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
