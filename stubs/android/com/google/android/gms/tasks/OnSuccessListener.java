/* Stand-in for the Google Play services tasks listener of the same name. */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
