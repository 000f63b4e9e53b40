// Stand-in for Play Core tasks: an already successful task; listeners are called at once.
package com.google.android.play.core.tasks;

public class Task<ResultT> {

    private final ResultT result;

    /** Made by the Play Core stand-ins with their answer. */
    public Task(ResultT result) {
        this.result = result;
    }

    public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        // Play Core runs this later, on the main thread.
        listener.onSuccess(result);
        return this;
    }
}
