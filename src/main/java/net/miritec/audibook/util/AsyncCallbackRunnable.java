package net.miritec.audibook.util;

/**
 * Work done off the UI thread: R is the result, A the argument.
 */
public interface AsyncCallbackRunnable<R, A> {
    R run(A argument);
}
